/*
 * Builds the Spread The Word form for a SpreadWordMessage within a group. From the main menu the
 * form holds the group name and a message field; from the inbox it also lists the items of the
 * given thread as member name and text. The private constructor does the shared setup, and each
 * public constructor then appends the field and the Send and Cancel commands, so the field always
 * comes last. Send adds the user's trimmed text under the user's own member id, then hands the
 * message and group to RecipientSelect; Cancel goes back.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Spread the word: starts a message with the user's text, or shows a received message thread
 * and forwards it with the user's own words added, through RecipientSelect.
 */
public final class ForwardForm extends BaseScreen implements CommandListener
{
	private final SpreadWordMessage message;
	private final CellmateGroup group;
	/**
	 * The type field of the member whose cell is midlet.cellNumber; it is the member id given to
	 * any text the user adds.
	 */
	private final int ownMemberId;
	private final Form form;
	private final TextField messageField;

	private ForwardForm(BaseScreen parent, SpreadWordMessage message, CellmateGroup group) throws AppException
	{
		super(parent);
		requireGroup(group);
		this.message = message;
		this.group = group;
		ownMemberId = group.getMemberByCell(midlet.cellNumber).type;
		form = new Form("Spread The Word");
		form.append(new StringItem("Cellmate Group ", group.groupName));
		// Created here but appended by the public constructors, so on the inbox path it sits below
		// the thread items. It takes at most 100 characters.
		messageField = new TextField("Message", null, 100, TextField.ANY);
		form.setCommandListener(this);
	}

	public ForwardForm(MainMenu menu, SpreadWordMessage message, CellmateGroup group) throws AppException
	{
		this((BaseScreen) menu, message, group);
		form.append(messageField);
		showItem(messageField);
		form.addCommand(sendCommand);
		form.addCommand(cancelCommand);
	}

	/** shows each item of the thread once, as "member name: text". */
	public ForwardForm(InboxScreen inbox, SpreadWordMessage message, SpreadWordMessage[] thread) throws AppException, IOException
	{
		// The message's timestamp serves as the group id when loading the group from the inbox.
		this(inbox, message, inbox.loadGroupById(message.timestamp));
		StringPairList items = new StringPairList(thread.length);
		for (int i = 0; i < thread.length; ++i)
		{
			for (int j = 0; j < thread[i].getItemCount(); ++j)
			{
				NumberedText item = thread[i].getItem(j);
				// Each item's sender name is looked up in the group by the item's memberId.
				items.addPair(group.findMemberById(item.memberId).name, item.text);
			}
		}
		for (int i = 0; i < items.size(); ++i)
		{
			String[] pair = items.get(i);
			form.append(new StringItem(pair[0] + ":", pair[1]));
		}
		form.append(messageField);
		showItem(messageField);
		form.addCommand(sendCommand);
		form.addCommand(cancelCommand);
	}

	public final Displayable getDisplayable()
	{
		return form;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == cancelCommand)
			goBack();
		else if (command == sendCommand)
		{
			String text = messageField.getString();
			// Blank text adds no item. Otherwise the trimmed text becomes a NumberedText under
			// ownMemberId.
			if (!isBlank(text))
				message.addItem(new NumberedText(ownMemberId, text.trim()));
			// a new message needs the user's text; a forwarded one has its thread's already
			else if (message.getItemCount() == 0)
			{
				midlet.showAlert("Validation Failed!", "Mandatory field is empty: Message", AlertType.ERROR);
				return;
			}
			// RecipientSelect is given this form's parent rather than this form.
			new RecipientSelect(parent, group, message).show();
		}
	}
}
