package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * The ReminderRecordFilter class selects the reminder records of a record
 * store and orders them by their scheduled time.
 */
public final class ReminderRecordFilter implements RecordComparator, RecordFilter
{
	/**
	 * One stream and header are reused across calls, so an instance must not be used concurrently.
	 */
	private final DataInputStream input;
	private final ReusableByteStream source;
	private final MessageRecord header;

	/** Creates a new reminder filter helper instance. */
	public ReminderRecordFilter()
	{
		source = new ReusableByteStream();
		input = new DataInputStream(source);
		header = new MessageRecord();
	}

	/**
	 * Compares two reminder records in the order of their scheduling time.
	 * A reminder with a lesser scheduling time is said to precede all those
	 * with a later time.
	 */
	public final int compare(byte[] data1, byte[] data2)
	{
		try
		{
			source.setBuffer(data1);
			// Each record begins with a MessageRecord header; the reminder's time comes right
			// after it.
			header.read(input);
			long time1 = input.readLong();

			source.setBuffer(data2);
			header.read(input);
			long time2 = input.readLong();

			// Compare both times
			if (time1 < time2)
				return PRECEDES;
			else if (time1 > time2)
				return FOLLOWS;

			return EQUIVALENT;
		}
		catch (IOException e)
		{
			// Unreadable records compare as equal, leaving their order unspecified.
			return EQUIVALENT; // Any will work, just return quickly
		}
	}

	/** Answers whether the passed record is a reminder message. */
	public final boolean matches(byte[] candidate)
	{
		try
		{
			source.setBuffer(candidate);
			header.read(input);
			return (header.type == 23);
		}
		catch (IOException e)
		{
			return false; // Unrecognized data
		}
	}

	/**
	 * Reads a reminder record from the passed buffer and answers with it
	 * if no I/O errors are experienced or throws an I/O exception otherwise.
	 */
	public final ReminderRecord readReminder(byte[] candidate) throws IOException
	{
		source.setBuffer(candidate);
		header.read(input);

		ReminderRecord rr = new ReminderRecord();
		rr.readFrom(input);
		return rr;
	}
}
