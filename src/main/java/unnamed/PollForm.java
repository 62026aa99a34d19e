package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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

/**
 * This form is used to construct poll question, add poll options to it and send
 * to group or individual recipient.
 */
public final class PollForm extends BaseScreen implements CommandListener,
		ItemCommandListener, ItemStateListener {

	private final MessageRecord recipient;

	private final Poll poll;

	/**
	 * cellmate group to which the poll is sent. It may be null for a received
	 * poll.
	 */
	private final CellmateGroup group;

	/**
	 * form containing all the required user interface elements.
	 */
	public final Form pollForm;

	/**
	 * a choice group for listing poll choices. It is created only when
	 * required.
	 */
	private ChoiceGroup choices;

	/**
	 * text field for entering new poll choice.
	 */
	private final TextField newChoiceField;

	/**
	 * a control for adding new choice to poll.
	 */
	private final ChoiceGroup addChoiceGroup;

	/**
	 * form field for entering poll question or reply message.
	 */
	private final TextField questionField;

	/**
	 * an alert which is used to show confirmation message when a new choice is
	 * added.
	 */
	private final Alert confirmation;

	/**
	 * menu command to add a new choice.
	 */
	public final Command addChoiceCommand = new Command("Add Choice",
			Command.ITEM, 0);

	/**
	 * menu command to delete selected choice.
	 */
	public final Command deleteChoiceCommand = new Command("Delete Choice",
			Command.ITEM, 0);

	/**
	 * Creates a new instance of PollForm for creating a new poll for an
	 * existing cellmate group.
	 */
	public PollForm(MainMenu mainMenu, CellmateGroup group)
			throws AppException {
		super(mainMenu);

		// initialize group to send poll, and a new poll.
		poll = new Poll();
		// Checked before assignment so a null or invalid group fails the constructor before the
		// form is built.
		requireGroup(group);
		this.group = group;
		recipient = null;

		pollForm = new Form("Create Poll");
		pollForm.append(new StringItem("Cellmate Group ", this.group.groupName));

		questionField = new TextField("Question", null, 30, TextField.ANY);
		pollForm.append(questionField);

		newChoiceField = new TextField("Add Choice", null, 25, TextField.ANY);
		pollForm.append(newChoiceField);

		addChoiceGroup = new ChoiceGroup(null, Choice.MULTIPLE);
		addChoiceGroup.append(" Click To Add", null);
		addChoiceGroup.setFont(0, Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
		addChoiceGroup.setDefaultCommand(addChoiceCommand);
		addChoiceGroup.setItemCommandListener(this);
		pollForm.append(addChoiceGroup);

		confirmation = new Alert(null, "Added New Choice ", null,
				AlertType.CONFIRMATION);

		showItem(questionField);
		pollForm.setItemStateListener(this);
		pollForm.setCommandListener(this);

		pollForm.addCommand(sendCommand);
		pollForm.addCommand(cancelCommand);
	}

	/**
	 * creates a form to show received poll and take reply to it.
	 */
	public PollForm(InboxScreen inbox, Poll newPoll, MessageRecord recipient)
			throws AppException, IOException {
		super(inbox);
		this.recipient = recipient;
		poll = newPoll;
		// This may return null when the poll's group is not stored locally; a reply is then sent
		// to the sender instead.
		group = inbox.loadGroupById(newPoll.timestamp);

		pollForm = new Form("Take A Poll");
		if (group != null) {
			pollForm.append(new StringItem("Sent to Cellmate Group ",
					group.groupName));
		}
		// A received poll cannot be edited, so the add-choice controls do not exist; addChoice
		// must never run in this mode.
		newChoiceField = null;
		addChoiceGroup = null;

		pollForm.append(new StringItem(poll.senderName + ":", poll.question));

		// initialize & add poll choice group. the choice will be selectable.
		choices = new ChoiceGroup("Choices", Choice.EXCLUSIVE);
		int count = poll.getChoiceCount();
		for (int i = 0; i < count; i++) {
			choices.append(poll.getChoice(i), null);
		}
		pollForm.append(choices);

		questionField = new TextField("Message", null, 20, TextField.ANY);
		pollForm.append(questionField);

		confirmation = new Alert(null, "Added New Choice ", null,
				AlertType.CONFIRMATION);

		showItem(choices);
		pollForm.addCommand(replyCommand);
		pollForm.addCommand(cancelCommand);
		pollForm.setCommandListener(this);
	}

	/************************************************************************
	 * Event Handling Methods
	 ************************************************************************/

	public final Displayable getDisplayable() {
		return pollForm;
	}

	/**
	 * Creates a control for listing poll choices.
	 */
	private ChoiceGroup getOrCreateChoices() {
		if (choices == null) {
			choices = new ChoiceGroup("Choices", Choice.EXCLUSIVE);
			choices.setLayout(Item.LAYOUT_LEFT);
			// Inserting at size() is the same as appending, so the choice list goes after the
			// "Click To Add" control.
			pollForm.insert(pollForm.size(), choices);
			choices.setItemCommandListener(this);
			choices.addCommand(deleteChoiceCommand);
		}
		return choices;
	}

	/**
	 * Invoked when a command was clicked for a specific item in form.
	 */
	public final void commandAction(final Command command, final Item item) {

		if (item == choices) {
			if (command == deleteChoiceCommand) {
				deleteSelectedChoice();
				return;
			}
		} else if (item == addChoiceGroup) {
			if (command == addChoiceCommand) {
				addChoice();
				return;
			}
		}
	}

	/**
	 * Invoked when "add choice" was clicked.
	 */
	public final void itemStateChanged(final Item item) {
		if (item == addChoiceGroup) {
			addChoice();
			addChoiceGroup.setSelectedIndex(0, false);
		}
	}

	/**
	 * Adds a new poll choice by adding choice to existing choice list. A
	 * confirmation message is displayed (for a very short duration).
	 */
	private void addChoice() {
		String choice = newChoiceField.getString();
		if (!isBlank(choice)) {
			getOrCreateChoices().append(choice.trim(), null);
			confirmation.setString("Added New Choice " + choice);
			confirmation.setTimeout(1100);
			midlet.showAlert(confirmation);
		}
		newChoiceField.setString("");
		showItem(newChoiceField);
	}

	/**
	 * Delete the selected poll choice from list.
	 */
	private void deleteSelectedChoice() {
		int index = choices.getSelectedIndex();
		// getSelectedIndex returns -1 when nothing is selected, and then nothing is deleted.
		if (index >= 0)
			choices.delete(index);
	}

	/**
	 * Called by system when a global command was invoked.
	 */
	public final void commandAction(final Command command,
			final Displayable displayable) {
		if (displayable == pollForm) {
			if (command == cancelCommand) {
				goBack();
				return;
			}
			if (command == sendCommand) {
				// call this method to force validation of choices. A choice
				// gets added only if it is non-blank.
				addChoice();
				if (validatePoll()) {
					try {
						fillPoll();
						sendPoll();
					} catch (final AppException err) {
						midlet.showError(err);
					}
				}
			} else if (command == replyCommand) {
				if (hasSelectedChoice()) {
					if (group != null) {
						sendToGroup();
					} else if (recipient != null) {
						replyToSender();
					} else {
						midlet.showAlert("Validation Failed!",
								"Missing recipient address. Not enough information to send message.",
								AlertType.ERROR);
					}
				}
			}
		}
	}

	/**
	 * Checks whether poll is ready to send or not. Required fields are checked
	 * for non-empty value; however note that values themselves are not properly
	 * validated.
	 */
	private boolean validatePoll() {

		if (isBlank(questionField.getString()) || choices == null
				|| choices.size() == 0) {
			midlet
					.showAlert(
							"Validation Failed!",
							"Mandatory fields are empty. You must specify poll question and at least one choice.",
							AlertType.ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Fills in the poll by populating each field with correct properties.
	 */
	private void fillPoll() throws AppException {
		// If the own number is not a member of the group, this result is null and the next line
		// throws NullPointerException.
		KeyValue senderMember = group.getMemberByCell(midlet.cellNumber);
		poll.senderName = senderMember.name;
		poll.question = questionField.getString().trim();
		poll.timestamp = group.timestamp;
		// The member's type is written as one unsigned byte by Poll.writeTo, so only its low 8
		// bits survive a send.
		poll.senderId = senderMember.type;
		poll.messageId = midlet.nextMessageId();

		// populates choices.
		int count = choices.size();
		for (int i = 0; i < count; i++) {
			poll.addChoice(choices.getString(i).trim());
		}
	}

	/**
	 * Send the poll to user-selected recipients.
	 */
	private void sendPoll() {
		RecipientSelect select = new RecipientSelect(parent, group, poll);
		select.show();
	}

	/**
	 * Checks whether poll event has selected one of the poll choices.
	 */
	private boolean hasSelectedChoice() {
		int index;
		// With EXCLUSIVE choices, -1 means nothing is selected yet.
		if ((index = choices.getSelectedIndex()) == -1) {
			midlet
					.showAlert(
							"Validation Failed!",
							"You must select one of the option before sending reply. Please select an option and try again.",
							AlertType.ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Send reply selection to whole poll group.
	 */
	private void sendToGroup() {
		RecipientSelect select = new RecipientSelect(parent, group,
				buildReply());
		select.show();
	}

	/**
	 * Sends reply to previous polling event.
	 */
	private void replyToSender() {
		midlet.sendMessage(buildReply(), recipient.sender);
		goBack();
	}

	/**
	 * Constructs reply to a poll message using current property values of this
	 * poll form.
	 */
	private GroupMessage buildReply() {

		GroupMessage message = new GroupMessage();
		// These fields are mapped across from the poll; the poll's question goes into text and
		// its sender name into senderName.
		message.senderId = poll.senderId;
		message.messageId = poll.messageId;
		message.text = poll.question;
		message.senderName = poll.senderName;

		// prepare content using selected choice.
		int index = choices.getSelectedIndex();
		String question = questionField.getString();

		StringBuffer buffer = new StringBuffer();
		// The reply text is the choice in brackets, then the optional message, e.g. "[Yes] see
		// you".
		buffer.append('[').append(choices.getString(index)).append("] ");
		if(!isBlank(question)) {
			buffer.append(question);
		}

		message.setContent(midlet.userName, buffer.toString());
		return message;
	}
}
