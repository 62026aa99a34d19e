/*
 * Drives the midlet through the Phone helpers to cover group work end to end. It checks saving a
 * new group and its validation, accepting a received group, merging new members and refusing
 * reused ones, adding and removing members, and members leaving. It also covers resending to
 * chosen recipients, viewing a group and paging the group list. Messages sent to a number are read
 * back with sent, and deliver puts them into this midlet's inbox.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

/** Groups made, received, grown, shrunk, resent and viewed. */
public class GroupJobsTest
{
	@Test
	public void newGroupIsSavedAndAnnouncedToTheOtherMembers() throws Exception
	{
		// an own number that is not all digits gives no group id: the save fails with a message
		start();
		type("Name", "Ann");
		type("Phone", OWN + "*");
		fire(((ConfigScreen) midlet.currentScreen).saveCommand);
		menu("New Cellmate Group");
		type("Group Name", "Trip");
		fire(((GroupEditForm) midlet.currentScreen).sendGroupCommand);
		// A failed save stores no group.
		assertEquals("Failed to save group.", alert());
		assertEquals(0, groups().size());

		// From here the midlet runs with a valid configuration.
		configured();
		menu("New Cellmate Group");
		GroupEditForm form = (GroupEditForm) midlet.currentScreen;
		fire(form.sendGroupCommand);
		// An empty group name fails validation.
		assertEquals("Validation Failed!", alert());

		type("Group Name", "Trip");
		clickToAdd();
		type("Cell", "5551002");
		fire(form.sendGroupCommand);
		assertEquals("a member needs a name too", "Validation Failed!", alert());
		type("Nickname", "Bob");
		fire(form.sendGroupCommand);

		assertTrue(midlet.currentScreen instanceof MainMenu);
		CellmateGroup trip = groups().get(0);
		assertEquals("Trip", trip.groupName);
		// The expected group id is the own number times ten plus one.
		assertEquals(Long.parseLong(OWN) * 10 + 1, trip.timestamp);
		assertEquals(Arrays.asList(OWN, "5551002"), cells(trip));
		assertEquals("Bob", trip.getMember(1).name);
		// Nothing is sent to one's own number.
		assertEquals(0, sent(OWN).length);
		deliver("5551002");
		// Byte 9 of an inbox record is the packet type. It follows the 1-byte opened flag and the
		// 8-byte timestamp, and 1 is a group announcement.
		assertEquals(1, midlet.inboxStore.getRecord(1)[9]);
	}

	/** a group of Bob and oneself, as Bob's phone would announce it. */
	private static CellmateGroup club() throws Exception
	{
		CellmateGroup club = new CellmateGroup();
		// Bob's number times ten plus one: 5551002 × 10 + 1 = 55510021, following the group id
		// pattern above.
		club.timestamp = 55510021;
		club.groupName = "Club";
		club.addMember("Bob", "5551002");
		club.addMember("Ann", OWN);
		return club;
	}

	@Test
	public void receivedGroupIsAcceptedAndNewMembersAreMerged() throws Exception
	{
		configured();
		CellmateGroup club = club();
		receive(club);
		open("Cellmate group announcement Club");
		assertTrue(texts().contains("2: Ann (" + OWN + ")"));
		fire(((GroupForm) midlet.currentScreen).acceptCommand);
		// Accepting stores the members in the order they were announced and empties the inbox.
		assertEquals(Arrays.asList("5551002", OWN), cells(groups().get(0)));
		assertEquals(0, midlet.inboxStore.getNumRecords());

		// A copy of the club with Carl added, as a new-members packet.
		CellmateGroup joining = new CellmateGroup(club);
		joining.addMember("Carl", "5551003");
		receive(joining);
		open("New members joining group Club");
		fire(((GroupForm) midlet.currentScreen).acceptCommand);
		assertEquals(Arrays.asList("5551002", OWN, "5551003"), cells(groups().get(0)));

		// the same members again reuse member ids already given: refused, and the group stays
		receive(joining);
		open("New members joining group Club");
		fire(((GroupForm) midlet.currentScreen).acceptCommand);
		assertEquals("Failed to add member.", alert());
		assertEquals(3, groups().get(0).memberCount());
		assertEquals(1, midlet.inboxStore.getNumRecords());
	}

