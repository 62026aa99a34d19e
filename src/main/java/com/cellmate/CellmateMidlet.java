package com.cellmate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import unnamed.AppException;
import unnamed.BaseScreen;
import unnamed.ByteScrambler;
import unnamed.CellmateGroup;
import unnamed.Checklist;
import unnamed.ConfigScreen;
import unnamed.ExposedByteStream;
import unnamed.GroupRecord;
import unnamed.InboxScreen;
import unnamed.KeyValue;
import unnamed.MainMenu;
import unnamed.MessageRecord;
import unnamed.Packet;
import unnamed.RecordStores;
import unnamed.ReminderInvitationForm;
import unnamed.ReminderRecord;
import unnamed.ReminderRecordFilter;
import unnamed.SplashCanvas;
import unnamed.TellFriendRecord;

/**
 * Starts Cellmate: opens its record stores, shows the splash and then the first screen, sends and
 * receives the packets as binary SMS on the app's port and raises the reminders.
 */
public final class CellmateMidlet extends MIDlet implements MessageListener, Runnable, CommandListener
{
	/** the SMS port every Cellmate phone listens on. */
	public static final String PORT = "5151";

	public String userName;
	public String cellNumber;
	public long registeredOn;

	public RecordStore groupStore;
	public RecordStore inboxStore;
	public RecordStore settingsStore;

	/** the one inbox screen. */
	public InboxScreen inbox;
	/** the screen shown last, behind any alert. */
	public BaseScreen currentScreen;

	private Display display;
	private Timer timer;
	private MessageConnection connection;
	private final ByteScrambler scrambler = new ByteScrambler(0x43454C4CL, 16, 0x4D415445L, 61, 0x534D5321L, 8);

