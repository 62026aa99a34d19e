/*
 * Drives the MIDlet's group features end to end through the Phone helpers. The screens are worked
 * as a user would, and each test checks what lands in the SMS spool or in the inbox store. Every
 * test but the last starts from the Trip group of Ann (oneself), Bob and Carl. Sending writes
 * files into a member's spool folder. deliver moves those files into this phone's own port folder,
 * so one emulated phone plays both sender and recipient. receive instead pushes a hand-built
 * packet through the MIDlet's send path to its own number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Messages, spread the word, polls, checklists, reminders, tell a friend. */
public class MessageJobsTest
{
	@Test
	public void groupMessageGoesToTheSelectedMembersAndIsAnswered() throws Exception
	{
		trip();
		// a second group: the message still opens with its own group and the reply goes to it
		menu("New Cellmate Group");
		type("Group Name", "Home");
		fire(((GroupEditForm) midlet.currentScreen).sendGroupCommand);
		// Send Message, then Trip, opens the message form for that group; an empty Message field
		// makes send fail validation while the form stays, so the text can still be typed.
		menu("Send Message", "Trip");
		fire(BaseScreen.sendCommand);
		assertEquals("Validation Failed!", alert());
		type("Message", "Hello");
		fire(BaseScreen.sendCommand);
		// The recipient list holds the other members only, each shown as nickname and cell; Ann is
		// oneself and is left out.
		assertEquals(Arrays.asList("Bob (5551002)", "Carl (5551003)"), rows());
		((List) shown()).setSelectedFlags(new boolean[2]);
		// With no row selected the send is refused.
		sendToRecipients();
		assertEquals("Validation Failed!", alert());
		((List) shown()).setSelectedIndex(0, true);
		// Only Bob is ticked, so Carl's port folder stays empty.
		sendToRecipients();
		assertTrue(midlet.currentScreen instanceof MainMenu);
		assertEquals(0, sent("5551003").length);

		// Bob's copy is moved into this phone's own port folder, so Ann receives it as Bob would.
		deliver("5551002");
		open("Message: Ann Hello");
		assertTrue(texts().contains("Ann: Hello"));
		type("Message", "Count me in");
		// The reply goes to the message's own group, Trip, and not to Home; Bob's first file was
		// moved away by deliver, so the one file each member now holds is the reply.
		fire(BaseScreen.replyCommand);
		sendToRecipients();
		assertEquals(1, sent("5551002").length);
		assertEquals(1, sent("5551003").length);
	}

	@Test
	public void repliesOfOneMessageOpenAsOneThreadOldestFirst() throws Exception
	{
		CellmateGroup trip = trip();
		// A message with another sender and id, which must stay out of the thread opened below.
		GroupMessage other = new GroupMessage();
		other.timestamp = trip.timestamp;
		other.senderId = 1;
		other.messageId = 7;
		other.setContent("Bob", "Another thread");
		receive(other);

		// The same sender and message id carry three contents in turn, giving one message and two
		// replies; each receive adds its own inbox record.
		GroupMessage message = new GroupMessage();
		message.timestamp = trip.timestamp;
		message.senderId = 0;
		message.messageId = 1;
		for (String[] content : new String[][] { { "Ann", "Hello" }, { "Bob", "Yes" }, { "Carl", "No" } })
		{
			message.setContent(content[0], content[1]);
			receive(message);
		}
		// The last record's row names its sender and the text it answers, Bob's Yes.
		open("Message: Carl RE: Yes");
		// each record adds its text and the text it answers; a pair already listed moves last
		assertEquals(Arrays.asList("Cellmate Group  Trip", "Ann: Hello", "Carl: No", "Bob: Yes"), texts());
	}

