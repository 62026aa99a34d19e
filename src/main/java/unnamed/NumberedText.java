/*
 * Pairs a member ID with text and serializes them as one unsigned byte followed by a UTF string;
 * readFields reads them back in the order writeFields writes them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NumberedText
{
	public int memberId;
	public String text;

	public NumberedText(int memberId, String text)
	{
		this.memberId = memberId;
		this.text = text;
	}

	// Creates an empty instance
	public NumberedText()
	{
	}

	public final void readFields(DataInputStream input) throws IOException
	{
		memberId = input.readUnsignedByte();
		text = input.readUTF();
	}

	public final void writeFields(DataOutputStream output) throws IOException
	{
		// write keeps only the low eight bits, so only IDs 0 to 255 read back unchanged.
		output.write(memberId);
		output.writeUTF(text);
	}
}
