/* Stand-in for the Wireless Messaging API, which no registry serves: only the members the MIDlet calls. */
package javax.wireless.messaging;

public interface MessageListener
{
	/** told once for each message that arrives on the connection; receive() takes it. */
	void notifyIncomingMessage(MessageConnection connection);
}