	protected void startApp()
	{
		// startApp runs again after a pause, and display is set only on the first start, so a
		// resume neither reopens the stores nor shows the splash again.
		if (display != null)
			return; // resumed after a pause
		display = Display.getDisplay(this);
		timer = new Timer();
		try
		{
			groupStore = RecordStore.openRecordStore("groups", true);
			inboxStore = RecordStore.openRecordStore("inbox", true);
			settingsStore = RecordStore.openRecordStore("settings", true);
			inbox = new InboxScreen(this);
		}
		catch (RecordStoreException e)
		{
			showError("Database error.", e);
			return;
		}
		display.setCurrent(new SplashCanvas());
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				showFirstScreen();
			}
		}, 1500);
	}

	/** after the splash: configuration on a first start, else the main menu; then SMS and reminders. */
	private void showFirstScreen()
	{
		try
		{
			if (settingsStore.getNumRecords() == 0)
				new ConfigScreen(this).show();
			else
			{
				reloadSettings();
				new MainMenu(this).show();
			}
			// The port is opened only after the first screen is shown, so a settings error leaves
			// connection null, which is why shutdown checks it for null.
			connection = (MessageConnection) Connector.open("sms://:" + PORT);
			connection.setMessageListener(this);
			// refresh cancels the timer this task is running on; per java.util.Timer the current
			// task still finishes, and the splash task is never rerun.
			refresh();
		}
		catch (AppException e)
		{
			showError(e);
		}
		catch (RecordStoreException e)
		{
			showError("Database error.", e);
		}
		catch (IOException e)
		{
			showError("Input/Output Operation Error.", e);
		}
	}

	/** reads name, cell number and registration time from settings record 1. */
	public void reloadSettings() throws AppException, IOException
	{
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(RecordStores.getRecord(settingsStore, 1)));
		userName = input.readUTF();
		cellNumber = input.readUTF();
		registeredOn = input.readLong();
	}

	/** increments, saves and returns the counter of settings record 2. */
	public int nextMessageId() throws AppException
	{
		try
		{
			// Settings record 2 must already exist and hold an int. At Integer.MAX_VALUE the
			// increment wraps to Integer.MIN_VALUE.
			int id = new DataInputStream(new ByteArrayInputStream(RecordStores.getRecord(settingsStore, 2))).readInt() + 1;
			ExposedByteStream buffer = new ExposedByteStream();
			new DataOutputStream(buffer).writeInt(id);
			// The new value is stored before it is returned, so the next call continues from it.
			RecordStores.setRecord(settingsStore, 2, buffer.getBuffer(), buffer.size());
			return id;
		}
		catch (IOException e)
		{
			throw new AppException("Database error.", e.getMessage());
		}
	}

	/** the smallest power of ten above id. */
	public static long multiplierFor(int id)
	{
		// The result is at least 10: id 0 or 9 gives 10, id 10 gives 100, id 345 gives 1000.
		long multiplier = 10;
		while (multiplier <= id)
			multiplier *= 10;
		return multiplier;
	}

	public void setScreen(BaseScreen screen)
	{
		currentScreen = screen;
		display.setCurrent(screen.getDisplayable());
	}

	public void setCurrentItem(Item item)
	{
		display.setCurrentItem(item);
	}

	/** shows the alert behind any pending screen change; its OK returns to the screen shown last, once there is one. */
	public void showAlert(Alert alert)
	{
		// Without a listener, the alert is dismissed to whatever was shown before it.
		if (currentScreen != null)
			alert.setCommandListener(this);
		display.setCurrent(alert);
	}

	/** an alert's OK. */
	public void commandAction(Command command, Displayable alert)
	{
		// This listener is attached only once currentScreen is set, so it is non-null here.
		currentScreen.show();
	}

	public void showAlert(String title, String text, AlertType type)
	{
		showAlert(new Alert(title, text, null, type));
	}

	public void showError(AppException error)
	{
		showAlert(error.title, error.getMessage(), error.alertType);
	}

	public void showError(String title, Exception error)
	{
		showAlert(title, error.getMessage(), AlertType.ERROR);
	}

	/** sends the packet's type byte and bytes, scrambled, as a binary SMS to the address on the app's port. */
	public void sendMessage(Packet packet, String address)
	{
		try
		{
			ExposedByteStream buffer = new ExposedByteStream();
			DataOutputStream output = new DataOutputStream(buffer);
			// The type byte goes first and is scrambled with the body; run() reads it back as
			// data[0] after decrypting.
			output.writeByte(packet.type);
			packet.writeTo(output);
			byte[] data = buffer.toByteArray();
			// The one scrambler is shared by the UI thread and every receiving thread; the lock
			// lets only one encrypt or decrypt run at a time. Both work on data in place.
			synchronized (scrambler)
			{
				scrambler.encrypt(data);
			}
			BinaryMessage message = (BinaryMessage) connection.newMessage(MessageConnection.BINARY_MESSAGE, address + ":" + PORT);
			message.setPayloadData(data);
			connection.send(message);
		}
		catch (IOException e)
		{
			showError("Message could not be sent.", e);
		}
	}

	public void announceMember(Packet packet, KeyValue member)
	{
		sendMessage(packet, "sms://" + member.value);
	}

	/** sends the packet to every member of the recipients group but oneself. */
	public void announceGroup(Packet packet, CellmateGroup recipients)
	{
		// own is -1 when the user's cell is not in the group; then every member receives the
		// packet.
		int own = recipients.indexOfCell(cellNumber);
		for (int i = 0; i < recipients.memberCount(); ++i)
		{
			if (i != own)
				announceMember(packet, recipients.getMember(i));
		}
	}

	public void sendChecklist(Checklist checklist, KeyValue member)
	{
		announceMember(checklist, member);
	}

	public void sendGroupRecord(GroupRecord record, CellmateGroup group)
	{
		announceGroup(record, group);
	}

	/** sends the record's invitation as a text SMS; a number that does not parse is refused. */
	public void sendTellFriend(TellFriendRecord record, String number)
	{
		// A NumberFormatException goes to the caller before anything is sent.
		Long.parseLong(number);
		try
		{
			ExposedByteStream buffer = new ExposedByteStream();
			record.writeTo(new DataOutputStream(buffer));
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, "sms://" + number);
			// readUTF reads back only the first length-prefixed string the record wrote; that
			// string alone becomes the SMS text.
			message.setPayloadText(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())).readUTF());
			connection.send(message);
		}
		catch (IOException e)
		{
			showError("Message could not be sent.", e);
		}
	}

	public void notifyIncomingMessage(MessageConnection connection)
	{
		// receive() blocks, so each notification gets its own thread and the platform's listener
		// callback returns at once.
		new Thread(this).start();
	}

	/** receives one message and stores a known packet in the inbox behind its header. */
	public void run()
	{
		try
		{
			BinaryMessage message = (BinaryMessage) connection.receive();
			byte[] data = message.getPayloadData();
			synchronized (scrambler)
			{
				scrambler.decrypt(data);
			}
			switch (data[0])
			{
				case 1: case 2: case 3: case 17: case 18: case 20: case 22: case 23:
					MessageRecord header = new MessageRecord();
					header.timestamp = System.currentTimeMillis();
					header.type = data[0];
					header.sender = message.getAddress();
					ExposedByteStream buffer = new ExposedByteStream(data.length + 32);
					DataOutputStream output = new DataOutputStream(buffer);
					header.writeRecord(output);
					// The type byte is not copied, because the header already holds it; an inbox
					// record is the header followed by the packet body.
					output.write(data, 1, data.length - 1);
					RecordStores.addRecord(inboxStore, buffer.getBuffer(), buffer.size());
					showAlert("New Message", "A new Cellmate message has arrived in your inbox.", AlertType.INFO);
			}
		}
		catch (AppException e)
		{
			showError(e);
		}
		catch (IOException e)
		{
			showError("Input/Output Operation Error.", e);
		}
	}

	/** shows the reminder over the current screen at its time. */
	public void scheduleReminder(final ReminderRecord reminder, final int inboxRecordId)
	{
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				new ReminderInvitationForm(currentScreen, reminder, inboxRecordId).show();
			}
		}, new Date(reminder.time));
	}

	/** schedules the opened reminders of the inbox anew. */
	public void refresh() throws AppException
	{
		// A cancelled Timer cannot take new tasks, so a new one is made; cancelling also drops
		// every reminder scheduled before, so none is scheduled twice.
		timer.cancel();
		timer = new Timer();
		ReminderRecordFilter filter = new ReminderRecordFilter();
		try
		{
			RecordEnumeration reminders = inboxStore.enumerateRecords(filter, filter, false);
			while (reminders.hasNextElement())
			{
				int id = reminders.nextRecordId();
				byte[] record = inboxStore.getRecord(id);
				// Only records whose first byte is 1 are scheduled; other records that pass the
				// filter are skipped.
				if (record[0] == 1)
					scheduleReminder(filter.readReminder(record), id);
			}
			reminders.destroy();
		}
		catch (RecordStoreException e)
		{
			throw new AppException("Database error.", e.getMessage());
		}
		catch (IOException e)
		{
			throw new AppException("Database error.", e.getMessage());
		}
	}

	/** closes the connection, the timer and the stores. */
	public void shutdown()
	{
		try
		{
			if (connection != null)
				connection.close();
			timer.cancel();
			groupStore.closeRecordStore();
			inboxStore.closeRecordStore();
			settingsStore.closeRecordStore();
		}
		catch (IOException e)
		{
			// closing anyway
		}
		catch (RecordStoreException e)
		{
			// closing anyway
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		shutdown();
	}
}