	@Test
	public void addedMembersAreMergedStoredAndAnnounced() throws Exception
	{
		trip();
		menu("Add New Members", "Trip");
		GroupEditForm form = (GroupEditForm) midlet.currentScreen;
		type("Cell", "5551002");
		type("Nickname", "Bobby");
		fire(form.saveCommand);
		// Bob's cell is already in Trip, so adding it again is refused.
		assertEquals("Failed to add member.", alert());

		type("Cell", "5551004");
		type("Nickname", "Dan");
		fire(form.saveCommand);
		assertTrue(midlet.currentScreen instanceof MainMenu);
		CellmateGroup trip = groups().get(0);
		assertEquals(Arrays.asList(OWN, "5551002", "5551003", "5551004"), cells(trip));
		// Dan, at index 3, receives member id 3.
		assertEquals(3, trip.getMember(3).type);

		// Dan gets the whole group, the others the new members
		deliver("5551004");
		deliver("5551002");
		// Carl is sent exactly one message.
		assertEquals(0, sent("5551003").length - 1);
		// Dan's record comes first as type 1, the whole group; Bob's second as type 2, the new
		// members only.
		assertEquals(1, midlet.inboxStore.getRecord(1)[9]);
		assertEquals(2, midlet.inboxStore.getRecord(2)[9]);
	}

	@Test
	public void removedMembersAreToldAndLeaveTheLocalGroup() throws Exception
	{
		trip();
		menu("Remove Members", "Trip");
		RemoveMembersScreen screen = (RemoveMembersScreen) midlet.currentScreen;
		fire(screen.removeCommand);
		// Removing with no member selected fails validation.
		assertEquals("Validation Failed!", alert());
		((javax.microedition.lcdui.List) shown()).setSelectedIndex(2, true);
		// Row 2 is Carl, so only Ann and Bob remain; Bob and Carl are each told once.
		fire(screen.removeCommand);
		assertEquals(Arrays.asList(OWN, "5551002"), cells(groups().get(0)));
		assertEquals(1, sent("5551002").length);
		assertEquals(1, sent("5551003").length);

		// Bob's phone tells of Bob leaving
		GroupRecord leaving = new GroupRecord();
		// The leaving packet names the group by the stored group's timestamp.
		leaving.timestamp = groups().get(0).timestamp;
		leaving.groupName = "Trip";
		leaving.addMember("5551002");
		receive(leaving);
		open("These members are leaving group Trip");
		assertTrue(texts().contains("1: Bob (5551002)"));
		// OK removes Bob from the local group and deletes the inbox record.
		fire(BaseScreen.okCommand);
		assertEquals(Arrays.asList(OWN), cells(groups().get(0)));
		assertEquals(0, midlet.inboxStore.getNumRecords());
	}

	@Test
	public void groupIsResentToSelectedMembersAndViewed() throws Exception
	{
		trip();
		menu("Resend Group", "Trip");
		((javax.microedition.lcdui.List) shown()).setSelectedIndex(1, false);
		// Own number is not listed, so row 1 is Carl; deselecting it leaves only Bob as a
		// recipient.
		sendToRecipients();
		assertEquals(1, sent("5551002").length);
		assertEquals(0, sent("5551003").length);
		deliver("5551002");
		// The delivered record is read as header, then group body, and compared with the stored
		// group.
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(midlet.inboxStore.getRecord(1)));
		new MessageRecord().read(body);
		CellmateGroup resent = new CellmateGroup();
		resent.readFrom(body);
		assertEquals(cells(groups().get(0)), cells(resent));

		menu("View Group", "Trip");
		assertEquals(Arrays.asList("Group Name  Trip", "1: Ann (" + OWN + ")", "2: Bob (5551002)", "3: Carl (5551003)"), texts());
		fire(BaseScreen.okCommand);
		assertTrue(midlet.currentScreen instanceof MainMenu);

		// twelve groups fill a page; the page commands turn it as the page rows do
		for (int i = 1; i < 13; ++i)
		{
			// Each group is saved with a name only, no members.
			menu("New Cellmate Group");
			type("Group Name", "G" + i);
			fire(((GroupEditForm) midlet.currentScreen).sendGroupCommand);
		}
		menu("View Group");
		// Thirteen groups: twelve fill the first page, so row 12 is the next-page row.
		assertEquals("[Next Page...]", rows().get(12));
		fire(BaseScreen.nextPageCommand);
		// Trip, the oldest, lands alone on the second page behind the previous-page row.
		assertEquals(Arrays.asList("[Previous Page...]", "Trip"), rows());
		fire(BaseScreen.previousPageCommand);
		assertEquals("G12", rows().get(0));
	}
}
