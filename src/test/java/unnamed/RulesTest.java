/*
 * Checks, with no MIDlet started, rules of the model classes. These cover how CellmateGroup hands
 * out member ids and matches cells, how DateFormatter lays out dates, and how Checklist records an
 * answer. Each test builds its objects directly and asserts on what they return or throw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/** The rules the screens rest on: member ids and cells, dates, checklist answers. */
public class RulesTest
{
	@Test
	public void memberIdsAreNeverReusedCellsAreUniqueAndMatchBySuffix() throws Exception
	{
		CellmateGroup group = new CellmateGroup();
		group.addMember("Ann", "5551001");
		group.addMember("Bob", "5551002");
		try
		{
			// A cell already in the group makes addMember throw an AppException naming the
			// duplicate.
			group.addMember("Bobby", "5551002");
			fail("a cell is in the group once");
		}
		catch (AppException e)
		{
			assertTrue(e.getMessage().contains("duplicate cell number"));
		}
		group.removeMember(1);
		// Once Bob, id 1, is removed, Carl gets id 2 and not 1; the id is read from the member's
		// type field.
		assertEquals(2, group.addMember("Carl", "+15551003").type);
		// Carl's "+15551003" is found by "5551003", since cells match by their ending; he sits at
		// index 1 now that Bob is gone.
		assertEquals(1, group.indexOfCell("5551003"));
		// nextMember wraps around: after the last member, Carl, comes the first, Ann.
		assertSame(group.getMember(0), group.nextMember(group.getMember(1)));

		// Ids 0 to 2 are spent, so counting starts at 3. The member with id 254 is added while
		// added is 254, which then becomes 255, and the next add is refused.
		int added = 3;
		try
		{
			while (true)
			{
				group.addMember("m", Integer.toString(added));
				++added;
			}
		}
		catch (AppException e)
		{
			assertEquals("ids 0 to 254, past members included", 255, added);
		}
		// the next id is kept through saving, so a reloaded group refuses a new member too
		group.groupName = "Trip";
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		group.writeTo(new DataOutputStream(saved));
		CellmateGroup reloaded = new CellmateGroup();
		reloaded.readFrom(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
		try
		{
			reloaded.addMember("late", "999");
			fail("the id would be one already given");
		}
		catch (AppException e)
		{
			assertTrue(e.getMessage().contains("maximum"));
		}
	}

	@Test
	public void datesShowMonthDayYearAndTimeWithLeadingZeros()
	{
		Calendar calendar = Calendar.getInstance();
		// March 5, 2009 at 7:04 gives zero-padded month, day, hour and minute: "03-05-2009 07:04".
		calendar.set(2009, Calendar.MARCH, 5, 7, 4);
		long time = calendar.getTime().getTime();
		DateFormatter formatter = new DateFormatter();
		assertEquals("03-05-2009", formatter.format(time, DateFormatter.dateFormat));
		assertEquals("03-05-2009 07:04", formatter.format(time, DateFormatter.dateTimeFormat));
	}

	@Test
	public void checklistRecordsCheckedChoicesAndNoteAndKeepsTheRest()
	{
		Checklist checklist = new Checklist();
		ChoiceGroup choices = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "A", "B", "C" }, null);
		choices.setSelectedFlags(new boolean[] { true, false, true });
		// A and C ticked out of three, recorded for member 2 with note x: the call returns true,
		// the answer reads "[A, C] x", and only B stays unchecked.
		assertTrue(checklist.recordSelection(2, choices, "x"));
		assertEquals("[A, C] x", checklist.getAnswer(0).text);
		assertEquals(1, checklist.getUncheckedCount());

		choices.setSelectedFlags(new boolean[3]);
		// Nothing ticked and a blank note records no answer and returns false, yet the unchecked
		// count is still taken from the choices, all three.
		assertFalse(checklist.recordSelection(3, choices, " "));
		assertEquals(1, checklist.getAnswerCount());
		assertEquals(3, checklist.getUncheckedCount());
		// A note alone is enough, and the answer then holds just the note, with no brackets.
		assertTrue(checklist.recordSelection(3, choices, "later"));
		assertEquals("later", checklist.getAnswer(1).text);
	}
}
