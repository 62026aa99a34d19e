package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ReminderRecord class represents a single reminder message record.
 */
public final class ReminderRecord extends Packet
{
	public long time;
	public String groupName;

	public String senderName;
	public String note;

	/** Creates a new reminder message record. */
	public ReminderRecord()
	{
		super(23, true);
	}

	public final void reset()
	{
		super.reset();
		time = 0L;
		// groupName is not cleared here; readFrom overwrites it anyway.
		senderName = note = null;
	}

	public final void appendTo(StringBuffer sb)
	{
		sb.append("Reminder").append(": ");
		sb.append(senderName).append(' ');

		if (note != null)
			appendTruncated(note, 25 - sb.length(), sb);
	}

	public final void readFrom(DataInputStream input) throws IOException
	{
		reset();
		// Read record members
		time = input.readLong();
		groupName = input.readUTF();
		senderName = input.readUTF();
		note = input.readUTF();
	}

	/**
	 * writeUTF throws on null, so groupName, senderName and note must all be set before writing.
	 */
	public final void writeTo(DataOutputStream output) throws IOException
	{
		output.writeLong(time);
		output.writeUTF(groupName);
		output.writeUTF(senderName);
		output.writeUTF(note);
	}
}