	@Test
	public void spreadTheWordIsForwardedWithOwnWords() throws Exception
	{
		trip();
		// Spread The Word refuses an empty message just like Send Message.
		menu("Spread The Word", "Trip");
		fire(BaseScreen.sendCommand);
		assertEquals("Validation Failed!", alert());
		type("Message", "Rally at six");
		fire(BaseScreen.sendCommand);
		sendToRecipients();

		// On opening Bob's copy, the form takes Ann's own words and sends them on to the group
		// again.
		deliver("5551002");
		open("Spread Word!: Rally");
		assertTrue(texts().contains("Ann: Rally at six"));
		type("Message", "Bring flags");
		fire(BaseScreen.sendCommand);
		sendToRecipients();

		// This delivery is the forwarded copy; both texts stand under Ann's name, since this phone
		// wrote both.
		deliver("5551002");
		open("Spread Word!: Rally");
		assertEquals(Arrays.asList("Cellmate Group  Trip", "Ann: Rally at six", "Ann: Bring flags"), texts());

		// one that holds no words yet is still listed
		receive(new SpreadWordMessage());
		// The inbox is shown again so rows() reads its list; the record with no content heads it,
		// its row holding the label and an empty text.
		midlet.inbox.show();
		assertTrue(rows().toString(), rows().get(0).startsWith("Spread Word!:  "));
	}

	@Test
	public void pollIsSentAndAnswered() throws Exception
	{
		trip();
		menu("Create Poll", "Trip");
		type("Question", "Dinner?");
		fire(BaseScreen.sendCommand);
		// A question with no choice yet is refused.
		assertEquals("Validation Failed!", alert());
		type("Add Choice", "Pizza");
		clickToAdd();
		// The second choice is left typed in Add Choice when sending; the reply's [Sushi] later
		// shows that the poll still carries it.
		type("Add Choice", "Sushi");
		fire(BaseScreen.sendCommand);
		sendToRecipients();

		deliver("5551002");
		open("Poll: Dinner?");
		assertTrue(texts().contains("Ann: Dinner?"));
		// Ticking a choice and adding a note makes the reply text "[Sushi] late".
		tick("Choices", "Sushi");
		type("Message", "late");
		fire(BaseScreen.replyCommand);
		sendToRecipients();

		deliver("5551002");
		// The answer arrives as a plain Message row, "RE:" followed by the question.
		open("Message: Ann RE: Dinner?");
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Ann: [Sushi] late", "Ann: Dinner?")));
	}

	@Test
	public void checklistPassesFromMemberToMember() throws Exception
	{
		CellmateGroup trip = trip();
		menu("Create Checklist", "Trip");
		ChecklistScreen screen = (ChecklistScreen) midlet.currentScreen;
		fire(screen.sendNewCommand);
		// sendNewCommand with no message text is refused.
		assertEquals("Validation Failed!", alert());
		type("Message", "Packing");
		for (String item : new String[] { "Tent", "Stove" })
		{
			type("Add Item", item);
			clickToAdd();
		}
		tick("Choices", "Tent");
		fire(screen.sendNewCommand);
		// Carl's folder stays empty, so the new checklist went to Bob alone, the member after Ann.
		assertEquals(0, sent("5551003").length);

		// back at its sender, the checklist only shows
		deliver("5551002");
		// Delivered back to Ann, its sender, the checklist opens for viewing only, and OK closes
		// it.
		open("Checklist: [Tent] Packing");
		assertTrue(texts().contains("Ann [Tent] Packing"));
		fire(BaseScreen.okCommand);

		// from Bob, it goes on to the next member after oneself
		Checklist fromBob = new Checklist();
		fromBob.timestamp = trip.timestamp;
		ChoiceGroup items = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Tent", "Stove" }, null);
		items.setSelectedIndex(0, true);
		// Bob's answer, recorded under member id 1, with Tent ticked and the note "got it"; the
		// checklist carries Trip's timestamp.
		fromBob.recordSelection(1, items, "got it");
		receive(fromBob);
		open("Checklist: [Tent] got it");
		tick("Choices", "Stove");
		type("Message", "done");
		fire(BaseScreen.sendCommand);
		// Ann is member 0, so the member after her is Bob, and the passed checklist lands in his
		// folder; Ann's answer lists only Stove, since Tent was checked already.
		deliver("5551002");
		open("Checklist: [Tent] got it");
		assertEquals(Arrays.asList("Sent to Cellmate Group  Trip", "Bob [Tent] got it", "Ann [Stove] done"), texts());

		// with every item checked before, it goes on with the message alone
		Checklist allChecked = new Checklist();
		allChecked.timestamp = trip.timestamp;
		// With Stove ticked as well, Bob's answer checks both items.
		items.setSelectedIndex(1, true);
		allChecked.recordSelection(1, items, "all in");
		receive(allChecked);
		open("Checklist: [Tent, Stove]");
		type("Message", "thanks");
		fire(BaseScreen.sendCommand);
		deliver("5551002");
		open("Checklist: [Tent, Stove]");
		// Ann could tick nothing new, so her answer holds no bracketed items, only her note.
		assertEquals(Arrays.asList("Sent to Cellmate Group  Trip", "Bob [Tent, Stove] all in", "Ann thanks"), texts());
	}

