/*
 * Displays a received appointment reminder and lets the user act on it. A private constructor
 * builds the shared content. The two public constructors, told apart by parameter order, attach
 * different commands. One gives a plain OK that dismisses the inbox entry. The other, for an inbox
 * message, gives Accept and Decline while the message is unopened, and a Scheduled state with
 * Cancel once it is opened. Every command on the form ends by returning to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ReminderInvitationForm extends BaseScreen implements CommandListener{

    private final ReminderRecord reminder;
    private final int inboxRecordId;
    private final Form form;
    
    public final Command acceptCommand
        = new Command("Accept", Command.OK, 1);

    public final Command declineCommand
        = new Command("Decline", Command.CANCEL, 1);        

    private ReminderInvitationForm(ReminderRecord reminder,
        BaseScreen parent, int inboxRecordId) {

        super(parent);
        this.inboxRecordId = inboxRecordId;
        this.reminder = reminder;
        
        form = new Form("Appointment Reminder");
        // The group line appears only for reminders sent to a group.
        if (this.reminder.groupName != null) {
            form.append(new StringItem("Sent to Cellmate Group ",
                this.reminder.groupName));
        }
        form.append(new StringItem("From ", this.reminder.senderName));
        
        DateFormatter dateFormatter = new DateFormatter();
        form.append(new StringItem("When ", dateFormatter.format(
            this.reminder.time, DateFormatter.dateTimeFormat)));            
            
        form.append(new StringItem("What ", this.reminder.note));
    }

    public ReminderInvitationForm(BaseScreen parent,
        ReminderRecord reminder, int inboxRecordId) {

        this(reminder, parent, inboxRecordId);
        form.addCommand(okCommand);
        form.setCommandListener(this);
    }
    
    public ReminderInvitationForm(InboxScreen parent, MessageRecord message,
        ReminderRecord reminder, int inboxRecordId) {

        this(reminder, parent, inboxRecordId);
        // An opened message gets a fixed Scheduled state and a Cancel command instead of Accept
        // and Decline.
        if (message.opened == false) {
            form.addCommand(acceptCommand);
            form.addCommand(declineCommand);
        } else {
            form.append(new StringItem("State ", "Scheduled"));
            form.addCommand(cancelCommand);
        }

        form.setCommandListener(this);        
    }
    
    public final Displayable getDisplayable() {
        return form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == form) {
            if (command == acceptCommand) {
                accept();
            } else if (command == declineCommand) {
                decline();
            } else if (command == okCommand) {
                dismiss();
            }
            
            // Called after every command, including cancelCommand, which has no branch of its own
            // and so only goes back.
            goBack();
        }
    }

    private void accept() {
        // Accept leaves the inbox record in place and passes its id along with the reminder.
        midlet.scheduleReminder(reminder, inboxRecordId);        
    }
    
    private void decline() {
        // Unlike dismiss, decline deletes the inbox record without calling midlet.refresh.
        try {
        	RecordStores.deleteRecord(midlet.inboxStore, inboxRecordId);        	
        } catch (AppException e) {
            midlet.showError(e);
        }
    }
    
    private void dismiss() {
        try {
        	RecordStores.deleteRecord(midlet.inboxStore, inboxRecordId);
        	midlet.refresh();
        } catch (AppException e) {
            midlet.showError(e);
        }
    }
    
}
