/*
 * Shows the stored groups page by page and opens the screen for the chosen feature on the picked
 * group. loadPage has RecordStores fill a RecordIndex page, passing this class's compare, which
 * puts larger timestamps first, then rebuilds the list with optional previous and next paging
 * entries around the group names. One ReusableByteStream, DataInputStream and CellmateGroup are
 * reused to decode every record, both for listing and for comparing. The mode given by the menu
 * picks which feature screen opens.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;

/**
 * The GroupListScreen class provides a list screen for selecting a group,
 * page by page, and opening the screen of the chosen feature for it:
 *   (1) Select Command that opens the feature screen for the group.
 *   (2) Cancel Command to go back.
 */
public final class GroupListScreen extends BaseScreen implements CommandListener, RecordComparator
{
	private final RecordIndex page;
	private final CellmateGroup group;
	private final List list;
	private final int mode;

	private final ReusableByteStream source;
	private final DataInputStream input;
	private final MainMenu menu;

	/** Creates a new group list screen object. */
	public GroupListScreen(MainMenu menu, int mode)
	{
		super(menu);
		this.menu = menu;
		this.mode = mode;

		// Initialize the list
		final String[] paddingItems;
		page = new RecordIndex(12);
		source = new ReusableByteStream();
		input = new DataInputStream(source);
		group = new CellmateGroup();
		// The list starts with capacity plus four empty entries; loadPage deletes them all before
		// adding real ones.
		paddingItems = new String[page.getCapacity() + 4]; // Provide for extra padding items
		for (int i = 0; i < paddingItems.length; ++i)
			paddingItems[i] = "";

		list = new List("Select Group", List.IMPLICIT, paddingItems, null);
		list.setFont(0, Font.getDefaultFont());
		loadPage(0);

		// An empty list means no groups at all; without the select command set, choosing the help
		// text reaches commandAction with no matching branch.
		if (list.size() > 0)
		{
			// Available groups
			list.setSelectCommand(selectCommand);
		}
		else
			list.append("There are no groups defined. Please first define a group using \"New Cellmate Group\" option in the main menu.", null);

		list.addCommand(cancelCommand);
		list.setCommandListener(this);
	}

	public final Displayable getDisplayable()
	{
		return list;
	}

	private void loadPage(int pageNumber)
	{
		try
		{
			byte[] data;
			RecordStores.fillPage(super.midlet.groupStore, null, this, page, pageNumber);
			list.deleteAll();
			// Both paging commands are removed and re-added only when the new page has a neighbour
			// on that side.
			list.removeCommand(previousPageCommand);
			list.removeCommand(nextPageCommand);

			if (page.hasPrevious)
			{
				int index = list.append("[Previous Page...]", null);
				list.setFont(index, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
				list.addCommand(previousPageCommand);
			}

			for (int i = 0; i < page.recordCount; ++i)
			{
				// Null records are skipped, so no list entry is added for them.
				if ((data = page.getRecord(i)) != null)
				{
					// Append the title to the list
					source.setBuffer(data);
					// readFrom resets the shared group before decoding, so each record's name
					// replaces the last.
					group.readFrom(input);
					list.append(group.groupName, null);
				}
			}

			if (page.hasNext)
			{
				int index = list.append("[Next Page...]", null);
				list.setFont(index, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
				list.addCommand(nextPageCommand);
			}

			if (list.size() > 0)
				list.setSelectedIndex(0, true);
		}
		catch (AppException p)
		{
			super.midlet.showError(p);
		}
		catch (IOException o)
		{
			super.midlet.showError("Input/Output Operation Error.", o);
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == list)
		{
			if (command == selectCommand)
				openSelected();
			else if (command == cancelCommand)
				goBack();
			else if (command == previousPageCommand)
				loadPage(page.page - 1);
			else if (command == nextPageCommand)
				loadPage(page.page + 1);
		}
	}

	private void openSelected()
	{
		try
		{
			// The paging entries are list items too, so selecting one pages instead of opening a
			// group.
			if (isPreviousPage(list))
				loadPage(page.page - 1);
			else if (isNextPage(list))
				loadPage(page.page + 1);
			else
			{
				int selectedIndex;
				byte[] data;
				if ((selectedIndex = getSelectedRecordIndex(list)) >= 0 && (data = page.getRecord(selectedIndex)) != null)
				{
					source.setBuffer(data);
					group.readFrom(input);
					openGroupFeature(group);
				}
			}
		}
		catch (AppException p)
		{
			super.midlet.showError(p);
		}
		catch (IOException o)
		{
			super.midlet.showError("Input/Output Operation Error.", o);
		}
	}

	// Loads a new screen and sends control to it for the selected feature
	private void openGroupFeature(CellmateGroup selected)
	{
		try
		{
			BaseScreen screen = null;

			// Modes 1 and 2 prefill the message with the group timestamp, the user's own member ID
			// and a fresh message ID; a mode with no case, such as 9, leaves screen null and
			// nothing opens.
			switch (mode)
			{
				// Open the corresponding form for the selected group
				case 1:
					GroupMessage msg = new GroupMessage();
					msg.timestamp = selected.timestamp;
					// getMemberByCell throws AppException when this cell is not in the group,
					// which the catch below shows as an error.
					msg.senderId = selected.getMemberByCell(super.midlet.cellNumber).type;
					msg.messageId = super.midlet.nextMessageId();
					screen = new MessageForm(menu, msg, selected);
					break;

				case 2:
					SpreadWordMessage swm = new SpreadWordMessage();
					swm.timestamp = selected.timestamp;
					swm.senderId = selected.getMemberByCell(super.midlet.cellNumber).type;
					swm.messageId = super.midlet.nextMessageId();
					screen = new ForwardForm(menu, swm, selected);
					break;

				case 3:
					screen = new PollForm(menu, selected);
					break;

				case 4:
					screen = new ChecklistScreen(menu, selected);
					break;

				case 5:
					screen = new GroupEditForm(menu, selected);
					break;

				case 6:
					screen = new RemoveMembersScreen(menu, selected);
					break;

				case 7:
					screen = new RecipientSelect(menu, selected, selected);
					break;

				case 8:
					screen = new ReminderSetupForm(menu, selected);
					break;

				case 10:
					screen = new GroupForm(menu, selected);
					break;
			}

			if (screen != null)
				screen.show();
		}
		catch (AppException p)
		{
			super.midlet.showError(p);
		}
	}

	public final int compare(byte[] data1, byte[] data2)
	{
		try
		{
			// Simply compare the timestamp fields only
			source.setBuffer(data1);
			// Only the leading long is read, which CellmateGroup.writeTo writes first as the
			// timestamp; the larger time precedes, so with 200 and 100 the group at 200 is listed
			// first.
			long time1 = input.readLong();
			source.setBuffer(data2);
			long time2 = input.readLong();

			// Compare both times, in decreasing order
			if (time1 < time2)
				return FOLLOWS;
			else if (time1 > time2)
				return PRECEDES;

			return EQUIVALENT;
		}
		catch (IOException e)
		{
			return EQUIVALENT; // Any will work, just return quickly
		}
	}
}
