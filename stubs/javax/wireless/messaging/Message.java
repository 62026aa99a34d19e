/*
 * Stand-in for the Wireless Messaging API, which no registry serves: only the members the MIDlet
 * calls. The SMS network behind it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message
{
	/** the destination of a message to send, the sender of a received one. */
	String getAddress();
}
