/*
 * Shows which members of a stored group are leaving and, on OK, applies the departure. The
 * constructor finds the stored group through the record id matched to the incoming record's
 * timestamp. It lists only the leaving members that the stored group knows. leaveGroup then
 * removes them and either deletes or rewrites the group record. It also deletes the inbox message
 * when a positive id is given, and always returns to the previous screen.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class LeaveGroupForm extends BaseScreen
    implements CommandListener {

    private final GroupRecord leaving;
    private final int groupId;
    private final int inboxRecordId;

    private final CellmateGroup storedGroup;
    private final Form form;

    public LeaveGroupForm(InboxScreen parent, GroupRecord leaving, int inboxRecordId)
        throws AppException, IOException {

        super(parent);

        this.leaving = leaving;
        // The group is found by the incoming record's timestamp, so it must equal the timestamp
        // kept locally.
        this.groupId = findRecordId(leaving.timestamp);
        this.inboxRecordId = inboxRecordId;

        requireGroupId(groupId);
        this.storedGroup = loadGroup(groupId);
        requireGroup(storedGroup);

        form = new Form("These members are leaving group");

        form.append(new StringItem("Group Name ", storedGroup.groupName));
        form.append(new StringItem("Group Members ", null));
        KeyValue member;
        StringBuffer buffer = new StringBuffer(36);
        // Numbering follows the index in the leaving list, so a member not found locally leaves a
        // gap. If the second of three is unknown, the labels read 1: and 3:.
        for (int i = 0; i < leaving.getMemberCount(); ++i) {
            buffer.setLength(0);
            member = storedGroup.findMember(leaving.getMember(i));
            if (member != null) {
                buffer.append(member.name).append(" (");
                buffer.append(member.value).append(")");
                form.append(new StringItem(new StringBuffer().append(i+1)
                    .append(":").toString(), buffer.toString()));
            }
        }

        form.addCommand(okCommand);
        form.setCommandListener(this);
    }

    public final Displayable getDisplayable() {
        return form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == form) {
            if (command == okCommand) {
                leaveGroup();
            }
        }
    }

    private void leaveGroup() {
        try {
            storedGroup.removeMembers(leaving);
            // The whole group record is removed when no members remain or when this handset's own
            // number is among those leaving. Otherwise the smaller group is written back.
            if (storedGroup.memberCount() == 0
                || leaving.hasMember(midlet.cellNumber)) {

                RecordStores.deleteRecord(midlet.groupStore, groupId);
            } else {
                ExposedByteStream buffer = new ExposedByteStream(383);
                DataOutputStream writer = new DataOutputStream(buffer);
                storedGroup.writeTo(writer);
                // Only size() bytes of the exposed array are stored, because the array can be
                // longer than what was written.
                RecordStores.setRecord(midlet.groupStore, groupId,
                    buffer.getBuffer(), buffer.size());
            }
            if (inboxRecordId > 0) {
                RecordStores.deleteRecord(midlet.inboxStore, inboxRecordId);
            }
        } catch (IOException e) {
            midlet.showError("Input/Output Operation Error.", e);
        } catch (AppException e) {
            midlet.showError(e);
        } finally {
            // Runs after success and after a shown error alike.
            goBack();
        }
    }

}
