package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The header in front of every inbox record; the packet's own bytes follow it.
 */
public final class MessageRecord
{
	/** byte 0 of the record: false (0) until the message is opened, true (1) after. */
	public boolean opened;

	/** when the message arrived; the long at offset 1 of the record. */
	public long timestamp;

	/** the packet type of the body. */
	public byte type;

	/** address of the sending phone, such as sms://5551234. */
	public String sender;

	/**
	 * read and writeRecord must keep the same field order. The comparator reads the timestamp
	 * straight from byte offset 1, so opened must stay a single leading byte.
	 */
	public final void read(DataInputStream input) throws IOException
	{
		opened = input.readBoolean();
		timestamp = input.readLong();
		type = input.readByte();
		sender = input.readUTF();
	}

	public final void writeRecord(DataOutputStream output) throws IOException
	{
		output.writeBoolean(opened);
		output.writeLong(timestamp);
		output.writeByte(type);
		output.writeUTF(sender);
	}
}
