/* Stand-in for the Wireless Messaging API, which no registry serves: only the members the MIDlet calls. */
package javax.wireless.messaging;

public interface BinaryMessage extends Message
{
	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}
