/*
 * Covers the MIDlet's start and end through the Phone helpers. A first start on empty stores asks
 * for name and cell and saves them; a later start goes straight to the main menu, where About
 * shows the saved settings. A start shows the splash canvas before the menu. After destroyApp the
 * inbox store refuses reads, and a message sent to the app's own port stays in the spool.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import com.cellmate.CellmateMidlet;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The first start, the splash and the end. */
public class StartTest
{
	@Test
	public void firstStartAsksForNameAndCellThenAboutShowsThem() throws Exception
	{
		start();
		ConfigScreen config = (ConfigScreen) midlet.currentScreen;
		type("Name", "Ann");
		fire(config.saveCommand);
		// Without a phone number the save is refused and nothing is written to the settings store.
		assertEquals("Validation Failed!", alert());
		assertEquals(0, midlet.settingsStore.getNumRecords());

		type("Phone", OWN);
		fire(config.saveCommand);
		assertTrue(midlet.currentScreen instanceof MainMenu);
		assertEquals(OWN, midlet.cellNumber);

		// a second start goes straight to the main menu, with the saved settings
		restart();
		assertTrue(midlet.currentScreen instanceof MainMenu);
		menu("About");
		Calendar today = Calendar.getInstance();
		// Today's date in month-day-year form, since the settings were saved in this test.
		String date = String.format("%02d-%02d-%d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), today.get(Calendar.YEAR));
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList(
				"Your Cellmate Name  Ann", "Phone No of this Cell  " + OWN, "Registered On  " + date)));
		fire(BaseScreen.okCommand);
		assertTrue(midlet.currentScreen instanceof MainMenu);
	}

	@Test
	public void splashComesFirstAndTheEndClosesStoresAndConnection() throws Exception
	{
		configured();
		midlet.shutdown();
		// Started by hand rather than through restart, which waits for currentScreen; here only a
		// shown display is awaited, so the splash is still in front.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", CellmateMidlet.class.getName() });
		final CellmateMidlet phone = (CellmateMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(phone).getCurrent() != null);
		assertTrue(Display.getDisplay(phone).getCurrent() instanceof SplashCanvas);
		waitFor(() -> phone.currentScreen instanceof MainMenu);
		// Kept in Phone.midlet so the next start shuts this instance down first.
		midlet = phone;

		// After destroyApp the inbox store throws RecordStoreNotOpenException.
		MIDletBridge.getMIDletAccess(phone).destroyApp(true);
		try
		{
			phone.inboxStore.getNumRecords();
			fail("the inbox is still open");
		}
		catch (RecordStoreNotOpenException closed)
		{
		}
		GroupMessage message = new GroupMessage();
		message.setContent("Ann", "Hello");
		phone.sendMessage(message, "sms://" + OWN);
		// The pause outlasts the spool poller's 100 ms round, yet the file stays, so nothing took
		// it.
		Thread.sleep(300);
		assertEquals("nobody takes the message", 1, sent(OWN).length);
	}
}
