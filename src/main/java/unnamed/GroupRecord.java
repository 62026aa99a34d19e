/*
 * Holds a group name, the inherited timestamp and a list of member strings. It serialises them as
 * a long, a UTF name and one UTF string per member, with no member count. reset clears all of this
 * before each read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GroupRecord extends Packet {

    public String groupName;
    private Vector members;
    
    public GroupRecord() {
        super(3, true);
        members = new Vector();
    }
    
    public final int getMemberCount() {
        return members.size();
    }
    
    public final String getMember(int i) {
        // Members are stored as Objects, so toString turns each one back into its string.
        return (members.elementAt(i)).toString();
    }
    
    public final void addMember(String member) {
        members.addElement(member);
    }
    
    /**
     * Linear scan using equals, so the match must be exact.
     */
    public final boolean hasMember(String cellNumber) {
        int count = getMemberCount();
        for (int i = 0; i < count; ++i) {
            if (getMember(i).equals(cellNumber)) {
                return true;
            }
        }
        return false;
    }

    public final void reset() {
        super.reset();
        groupName = null;
        members.removeAllElements();
    }
    
    public final void readFrom(DataInputStream reader) throws IOException {
        reset();
        timestamp = reader.readLong();
        groupName = reader.readUTF();
        // Read the participants
        while (reader.available() > 0) {
        	addMember(reader.readUTF());
        }        
    }

    public final void writeTo(DataOutputStream writer) throws IOException {
		writer.writeLong(timestamp);
		writer.writeUTF(groupName);
		int count = getMemberCount();
		for (int i = 0; i < count; ++i) {
            writer.writeUTF(getMember(i));
		}
    }
    
    public final void appendTo(StringBuffer buffer) {
        buffer.append("These members are leaving group");
        buffer.append(' ');
        buffer.append(groupName);
    }
}
