/*
 * Lets a group member write a reminder for a group, stores and schedules it locally, then moves on
 * to choosing recipients. OK runs validateDate first, and only a date not in the past reaches
 * sendReminder. sendReminder fills the reminder from the form and the group, and saves a copy in
 * the local inbox through transmit. It then schedules the reminder against that new inbox record
 * id and opens RecipientSelect. Cancel simply goes back, and a failed check leaves the form open.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ReminderSetupForm extends BaseScreen
    implements CommandListener {

    private final CellmateGroup group;
    private final ReminderRecord reminder;
    private final Form setupForm;
    private final TextField subjectField;
    private final DateField dateField;

    public ReminderSetupForm(MainMenu parent, CellmateGroup group) {
        super(parent);
        this.group = group;

        reminder = new ReminderRecord();

        setupForm = new Form("Setup Group Reminder");
        // The subject is capped at 60 characters.
        subjectField = new TextField("Subject", null, 60, TextField.ANY);
        setupForm.append(subjectField);
        dateField = new DateField("Date & Time", DateField.DATE_TIME);
        // Defaults to the current time.
        dateField.setDate(new Date());
        setupForm.append(dateField);
        setupForm.append(new StringItem("Tip ",
            "Set focus on Date/Time field above and then use "
            + "\"Select\" key of your mobile to change the date/time"));

        showItem(subjectField);

        setupForm.addCommand(okCommand);
        setupForm.addCommand(cancelCommand);
        setupForm.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        return setupForm;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == setupForm) {
            if (command == cancelCommand) {
                goBack();
            } else if (command == okCommand) {
                if (validateDate()) {
                    sendReminder();
                }
            }
        }
    }

    private boolean validateDate() {
        Date setTime;
        if ((setTime = dateField.getDate()) == null) {
            midlet.showAlert("Validation Failed!",
                "Reminder date not set correctly", AlertType.ERROR);
            return false;
        }
        Date now = new Date();
        // Only strictly earlier times are rejected; a time equal to the current millisecond
        // passes.
        if (setTime.getTime() < now.getTime()) {
            midlet.showAlert("Validation Failed!",
                "Error! You may not set alarm in past.", AlertType.ERROR);
            return false;
        }
        return true;
    }

    /** Sends the reminder. */
    private void sendReminder() {
        try {
            reminder.note = subjectField.getString();
            // The group's timestamp is copied in, tying the reminder to that group.
            reminder.timestamp = group.timestamp;
            reminder.groupName = group.groupName;
            // The sender name is the one the group holds for this handset's own cell number.
            reminder.senderName = group.getMemberByCell(midlet.cellNumber).name;
            reminder.time = dateField.getDate().getTime();

            int inboxRecordId = transmit();
            // Scheduling needs the id returned by transmit, so the local copy must be stored
            // first.
            midlet.scheduleReminder(reminder, inboxRecordId);

            // The recipient screen gets this form's parent, not this form, as its parent.
            RecipientSelect recipients = new RecipientSelect(parent, group, reminder);
            recipients.show();
        } catch (AppException e) {
            midlet.showError(e);
        } catch (IOException e) {
            midlet.showError("Input/Output Operation Error.", e);
        }
    }

    private int transmit()
        throws AppException, IOException {

        MessageRecord messageRecord = new MessageRecord();
        // The local copy is marked opened, which ReminderInvitationForm shows as Scheduled with
        // Cancel instead of Accept and Decline.
        messageRecord.opened = true;
        messageRecord.timestamp = System.currentTimeMillis();
        messageRecord.sender = "sms://" + midlet.cellNumber;
        messageRecord.type = (byte)reminder.type;

        ExposedByteStream buffer = new ExposedByteStream();

        DataOutputStream writer = new DataOutputStream(buffer);
        // The message header comes first and the reminder body follows, in the same record.
        messageRecord.writeRecord(writer);
        reminder.writeTo(writer);
        writer.flush();

        // Stores only the bytes written and returns the new record id.
        return RecordStores.addRecord(midlet.inboxStore,
            buffer.getBuffer(), buffer.size());
    }
}