	/**
	 * Returns the first DateField of the current form, and fails the test when the form has none.
	 */
	private static DateField dateField()
	{
		for (Item item : items())
			if (item instanceof DateField)
				return (DateField) item;
		throw new AssertionError("no date field");
	}

	@Test
	public void reminderIsSentAcceptedOrDeclinedAndRings() throws Exception
	{
		trip();
		menu("Group Reminder", "Trip");
		type("Subject", "Meet");
		// A time a minute in the past fails validation.
		dateField().setDate(new Date(System.currentTimeMillis() - 60000));
		fire(BaseScreen.okCommand);
		assertEquals("Validation Failed!", alert());
		// Two seconds ahead, close enough for the reminder to ring during the test.
		dateField().setDate(new Date(System.currentTimeMillis() + 2000));
		fire(BaseScreen.okCommand);
		sendToRecipients();
		// Sending leaves one record in this phone's inbox store.
		assertEquals(1, midlet.inboxStore.getNumRecords());

		// the reminder rings after a new start as well
		restart();
		// waitFor polls for up to about five seconds, 100 tries of 50 ms, which outlasts the
		// two-second reminder.
		waitFor(() -> midlet.currentScreen instanceof ReminderInvitationForm);
		assertTrue(texts().containsAll(Arrays.asList("From  Ann", "What  Meet")));
		fire(BaseScreen.okCommand);
		// Dismissing the ringing reminder with OK removes its record.
		assertEquals(0, midlet.inboxStore.getNumRecords());

		deliver("5551002");
		open("Reminder: Ann Meet");
		// Declining Bob's delivered copy also leaves no record.
		fire(((ReminderInvitationForm) midlet.currentScreen).declineCommand);
		assertEquals(0, midlet.inboxStore.getNumRecords());

		ReminderRecord fromCarl = new ReminderRecord();
		fromCarl.groupName = "Trip";
		fromCarl.senderName = "Carl";
		fromCarl.note = "Lunch";
		// A reminder from Carl built by hand, due in one and a half seconds.
		fromCarl.time = System.currentTimeMillis() + 1500;
		receive(fromCarl);
		open("Reminder: Carl Lunch");
		fire(((ReminderInvitationForm) midlet.currentScreen).acceptCommand);
		// After accepting, the test waits for a reminder form to show again and dismisses it with
		// OK, which leaves the inbox empty.
		waitFor(() -> midlet.currentScreen instanceof ReminderInvitationForm);
		fire(BaseScreen.okCommand);
		assertEquals(0, midlet.inboxStore.getNumRecords());
	}

	@Test
	public void tellAFriendSendsTheInvitationAsText() throws Exception
	{
		configured();
		menu("Tell A Friend");
		fire(BaseScreen.okCommand);
		assertEquals("Validation Failed!", alert());
		type("cell", "555-1234");
		fire(BaseScreen.okCommand);
		// A number with a dash is refused with an alert, and the screen stays.
		assertEquals("Invalid number specified: ", alert());
		assertTrue(midlet.currentScreen instanceof TellFriendScreen);

		type("cell", "5559999");
		fire(BaseScreen.okCommand);
		assertTrue(midlet.currentScreen instanceof MainMenu);
		// With no port in the address, the invitation lands in the number's plain inbox folder.
		// The spool file holds the sender address, then the type "text", then the UTF-8 payload.
		File[] inbox = new File(SPOOL, "5559999/inbox").listFiles();
		assertEquals(1, inbox.length);
		DataInputStream sms = new DataInputStream(new FileInputStream(inbox[0]));
		assertEquals("sms://" + OWN, sms.readUTF());
		assertEquals("text", sms.readUTF());
		byte[] text = new byte[sms.available()];
		sms.readFully(text);
		sms.close();
		assertTrue(new String(text, "UTF-8").startsWith("I use this cool mobile app"));
	}
}
