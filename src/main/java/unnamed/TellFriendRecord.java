/*
 * Packet of type 16 whose body is a fixed promotional text written as one UTF string; it has no
 * fields of its own.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TellFriendRecord extends Packet
{
	public TellFriendRecord()
	{
		super(16, false);
	}

	public final void appendTo(StringBuffer sb)
	{
		sb.append("Tell A Friend");
	}

	public final void writeTo(DataOutputStream output) throws IOException
	{
		output.writeUTF("I use this cool mobile app to connect with my friends & groups using just my cell! You too can get it for FREE at http://www.mobileapp.example/trial.htm");
	}

	/**
	 * Nothing is read, so the written text is left in the stream unconsumed.
	 */
	public final void readFrom(DataInputStream input) throws IOException
	{
		// Do nothing
	}
}
