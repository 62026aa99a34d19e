package unnamed;

import com.cellmate.CellmateMidlet;

import java.io.DataOutputStream;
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
import javax.microedition.rms.RecordStore;

/**
 * This form is used to initiate two tasks; (1) creation of a new group; (2)
 * addition of new members to an existing group. It uses same user interface for
 * both the tasks.
 */
public final class GroupEditForm extends BaseScreen implements CommandListener,
		ItemCommandListener, ItemStateListener {

	/**
	 * Working copy of the group; members are added to and removed from this object, and the real
	 * group is only touched on save or send.
	 */
	private final CellmateGroup groupDraft;

	/**
	 * cellmate group being updated. It is the same object as the draft when a
	 * new group is created.
	 */
	private final CellmateGroup group;

	/**
	 * form containing all the required interface elements.
	 */
	private final Form form;

	/**
	 * text field for editing group name. it is blank for new groups.
	 */
	private final TextField groupNameField;

	/**
	 * a choice group for listing added group members. It is created only when
	 * required.
	 */
	private ChoiceGroup memberList;

	/**
	 * index of member list choice group in the form. Needed since the choice
	 * group is added to form lazily.
	 */
	private final int existingIndex;

	/**
	 * value of member list title (depends on whether group is new or not)
	 */
	private final String membersLabel;

	/**
	 * control for adding group members.
	 */
	private final ChoiceGroup addMemberGroup;

	/**
	 * text field for entering new group member name or nickname.
	 */
	private final TextField nicknameField;

	/**
	 * text field for entering new group member cell number.
	 */
	private final TextField cellNumberField;

	/**
	 * an alert which is used to show confirmation message when a new group
	 * member is successfully added.
	 */
	private final Alert confirmation;

	/**
	 * command to add a new group member.
	 */
	public final Command addMemberCommand = new Command("Add Member",
			Command.ITEM, 0);

	/**
	 * menu command to delete selected group members.
	 */
	public final Command deleteMembersCommand = new Command("Delete Members",
			Command.ITEM, 1);

	/**
	 * menu command to invoke group member announcement.
	 */
	public final Command sendGroupCommand = new Command("Send Group",
			Command.OK, 0);

	/**
	 * save command, used in "add group member" mode only.
	 */
	public final Command saveCommand = new Command("Save", Command.OK, 0);

	/**
	 * Creates a new instance of GroupEditForm for creating a new cellmate group.
	 */
	public GroupEditForm(final MainMenu mainMenu) {
		super(mainMenu);

		// initializes group objects.
		groupDraft = group = new CellmateGroup();

		// The form must exist before createAddMemberGroup is called, since that method appends its
		// control to this form.
		form = new Form("New Cellmate Group");

		// Names are limited to 16 characters and cell numbers to 14.
		groupNameField = new TextField("Group Name ", null, 16, TextField.ANY);
		form.append(groupNameField);

		cellNumberField = new TextField("Your Cell Number", null, 14,
				TextField.PHONENUMBER);
		cellNumberField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(cellNumberField);

		nicknameField = new TextField("Your Nickname", null, 16, TextField.ANY);
		nicknameField.setLayout(Item.LAYOUT_2);
		form.append(nicknameField);

		// fill default values with own nickname and cell number.
		nicknameField.setString(midlet.userName);
		// The creator's own cell number and nickname are prefilled so that the first member added
		// is the creator.
		cellNumberField.setString(midlet.cellNumber);

		// createAddMemberGroup appends to the form, so the "Click To Add" control comes after the
		// two fields, and existingIndex, taken after it, puts the member list below that control.
		addMemberGroup = createAddMemberGroup();

		// position of member list in form (will be used later when added).
		existingIndex = form.size();
		membersLabel = "Group Members ";

		confirmation = new Alert(null, " added to group ", null,
				AlertType.CONFIRMATION);

		// Focus starts on the group name because a new group cannot be sent while that field is
		// blank.
		showItem(groupNameField);

		// add command listeners and set commands
		form.setCommandListener(this);
		form.setItemStateListener(this);

		form.addCommand(sendGroupCommand);
		form.addCommand(cancelCommand);
	}

	/**
	 * Creates a new instance of GroupEditForm for adding new members to an existing
	 * cellmate group.
	 */
	public GroupEditForm(final MainMenu mainMenu, final CellmateGroup group) {

		super(mainMenu);
		// Both constructors assign group and groupDraft; here they are different objects, whereas
		// the other constructor makes them the same object.
		this.group = group;

		// copy the cellmate group and work with the draft.
		groupDraft = new CellmateGroup(group);

		form = new Form("Add New Members");

		groupNameField = new TextField("Group Name ", group.groupName, 16,
				TextField.UNEDITABLE);
		form.append(groupNameField);

		cellNumberField = new TextField("New Member Cell#", null, 14,
				TextField.PHONENUMBER);
		cellNumberField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		form.append(cellNumberField);

		nicknameField = new TextField("Member Nickname", null, 16,
				TextField.ANY);
		nicknameField.setLayout(Item.LAYOUT_2);
		form.append(nicknameField);

		addMemberGroup = createAddMemberGroup();
		confirmation = new Alert(null, " added to group ", null,
				AlertType.CONFIRMATION);

		// position of member list in form (will be used later when added).
		existingIndex = form.append(new StringItem("Existing Group Members",
				null));
		// Form.insert places the new list before the item at existingIndex, here the "Existing
		// Group Members" heading, so newly added members are listed above the existing ones.
		membersLabel = "Newly Added Group Members";

		String text;
		StringBuffer buffer = new StringBuffer();
		KeyValue value;
		// Existing members are shown read-only as numbered lines starting at 1, e.g. "1:" then
		// "Ann (5551234)".
		int count = group.memberCount();
		for (int i = 0; i < count; i++) {
			value = group.getMember(i);
			text = formatMember(value, buffer);
			form.append(new StringItem(Integer.toString(i + 1) + ":", text));
		}

		showItem(nicknameField);

		// add command listeners and set commands
		form.setCommandListener(this);
		form.setItemStateListener(this);
		form.addCommand(saveCommand);
		form.addCommand(cancelCommand);
	}

	/**
	 * Creates a control for adding new group member and appends it to the
	 * form.
	 */
	private ChoiceGroup createAddMemberGroup() {
		// MULTIPLE mode gives a check box that fires itemStateChanged when ticked; this is how a
		// tap on "Click To Add" is detected.
		ChoiceGroup group = new ChoiceGroup(null, Choice.MULTIPLE);
		// This is the only entry, index 0, which itemStateChanged clears again after each add.
		group.append(" Click To Add", null);

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD
				| Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
		group.setFont(0, font);
		group.setDefaultCommand(addMemberCommand);
		group.setItemCommandListener(this);
		form.append(group);
		return group;
	}

	/**
	 * Creates a control for listing added group members.
	 */
	private ChoiceGroup getExistingMemberGroup() {
		if (memberList == null) {
			memberList = new ChoiceGroup(membersLabel, Choice.MULTIPLE);
			memberList.setLayout(Item.LAYOUT_LEFT);
			// The list is created and inserted on the first add only, so an empty list never
			// appears on the form.
			form.insert(existingIndex, memberList);
			memberList.setItemCommandListener(this);
			memberList.addCommand(deleteMembersCommand);
		}
		return memberList;
	}

	/**
	 * Formats group member information as a text string.
	 */
	static String formatMember(final KeyValue value,
			final StringBuffer buffer) {
		// The shared buffer is cleared first, so one buffer can be reused across many calls
		// without text carrying over.
		buffer.setLength(0);
		buffer.append(value.name).append(" (");
		buffer.append(value.value).append(")");
		return buffer.toString();
	}

	/************************************************************************
	 * Event Handling Methods
	 ************************************************************************/

	public final Displayable getDisplayable() {
		return form;
	}

	/**
	 * Invoked when "add member" was clicked.
	 */
	public final void itemStateChanged(final Item item) {
		if (item == addMemberGroup) {
			addMember();
			// The tick is cleared again, so the next tap also counts as a change and adds another
			// member.
			addMemberGroup.setSelectedIndex(0, false);
		}
	}

	/**
	 * Invoked when a command was clicked for a specific item in form.
	 */
	public final void commandAction(final Command command, final Item item) {

		if (item == memberList) {
			if (command == deleteMembersCommand) {
				deleteSelectedMembers();
				return;
			}
		} else if (item == addMemberGroup) {
			if (command == addMemberCommand) {
				addMember();
				return;
			}
		}
	}

	/**
	 * Deletes the selected group members from the list and the draft.
	 */
	private void deleteSelectedMembers() {
		// The index does not advance after a delete, because later entries shift down into the
		// freed slot.
		for (int i = 0; i < memberList.size();) {
			if (memberList.isSelected(i)) {
				memberList.delete(i);
				// List row i and draft member i are removed together, which keeps them in the same
				// order; this depends on both having been filled in step.
				groupDraft.removeMember(i);
			} else {
				++i;
			}
		}
	}

	/**
	 * Called by system when a global command was invoked.
	 */
	public final void commandAction(final Command command,
			final Displayable displayable) {
		if (displayable == form) {
			if (command == cancelCommand) {
				// There is no return here, but cancel does not match the commands below, so
				// nothing else runs.
				goBack();
			}
			if (command == saveCommand) {
				submitEditedGroup();
				return;
			}
			if (command == sendGroupCommand) {
				submitNewGroup();
				return;
			}
		}
	}

	/**
	 * Adds a new group member by adding member information to existing group
	 * member list, and resetting all input fields. A confirmation message is
	 * displayed (for a very short duration).
	 */
	private void addMember() {
		try {
			addMemberFromFields();
			cellNumberField.setLabel("New Member Cell#");
			nicknameField.setLabel("Member Nickname");
		} catch (final AppException appErr) {
			midlet.showError(appErr);
		}
		// Focus returns to the cell number field whether the add worked or failed, so the next
		// entry can be typed.
		showItem(cellNumberField);
	}

	/**
	 * Checks whether required field values are entered. It then adds a new
	 * group member using these values, and resets these fields.
	 */
	private boolean addMemberFromFields() throws AppException {

		String name = nicknameField.getString();
		String num = cellNumberField.getString();

		// either both name and cell number are entered, or neither.
		if (isBlank(name) == isBlank(num)) {
			// When both fields are blank nothing is added and true is still returned, so a submit
			// goes on with the members already added.
			if (!isBlank(num)) {
				try {
					StringBuffer buffer = new StringBuffer(36);

					// check whether cell number is already a member
					num = num.trim();
					// The duplicate check looks at the original group, not the draft, so two new
					// entries with the same number are not rejected here.
					if (group.indexOfCell(num) != -1) {
						throw new AppException("Failed to add member.",
								"Attempt to add member with duplicate cell number in a group. Member cell No: "
										+ num);
					}
					// add member to draft & append to group member list.
					KeyValue member = groupDraft.addMember(name.trim(), num);

					getExistingMemberGroup().append(formatMember(member, buffer),
							null);
					nicknameField.setString("");
					cellNumberField.setString("");

					// show confirmation alert.
					confirmation.setString(new StringBuffer().append(
							member.name).append(" added to group ").append(
							groupNameField.getString()).toString());
					// The timeout is 1100 ms, so the confirmation closes itself and the form stays
					// in use.
					confirmation.setTimeout(1100);
					midlet.showAlert(confirmation);
				} catch (final NumberFormatException numEx) {
					throw new AppException("Failed to add member.", numEx
							.getMessage());
				}
			}
		} else {
			midlet.showAlert("Validation Failed!",
					"Both member name and member cell no. must "
							+ "be specified for every group member.",
					AlertType.ERROR);
			// false stops the submit, so nothing is saved or sent while one field is half filled.
			return false;
		}
		return true;
	}

	/**
	 * Save group draft and announce the new group to all group members. This
	 * method is called when "send group" command is clicked.
	 */
	private void submitNewGroup() {

		try {
			if (isBlank(groupNameField.getString())) {
				midlet.showAlert("Validation Failed!",
						"Mandatory field is empty: Group Name ",
						AlertType.ERROR);
				return;
			}
			// The name is stored untrimmed, because only a blank check is made above.
			groupDraft.groupName = groupNameField.getString();
			// add remaining group member if any.
			if (addMemberFromFields()) {

				// A group with no members is neither saved nor sent, and the form stays open
				// without any message.
				if (groupDraft.memberCount() > 0) {
					// save group draft to persistent storage and announce
					// group.
					saveNewGroup();
					// saveNewGroup has set groupDraft.timestamp, the group id, so it must run
					// before the announcement for the packet to carry that id. In this mode the
					// draft and group are the same object.
					midlet.announceGroup(groupDraft, group);
					goBack();
				}
			}
		} catch (final AppException appErr) {
			midlet.showError(appErr);
		} catch (final IOException ioErr) {
			midlet.showError("Input/Output Operation Error.", ioErr);
		} catch (final NumberFormatException numEx) {
			// A non-numeric own cell number fails inside saveNewGroup before the record is added,
			// so nothing is stored or sent.
			midlet.showError("Failed to save group.", numEx);
		}
	}

	/**
	 * Save newly created cellmate group to persistent storage.
	 */
	private void saveNewGroup() throws AppException, IOException {

		// determine next record id for the group.
		RecordStore recordStore = midlet.groupStore;
		// This record id becomes part of the group id: cell 5551234 with record id 7 gives 5551234
		// * 10 + 7 = 55512347; with record id 12 it gives 5551234 * 100 + 12 = 555123412.
		int id = RecordStores.nextRecordId(recordStore);
		// The group id comes from the own cell number; Long.parseLong throws NumberFormatException
		// if cellNumber is not purely numeric.
		groupDraft.timestamp = computeGroupId(
				Long.parseLong(midlet.cellNumber), id);

		// convert into binary format and add new record.
		ExposedByteStream datum = new ExposedByteStream(383);
		DataOutputStream out = new DataOutputStream(datum);
		groupDraft.writeTo(out);
		RecordStores.addRecord(recordStore, datum.getBuffer(), datum.size());
	}

	/**
	 * Computes unique cellmate group ID, which is composed of sender cell
	 * number and record ID.
	 */
	private static long computeGroupId(final long sender, final int id) {
		// The sender number is scaled and the record id is added, so that different records from
		// one sender give different ids.
		return sender * CellmateMidlet.multiplierFor(id) + id;
	}

	/**
	 * Updates existing cellmate group with the newly added members, announces
	 * the group changes and updates the group on local device.
	 */
	private void submitEditedGroup() {
		try {
			// add remaining group member if any.
			if (addMemberFromFields()) {
				if (groupDraft.memberCount() > 0) {
					// updates the original group object with draft group.
					group.mergeMembers(groupDraft);

					// The merged group is the packet and the draft's members are the recipients;
					// the draft began as a copy of the group, so it holds the old members plus the
					// new ones.
					midlet.announceGroup(group, groupDraft);
					updateGroupRecord();

					// announces new group members to the other group members.
					// Skips self and members contained in the draft.
					int memberCount = group.memberCount();
					// findMember returns the object held in the group, so the identity test below
					// matches the self entry. When the user is not a member, it matches nothing.
					KeyValue ownMember = group.findMember(midlet.cellNumber);
					for (int i = 0; i < memberCount; i++) {
						KeyValue member = group.getMember(i);

						// The self entry is skipped by reference identity. Members whose cell is
						// in the draft are also skipped, because they were already announced
						// through the whole group.
						if ((ownMember != member)
								&& groupDraft.indexOfCell(member.value) == -1) {
							midlet.announceMember(groupDraft, member);
						}
					}
					goBack();
				}
			}
		} catch (final AppException appErr) {
			midlet.showError(appErr);
		} catch (final IOException ioErr) {
			midlet.showError("Input/Output Operation Error.", ioErr);
		}
	}

	/**
	 * Updates existing record in persistent storage.
	 */
	private void updateGroupRecord() throws AppException, IOException {
		// find record id first and then update the record.
		int recordId = findRecordId(groupDraft.timestamp);

		// convert into binary format and update the record.
		ExposedByteStream datum = new ExposedByteStream(383);
		DataOutputStream out = new DataOutputStream(datum);
		// The merged group is written, not the draft, so the stored record holds all members.
		group.writeTo(out);
		// The record is replaced in place. The draft was copied from the group, so its timestamp
		// is the stored group's id.
		RecordStores.setRecord(midlet.groupStore, recordId, datum.getBuffer(),
				datum.size());
	}
}
