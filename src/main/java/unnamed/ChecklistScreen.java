/*
 * Builds the form for composing a checklist for a group, or for answering one opened from the
 * inbox, and passes it to the next group member. New checklists gather items typed into a text
 * field into a choice group created on first use. Received ones list their unchecked items as
 * choices and show each earlier answer under the answering member's name. On Send, the current
 * user is found in the group by cell number, the selection and message are recorded into the
 * checklist, and it goes to the member after them in group order, wrapping from last to first.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChecklistScreen extends BaseScreen implements CommandListener, ItemCommandListener, ItemStateListener
{
	public final Command addItemCommand = new Command("Add Item", Command.ITEM, 0);
	public final Command deleteItemCommand = new Command("Delete Item", Command.ITEM, 0);
	public final Command sendNewCommand = new Command("Send", Command.OK, 0);

	private final CellmateGroup group; // Initialized once
	private final Checklist checklist; // Initialized once

	private final Form form;
	private final TextField itemField;
	private final ChoiceGroup itemChoices;
	private final Alert alert;
	private ChoiceGroup choices; // Created on demand
	private final TextField messageField;

	public ChecklistScreen(MainMenu menu, CellmateGroup group) throws AppException
	{
		super(menu);
		checklist = new Checklist();
		// requireGroup runs before any form item is built, so a failing group aborts construction
		// with an AppException.
		requireGroup(this.group = group);
		form = new Form("Create Checklist");
		form.append(new StringItem("Cellmate Group ", group.groupName));

		messageField = new TextField("Message", null, 40, TextField.ANY);
		form.append(messageField);

		itemField = new TextField("Add Item", null, 25, TextField.ANY);
		form.append(itemField);

		itemChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		itemChoices.append(" Click To Add", null);
		// The lone " Click To Add" entry is styled bold and underlined so it reads as a button
		// rather than an option.
		itemChoices.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
		itemChoices.setDefaultCommand(addItemCommand); // Acts like button
		itemChoices.setItemCommandListener(this);
		form.append(itemChoices);

		alert = new Alert(null, "Added New Item ", null, AlertType.CONFIRMATION);

		showItem(messageField);
		// Ticking the " Click To Add" entry arrives through itemStateChanged, which adds the typed
		// item and unticks the entry again.
		form.setItemStateListener(this); // To detect selection
		form.setCommandListener(this);
		form.addCommand(sendNewCommand);
		form.addCommand(cancelCommand);
	}

	// Initialize from an existing checklist
	public ChecklistScreen(InboxScreen inboxScreen, Checklist checklist) throws AppException, IOException
	{
		super(inboxScreen);
		this.checklist = checklist;
		// fillChecklist stores the group's timestamp in the checklist, so that timestamp is what
		// identifies the group here.
		group = inboxScreen.loadGroupById(checklist.timestamp);
		requireGroup(group);

		// Create the form with all options
		form = new Form("Checklist");

		StringItem header = new StringItem("Sent to Cellmate Group ", group.groupName);
		header.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(header);

		itemField = null; // Not used
		itemChoices = null;

		// Create the menu choice
		int count, index;

		// The first getChoices call creates the choice group without Delete Item, so received
		// items cannot be deleted; with no unchecked items the group is not created here.
		for (count = checklist.getUncheckedCount(), index = 0; index < count; ++index)
			getChoices(false).append(checklist.getUnchecked(index), null); // Non-deletable choices

		messageField = new TextField("Message", null, 100, TextField.ANY);
		form.append(messageField);

		// Show checked items
		int memberId;
		String memberName;
		NumberedText answer;

		// findMemberById throws if an answering member is no longer in the group, which aborts
		// building the screen.
		for (count = checklist.getAnswerCount(), index = 0; index < count; ++index)
		{
			answer = checklist.getAnswer(index);
			memberId = answer.memberId;
			memberName = group.findMemberById(memberId).name;
			form.append(new StringItem(memberName, answer.text));
		}

		alert = new Alert(null, "Added New Item ", null, AlertType.CONFIRMATION);
		showItem(choices);
		form.setCommandListener(this);

		// Depending on user status, display the active commands
		memberId = group.getMemberByCell(super.midlet.cellNumber).type;

		// The member's type is its member ID; if it equals the first answer's member ID the
		// checklist is back at this member, so only OK is offered instead of Send.
		if (checklist.getFirstMemberId() == memberId)
			form.addCommand(okCommand);
		else
		{
			form.addCommand(sendCommand);
			form.addCommand(cancelCommand);
		}
	}

	private ChoiceGroup getChoices(boolean deletable)
	{
		// The deletable flag only takes effect on the first call, when the group is created; later
		// calls return the same group unchanged.
		if (choices == null)
		{
			choices = new ChoiceGroup("Choices", ChoiceGroup.MULTIPLE);
			choices.setLayout(Item.LAYOUT_LEFT);
			choices.setItemCommandListener(this);

			if (deletable)
				choices.addCommand(deleteItemCommand);

			// Inserting at form.size() appends the group after every item added so far; in the
			// inbox constructor that places it above the message field.
			form.insert(form.size(), choices);
		}

		return choices;
	}

	public final Displayable getDisplayable()
	{
		return form;
	}

	public final void commandAction(Command command, Item item)
	{
		if (item == choices)
		{
			if (command == deleteItemCommand)
				deleteSelectedItems();

		}
		else if (item == itemChoices)
		{
			if (command == addItemCommand)
				addItemFromField();
		}
	}

	public final void itemStateChanged(Item item)
	{
		if (item == itemChoices)
		{
			// Automatically add item as selected
			addItemFromField();
			// Unticking the entry lets the user press it again for the next item.
			itemChoices.setSelectedIndex(0, false);
		}
	}

	private void addItemFromField()
	{
		String itemText;

		// Blank text adds nothing, but the field is still cleared; the stored choice is trimmed
		// while the alert shows the text as typed.
		if (!isBlank(itemText = itemField.getString()))
		{
			getChoices(true).append(itemText.trim(), null);
			alert.setString("Added New Item " + itemText);
			alert.setTimeout(1100);
			super.midlet.showAlert(alert);
		}

		itemField.setString("");
		showItem(itemField); // So that user may add more items
	}

	private void deleteSelectedItems()
	{
		// The index only advances when nothing is deleted, because deleting shifts later entries
		// down: with A and B selected in A, B, C, both go at index 0 and C is then kept.
		for (int index = 0; index < choices.size(); )
		{
			if (choices.isSelected(index))
				choices.delete(index);
			else
				++index;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == form)
		{
			if (command == cancelCommand || command == okCommand)
				goBack();
			else if (command == sendNewCommand)
			{
				try
				{
					// Save any currently added item
					addItemFromField();

					// Validation needs a non-blank message and at least one choice, which the call
					// above may have just created from the typed text.
					if (isValid())
					{
						KeyValue member = group.getMemberByCell(super.midlet.cellNumber);
						fillChecklist();
						sendTo(member);
					}
				}
				catch (AppException p)
				{
					super.midlet.showError(p);
				}
			}
			else if (command == sendCommand)
				resend();
		}
	}

	private boolean isValid()
	{
		if (isBlank(messageField.getString()) || choices == null || choices.size() == 0)
		{
			super.midlet.showAlert("Validation Failed!", "Mandatory fields are empty. You must specify your comment and at least one item.", AlertType.ERROR);
			return false;
		}

		return true;
	}

	private void fillChecklist()
	{
		// Storing the group's timestamp links the checklist to its group, which the inbox
		// constructor later passes to loadGroupById.
		checklist.timestamp = group.timestamp;

		int count = choices.size();

		for (int index = 0; index < count; ++index)
			checklist.addUnchecked(choices.getString(index).trim());
	}

	private void resend()
	{
		try
		{
			// getMemberByCell throws AppException when this cell is not in the group, and the
			// catch shows it as an error.
			sendTo(group.getMemberByCell(super.midlet.cellNumber));
		}
		catch (AppException p)
		{
			super.midlet.showError(p);
		}
	}

	private void sendTo(KeyValue member) throws AppException
	{
		// A received checklist whose items were all checked has no choices yet; an empty group
		// records the message alone.
		checklist.recordSelection(member.type, getChoices(false), messageField.getString());
		// nextMember wraps around: in a three-member group the member at index 2 sends to the one
		// at index 0.
		super.midlet.sendChecklist(checklist, group.nextMember(member));
		goBack();
	}
}
