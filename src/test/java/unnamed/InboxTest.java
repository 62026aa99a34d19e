/*
 * Receives ten GroupMessages and checks that each inbox record is a MessageRecord header followed
 * by the packet's exact bytes. It then pages, opens, filters by read state, sorts and deletes
 * through InboxScreen. It ends with two messages arriving while the inbox is on screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The inbox pages, filters, sorts, deletes and opens what the network brought. */
public class InboxTest
{
	/** the number of the message in each row, - for a page row. */
	private static String numbers()
	{
		StringBuilder numbers = new StringBuilder();
		for (String row : rows())
			numbers.append(row.startsWith("[") ? "-" : row.substring(row.indexOf(" m") + 2, row.indexOf(" m") + 3));
		return numbers.toString();
	}

	@Test
	public void inboxPagesFiltersSortsDeletesAndOpens() throws Exception
	{
		CellmateGroup trip = trip();
		for (int i = 0; i < 10; ++i)
		{
			GroupMessage message = new GroupMessage();
			message.timestamp = trip.timestamp;
			message.senderId = 1;
			message.messageId = i;
			// names of growing length: bodies of every length reach the inbox unscrambled
			message.setContent("Bob" + "xxxxxxxxx".substring(i), "m" + i);
			receive(message);
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			message.writeTo(new DataOutputStream(expected));
			DataInputStream record = new DataInputStream(new ByteArrayInputStream(midlet.inboxStore.getRecord(i + 1)));
			MessageRecord header = new MessageRecord();
			header.read(record);
			// 17 is the type byte of a group message; the sender is the own number, which sent it.
			assertEquals(17, header.type);
			assertEquals("sms://" + OWN, header.sender);
			byte[] body = new byte[record.available()];
			record.readFully(body);
			assertArrayEquals(expected.toByteArray(), body);
		}

		menu("Inbox");
		InboxScreen inbox = (InboxScreen) midlet.currentScreen;
		// Newest first, eight messages to a page, then the next-page row.
		assertEquals("98765432-", numbers());
		choose("[Next Page...]", inbox.openCommand);
		// The second page holds the previous-page row, then m1 and m0.
		assertEquals("-10", numbers());
		choose("[Previous Page...]", inbox.openCommand);
		assertEquals("98765432-", numbers());

		open("Message: Bobxx m7");
		assertTrue(texts().contains("Bobxx: m7"));
		fire(BaseScreen.cancelCommand);
		fire(inbox.showReadCommand);
		// Opening m7 is the only thing that marked a message read.
		assertEquals("7", numbers());
		fire(inbox.showUnreadCommand);
		assertEquals("98654321-", numbers());
		fire(inbox.showAllCommand);
		fire(inbox.sortCommand);
		// Sort turns the order to oldest first.
		assertEquals("01234567-", numbers());

		// The first row matching is m0, which is deleted, leaving nine records.
		choose("Message: B", inbox.deleteCommand);
		assertEquals(9, midlet.inboxStore.getNumRecords());
		assertEquals("12345678-", numbers());

		// two arrive before OK: OK, on each alert that shows, brings back the inbox, which lists them
		fire(inbox.sortCommand);
		GroupMessage late = new GroupMessage();
		late.timestamp = trip.timestamp;
		late.senderId = 1;
		late.setContent("Dan", "mx");
		// Both mx messages show as the first two rows once the sort is turned back to newest
		// first.
		receive(late, late);
		if (Display.getDisplay(midlet).getCurrent() instanceof Alert)
			alert();
		assertSame(shown(), Display.getDisplay(midlet).getCurrent());
		assertEquals("xx987654-", numbers());
		// Back from the inbox returns to the main menu.
		fire(BaseScreen.backCommand);
		assertTrue(midlet.currentScreen instanceof MainMenu);
	}
}
