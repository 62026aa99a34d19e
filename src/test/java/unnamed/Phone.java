package unnamed;

import static org.junit.Assert.assertTrue;

import com.cellmate.CellmateMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in the emulator, with this JVM's phone number (sms.number), and
 * works its screens as a user would: fills fields, picks rows, fires commands.
 */
final class Phone
{
	/**
	 * sms.number and sms.spool must be set; a missing sms.spool makes new File throw
	 * NullPointerException.
	 */
	static final String OWN = System.getProperty("sms.number");
	static final File SPOOL = new File(System.getProperty("sms.spool"));
	static CellmateMidlet midlet;

	/** starts the MIDlet with empty stores and an empty spool; waits for its first screen. */
	static CellmateMidlet start() throws Exception
	{
		if (midlet != null)
			midlet.shutdown();
		delete(SPOOL);
		// This folder holds the emulator's record stores, so deleting it starts the MIDlet with
		// empty stores.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** starts the MIDlet again on the stores it has. */
	static CellmateMidlet restart() throws Exception
	{
		if (midlet != null)
			midlet.shutdown();
		// "--rms file" keeps the record stores on disk, so restart finds what the previous run
		// stored.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", CellmateMidlet.class.getName() });
		midlet = (CellmateMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.currentScreen != null);
		return midlet;
	}

	/** a started MIDlet, configured as "Ann" with the own number, at its main menu. */
	static CellmateMidlet configured() throws Exception
	{
		start();
		type("Name", "Ann");
		type("Phone", OWN);
		fire(((ConfigScreen) midlet.currentScreen).saveCommand);
		return midlet;
	}

	/** a configured MIDlet with the group Trip of Ann (oneself), Bob and Carl, and an empty spool. */
	static CellmateGroup trip() throws Exception
	{
		configured();
		menu("New Cellmate Group");
		type("Group Name", "Trip");
		clickToAdd();
		for (String[] member : new String[][] { { "5551002", "Bob" }, { "5551003", "Carl" } })
		{
			type("Cell", member[0]);
			type("Nickname", member[1]);
			clickToAdd();
		}
		fire(((GroupEditForm) midlet.currentScreen).sendGroupCommand);
		delete(new File(SPOOL, "5551002"));
		delete(new File(SPOOL, "5551003"));
		return groups().get(0);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// At most 100 checks 50 ms apart, about five seconds, then one last check that must pass.
		for (int i = 0; i < 100 && !condition.call(); ++i)
			Thread.sleep(50);
		assertTrue("waited in vain", condition.call());
	}

	static void delete(File file)
	{
		File[] children = file.listFiles();
		// listFiles is null for a plain or missing file, so only that file is deleted.
		for (int i = 0; children != null && i < children.length; ++i)
			delete(children[i]);
		file.delete();
	}

	static Displayable shown()
	{
		return midlet.currentScreen.getDisplayable();
	}

	/** fires the command of the current screen once the display shows it. */
	static void fire(Command command) throws Exception
	{
		// Screens change asynchronously, so a command is fired only once the display shows the
		// current screen.
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == shown());
		((CommandListener) midlet.currentScreen).commandAction(command, shown());
	}

