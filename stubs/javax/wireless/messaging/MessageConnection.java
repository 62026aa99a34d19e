/* Stand-in for the Wireless Messaging API, which no registry serves: only the members the MIDlet calls. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	String BINARY_MESSAGE = "binary";
	String TEXT_MESSAGE = "text";

	Message newMessage(String type, String address);

	void send(Message message) throws IOException;

	/** waits for the next message of a server connection and hands it over once. */
	Message receive() throws IOException;

	void setMessageListener(MessageListener listener) throws IOException;
}
