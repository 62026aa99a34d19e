package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stores information of the whole spread word message. It is used to send and
 * receive whole message as a single binary data.
 */
public final class SpreadWordMessage extends Packet {

	/**
	 * member id of the sender.
	 */
	public int senderId;

	/**
	 * numeric message id.
	 */
	public int messageId;

	/**
	 * list of items contained in the message.
	 */
	private final Vector items = new Vector();

	public SpreadWordMessage() {
		// The arguments are passed to Packet unchanged and their meaning is set there.
		super(18, true);
	}

	public final void reset() {
		super.reset();
		items.removeAllElements();
		senderId = -1;
		messageId = -1;
	}

	/**
	 * Gets number of items.
	 */
	public final int getItemCount() {
		return items.size();
	}

	/**
	 * Gets item at specified index.
	 */
	public final NumberedText getItem(final int index) {
		return (NumberedText) items.elementAt(index);
	}

	/**
	 * Adds new item to message.
	 */
	public final void addItem(final NumberedText item) {
		items.addElement(item);
	}

	/**
	 * Removes item at specified index.
	 */
	public final NumberedText removeItem(final int index) {
		NumberedText item = getItem(index);
		items.removeElementAt(index);
		return item;
	}

	public final void appendTo(final StringBuffer buffer) {
		buffer.append("Spread Word!").append(": ");

		// A message without items gives the prefix alone.
		NumberedText item = getItemCount() > 0 ? getItem(0) : null;
		if (item != null) {
			appendTruncated(item.text, 25 - buffer.length(), buffer);
		}
	}

	public final void readFrom(final DataInputStream in) throws IOException {
		reset();
		timestamp = in.readLong();
		senderId = in.readUnsignedByte();
		messageId = in.readInt();
		// There is no item count; items are read until the input is used up, so this packet must
		// end its stream.
		while (in.available() > 0) {
			NumberedText item = new NumberedText();
			item.readFields(in);
			addItem(item);
		}
	}

	public final void writeTo(final DataOutputStream out) throws IOException {
		out.writeLong(timestamp);
		// The sender id is stored as a single byte; values above 255 are cut to their low 8 bits and
		// read back unsigned.
		out.writeByte(senderId);
		out.writeInt(messageId);
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			NumberedText item = getItem(i);
			item.writeFields(out);
		}
	}
}