	/** the items of the current form. */
	static List<Item> items()
	{
		Form form = (Form) shown();
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < form.size(); ++i)
			items.add(form.get(i));
		return items;
	}

	/** the "label text" of each string item of the current form. */
	static List<String> texts()
	{
		List<String> texts = new ArrayList<String>();
		for (Item item : items())
			if (item instanceof StringItem)
				texts.add(item.getLabel() + " " + ((StringItem) item).getText());
		return texts;
	}

	/** fills the text field whose label holds the given word. */
	static void type(String label, String text)
	{
		for (Item item : items())
			if (item instanceof TextField && item.getLabel().contains(label))
			{
				((TextField) item).setString(text);
				return;
			}
		throw new AssertionError("no field " + label);
	}

	/** ticks the choice of the given choice group of the current form. */
	static ChoiceGroup tick(String group, String choice)
	{
		for (Item item : items())
			if (item instanceof ChoiceGroup && Objects.equals(group, item.getLabel()))
			{
				ChoiceGroup choices = (ChoiceGroup) item;
				for (int i = 0; i < choices.size(); ++i)
					if (choices.getString(i).equals(choice))
						choices.setSelectedIndex(i, true);
				return choices;
			}
		throw new AssertionError("no choices " + group);
	}

	/** ticks the " Click To Add" control of the current form and dismisses the alert it brings. */
	static String clickToAdd() throws Exception
	{
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == shown());
		((ItemStateListener) midlet.currentScreen).itemStateChanged(tick(null, " Click To Add"));
		return alert();
	}

	/** the rows of the current list. */
	static List<String> rows()
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) shown();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.size(); ++i)
			rows.add(list.getString(i));
		return rows;
	}

	/** selects the row of the current list that starts with the text and fires the command. */
	static void choose(String text, Command command) throws Exception
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) shown();
		for (int i = 0; i < list.size(); ++i)
			if (list.getString(i).startsWith(text))
			{
				list.setSelectedIndex(i, true);
				fire(command);
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows());
	}

	/** picks an entry of the main menu, then, for a group feature, the group. */
	static void menu(String entry, String... group) throws Exception
	{
		assertTrue(midlet.currentScreen instanceof MainMenu);
		choose(entry, BaseScreen.selectCommand);
		if (group.length > 0)
			choose(group[0], BaseScreen.selectCommand);
	}

	/** opens the inbox row that starts with the text. */
	static void open(String text) throws Exception
	{
		midlet.inbox.show();
		choose(text, midlet.inbox.openCommand);
	}

	/** sends the selected recipients of the RecipientSelect shown. */
	static void sendToRecipients() throws Exception
	{
		assertTrue(midlet.currentScreen instanceof RecipientSelect);
		fire(BaseScreen.sendCommand);
	}

	/** the title of the alert in front, which is then dismissed with its OK, as the window's key does. */
	static String alert() throws Exception
	{
		final Display display = Display.getDisplay(midlet);
		waitFor(() -> display.getCurrent() instanceof Alert);
		final Alert alert = (Alert) display.getCurrent();
		// The dismiss goes through the display, as the emulator window's key would send it.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor(() -> display.getCurrent() != alert);
		return alert.getTitle();
	}

	static List<byte[]> records(RecordStore store) throws Exception
	{
		List<byte[]> records = new ArrayList<byte[]>();
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		while (e.hasNextElement())
			records.add(e.nextRecord());
		return records;
	}

	static List<CellmateGroup> groups() throws Exception
	{
		List<CellmateGroup> groups = new ArrayList<CellmateGroup>();
		for (byte[] record : records(midlet.groupStore))
		{
			CellmateGroup group = new CellmateGroup();
			group.readFrom(new DataInputStream(new ByteArrayInputStream(record)));
			groups.add(group);
		}
		return groups;
	}

	/** the cells of the group's members. */
	static List<String> cells(CellmateGroup group)
	{
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < group.memberCount(); ++i)
			cells.add(group.getMember(i).value);
		return cells;
	}

	/** the messages waiting in the spool for the number's Cellmate port. */
	static File[] sent(String number)
	{
		File[] files = new File(SPOOL, number + "/" + CellmateMidlet.PORT).listFiles();
		return files == null ? new File[0] : files;
	}

	/** hands the messages waiting for the number to this phone, and waits until its inbox has them. */
	static void deliver(String number) throws Exception
	{
		// The count is taken before the files move, as the inbox may start growing at once.
		final int count = midlet.inboxStore.getNumRecords() + sent(number).length;
		for (File file : sent(number))
			assertTrue(file.renameTo(new File(SPOOL, OWN + "/" + CellmateMidlet.PORT + "/" + file.getName())));
		arrived(count);
	}

	/** waits until the inbox holds count records and the alert of the last one shows, then dismisses it. */
	private static void arrived(final int count) throws Exception
	{
		waitFor(() -> midlet.inboxStore.getNumRecords() == count && Display.getDisplay(midlet).getCurrent() instanceof Alert);
		Thread.sleep(100);
		alert();
	}

	/** sends the packets to this phone through the MIDlet's send path and waits until they arrive. */
	static void receive(Packet... packets) throws Exception
	{
		// Every packet goes to the own number, so all of them land in this phone's inbox.
		final int count = midlet.inboxStore.getNumRecords() + packets.length;
		for (Packet packet : packets)
			midlet.sendMessage(packet, "sms://" + OWN);
		arrived(count);
	}
}
