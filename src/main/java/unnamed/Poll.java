package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Represents cellmate poll which was received from poll originator.
 */
public final class Poll extends Packet {

	/**
	 * name of poll originator.
	 */
	public String senderName;

	/**
	 * Poll question.
	 */
	public String question;

	/**
	 * member id of the poll originator.
	 */
	public int senderId;

	/**
	 * numeric message id. This value is copied into poll replies.
	 */
	public int messageId;

	/**
	 * list of poll choices. This list is built by sequentially adding new
	 * choices.
	 */
	private final Vector choices = new Vector();

	public Poll() {
		// The arguments are passed to Packet unchanged and their meaning is set there.
		super(20, true);
	}

	public final void reset() {
		super.reset();
		senderName = null;
		question = null;
		senderId = -1;
		messageId = -1;
		choices.removeAllElements();
	}

	/**
	 * Adds new poll choice to this poll message.
	 */
	public final void addChoice(final String choice) {
		choices.addElement(choice);
	}

	/**
	 * Gets number of poll choices.
	 */
	public final int getChoiceCount() {
		return choices.size();
	}

	/**
	 * Get poll choice value at specified zero-based index.
	 */
	public final String getChoice(final int index) {
		return choices.elementAt(index).toString();
	}

	public final void appendTo(final StringBuffer buffer) {
		buffer.append("Poll").append(": ");
		// A summary line of at most 25 characters; after the 6-character "Poll: " prefix on an
		// empty buffer, 19 are left for the question.
		appendTruncated(question, 25 - buffer.length(), buffer);
	}

	public final void readFrom(final DataInputStream in) throws IOException {
		reset();
		timestamp = in.readLong();
		// senderId is written as one byte and read back unsigned, so it comes back in 0..255; a -1
		// written after reset reads back as 255.
		senderId = in.readUnsignedByte();
		messageId = in.readInt();
		senderName = in.readUTF();
		question = in.readUTF();
		// The choices have no count; they run until the stream is empty, so the poll must be the
		// last data in the stream.
		while (in.available() > 0) {
			addChoice(in.readUTF());
		}
	}

	public final void writeTo(final DataOutputStream out) throws IOException {
		out.writeLong(timestamp);
		out.writeByte(senderId);
		out.writeInt(messageId);
		out.writeUTF(senderName);
		out.writeUTF(question);
		int count = getChoiceCount();
		for (int i = 0; i < count; i++) {
			out.writeUTF(getChoice(i));
		}
	}
}
