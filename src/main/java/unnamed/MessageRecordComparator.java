package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Selects the inbox records of one message thread: packets of type kind, received up to
 * maxTimestamp, whose body starts with the group id, the sender's member id and the message id
 * (the layout GroupMessage and SpreadWordMessage share); orders them oldest first.
 */
public final class MessageRecordComparator implements RecordFilter, RecordComparator
{
	public long groupId;
	public int kind;
	public int senderId;
	public int messageId;
	public long maxTimestamp;

	/**
	 * One stream and header are reused across calls, so an instance must not be used concurrently.
	 */
	private final ReusableByteStream source = new ReusableByteStream();
	private final DataInputStream input = new DataInputStream(source);
	private final MessageRecord header = new MessageRecord();

	public final boolean matches(byte[] candidate)
	{
		try
		{
			source.setBuffer(candidate);
			header.read(input);
			// The && chain reads the body fields only after the header matches. Their order must
			// follow the body layout: a long, an unsigned byte, then an int.
			return header.type == kind && header.timestamp <= maxTimestamp
				&& input.readLong() == groupId && input.readUnsignedByte() == senderId
				&& input.readInt() == messageId;
		}
		catch (IOException e)
		{
			// A record too short for these reads ends in EOFException, an IOException, so it is
			// left out.
			return false; // Unrecognized data
		}
	}

	public final int compare(byte[] data1, byte[] data2)
	{
		// Offset 1 skips the opened byte. These reads use the raw arrays, not the shared stream,
		// so compare does not disturb matches.
		long time1 = BaseScreen.readLong(data1, 1);
		long time2 = BaseScreen.readLong(data2, 1);

		if (time1 < time2)
			return PRECEDES;
		else if (time1 > time2)
			return FOLLOWS;

		return EQUIVALENT;
	}
}
