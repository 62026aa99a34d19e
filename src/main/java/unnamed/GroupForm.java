/*
 * Shows a group's name and its members numbered from 1. Opened from the menu, the form has only
 * OK. Opened from the inbox, it remembers the inbox record and offers Accept and Cancel. Accept
 * finds the stored group by the received group's timestamp; for type 2 it loads that group and
 * merges the received members into it. It then writes the result back, updating the record when
 * one was found and adding one otherwise, deletes the inbox record and goes back. Every other
 * command only goes back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows a group with its numbered members: a stored one (View Group), or one received in the
 * inbox, which Accept stores (a group announcement) or merges into the stored group (new members
 * joining).
 */
public final class GroupForm extends BaseScreen implements CommandListener
{
	public final Command acceptCommand = new Command("Accept", Command.OK, 0);

	private final CellmateGroup group;
	/**
	 * -1 when opened from the menu, where Accept is never added.
	 */
	private final int inboxRecordId;
	private final Form form;

	private GroupForm(BaseScreen parent, CellmateGroup group, int inboxRecordId, String title)
	{
		super(parent);
		this.group = group;
		this.inboxRecordId = inboxRecordId;
		form = new Form(title);
		form.append(new StringItem("Group Name ", group.groupName));
		// One buffer is handed to formatMember for every member row.
		StringBuffer buffer = new StringBuffer(36);
		for (int i = 0; i < group.memberCount(); ++i)
			form.append(new StringItem(Integer.toString(i + 1) + ":", GroupEditForm.formatMember(group.getMember(i), buffer)));
		form.setCommandListener(this);
	}

	public GroupForm(MainMenu menu, CellmateGroup group)
	{
		this(menu, group, -1, "Cellmate Group");
		form.addCommand(okCommand);
	}

	public GroupForm(InboxScreen inbox, CellmateGroup post, int inboxRecordId)
	{
		// Type 1 gets the announcement title; any other type gets the joining title.
		this(inbox, post, inboxRecordId, post.type == 1 ? "Cellmate Group Announcement" : "New Members Joining Group");
		form.addCommand(acceptCommand);
		form.addCommand(cancelCommand);
	}

	public final Displayable getDisplayable()
	{
		return form;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == acceptCommand)
			accept();
		else
			goBack();
	}

	/** stores or merges the received group, then deletes it from the inbox. */
	private void accept()
	{
		try
		{
			// A result above zero is treated below as an existing group record to update.
			int rid = findRecordId(group.timestamp);
			CellmateGroup stored = group;
			if (group.type == 2)
			{
				// Merging needs the stored group. If the merge throws, nothing has been written
				// and the inbox record is kept; the tests show this with "Failed to add member.".
				requireGroupId(rid);
				stored = loadGroup(rid);
				stored.mergeMembers(group);
			}
			ExposedByteStream buffer = new ExposedByteStream(383);
			stored.writeTo(new DataOutputStream(buffer));
			if (rid > 0)
				RecordStores.setRecord(midlet.groupStore, rid, buffer.getBuffer(), buffer.size());
			else
				RecordStores.addRecord(midlet.groupStore, buffer.getBuffer(), buffer.size());
			// The inbox record is deleted only after the group store write succeeds, so a failed
			// write leaves the message in the inbox.
			RecordStores.deleteRecord(midlet.inboxStore, inboxRecordId);
			goBack();
		}
		catch (AppException e)
		{
			midlet.showError(e);
		}
		catch (IOException e)
		{
			midlet.showError("Input/Output Operation Error.", e);
		}
	}
}
