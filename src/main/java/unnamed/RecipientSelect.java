/*
 * Builds a multiple-choice list of a group's members, leaving out the one whose cell is the
 * user's, with every row selected. The members vector receives each row's KeyValue in the same
 * order the rows are appended, so a row index maps straight to its member. Send refuses an empty
 * selection with an alert; otherwise it announces the packet to each selected member and goes
 * back. Cancel goes back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the members of a group but oneself, all selected, and sends the packet to the ones left
 * selected.
 */
public final class RecipientSelect extends BaseScreen implements CommandListener
{
	private final Packet packet;
	private final List list;

	/** the member of each list row. */
	private final Vector members = new Vector();

	public RecipientSelect(BaseScreen parent, CellmateGroup group, Packet packet)
	{
		super(parent);
		this.packet = packet;
		list = new List("Select Recipients", Choice.MULTIPLE);
		StringBuffer buffer = new StringBuffer(36);
		int own = group.indexOfCell(midlet.cellNumber);
		for (int i = 0; i < group.memberCount(); ++i)
		{
			KeyValue member = group.getMember(i);
			if (i != own)
			{
				members.addElement(member);
				// append returns the new row's index, which is passed to setSelectedIndex so that
				// the row starts out selected.
				list.setSelectedIndex(list.append(GroupEditForm.formatMember(member, buffer), null), true);
			}
		}
		list.addCommand(sendCommand);
		list.addCommand(cancelCommand);
		list.setCommandListener(this);
	}

	public final Displayable getDisplayable()
	{
		return list;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == cancelCommand)
			goBack();
		else if (command == sendCommand)
		{
			boolean[] selected = new boolean[list.size()];
			// Fills one flag per row and returns the number of rows selected.
			int count = list.getSelectedFlags(selected);
			if (count == 0)
			{
				midlet.showAlert("Validation Failed!", "At least one recipient must be selected to send the message.", AlertType.ERROR);
				return;
			}
			// Row i and members element i are the same member, because both were filled only for
			// members other than oneself.
			for (int i = 0; i < selected.length; ++i)
			{
				if (selected[i])
					midlet.announceMember(packet, (KeyValue) members.elementAt(i));
			}
			goBack();
		}
	}
}
