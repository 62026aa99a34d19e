/*
 * Stand-in for a phone's SMS network, which no registry serves: MicroEmulator's Connector opens
 * "sms://" URLs through this class. The phones of this machine share a spool folder (system
 * property sms.spool); each knows its own number (sms.number). A message sent to sms://N:P is
 * written as a file into <spool>/N/P, carrying the sender address sms://<own number>; the server
 * connection sms://:P of phone N takes the files of <spool>/N/P in order, tells its listener of
 * each one and hands each over once through receive(). A message to sms://N without a port lands
 * in <spool>/N/inbox, the phone's plain inbox, which nothing here reads.
 * A spool file holds the sender address and the message type (writeUTF), then the payload: the
 * bytes of a binary message, the UTF-8 bytes of a text message.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, Runnable
{
	private static int sequence;

	/** the folder a server connection takes its messages from; null for a client connection. */
	private File folder;
	private volatile boolean open = true;
	private MessageListener listener;
	/** the files the listener was told of already. */
	private final Set told = new HashSet();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		String target = name.substring(name.indexOf("//") + 2);
		if (target.startsWith(":"))
		{
			folder = new File(spool(), System.getProperty("sms.number") + "/" + target.substring(1));
			folder.mkdirs();
		}
		return this;
	}

	private static File spool()
	{
		return new File(System.getProperty("sms.spool"));
	}

	public Message newMessage(String type, String address)
	{
		// Any type is accepted here, unlike WMA, whose newMessage throws IllegalArgumentException
		// for an unknown type.
		return new Sms(type, address, null);
	}

	public void send(Message message) throws IOException
	{
		String to = message.getAddress().substring("sms://".length());
		int colon = to.indexOf(':');
		File dir = new File(spool(), colon < 0 ? to + "/inbox" : to.substring(0, colon) + "/" + to.substring(colon + 1));
		dir.mkdirs();
		File part = File.createTempFile("sms", ".part", dir);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(part));
		try
		{
			Sms sms = (Sms) message;
			out.writeUTF("sms://" + System.getProperty("sms.number"));
			out.writeUTF(sms.type);
			out.write(sms.data);
		}
		finally
		{
			out.close();
		}
		String name;
		synchronized (Connection.class)
		{
			name = String.format("%013d-%06d-%s.sms", System.currentTimeMillis(), sequence++, part.getName());
		}
		if (!part.renameTo(new File(dir, name)))
			throw new IOException("SMS could not be delivered to " + message.getAddress());
	}

	/** the waiting messages of this server connection, oldest first. */
	private String[] waiting() throws IOException
	{
		if (folder == null)
			throw new IOException("Not a server connection.");
		String[] names = folder.list();
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}

	public Message receive() throws IOException
	{
		while (open)
		{
			String[] names = waiting();
			for (int i = 0; i < names.length; ++i)
			{
				if (!names[i].endsWith(".sms"))
					continue;
				File file = new File(folder, names[i]);
				byte[] content;
				try
				{
					content = Files.readAllBytes(file.toPath());
				}
				catch (NoSuchFileException taken)
				{
					continue;
				}
				// whoever deletes the file first is the one it is handed to
				if (!file.delete())
					continue;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
				String sender = in.readUTF();
				String type = in.readUTF();
				byte[] data = new byte[in.available()];
				in.readFully(data);
				return new Sms(type, sender, data);
			}
			pause();
		}
		throw new IOException("Connection closed.");
	}

	public void setMessageListener(MessageListener listener) throws IOException
	{
		// Only a client connection is refused here. WMA also throws IOException on a closed
		// connection and treats a null listener as deregistration; here a null listener starts a
		// poller that fails on the first message.
		waiting();
		this.listener = listener;
		Thread poller = new Thread(this, "sms " + folder);
		poller.setDaemon(true);
		poller.start();
	}

	/** tells the listener once of each message that arrives. */
	public void run()
	{
		while (open)
		{
			try
			{
				String[] names = waiting();
				for (int i = 0; i < names.length && open; ++i)
				{
					if (names[i].endsWith(".sms") && told.add(names[i]))
						listener.notifyIncomingMessage(this);
				}
			}
			catch (IOException e)
			{
				return;
			}
			pause();
		}
	}

	private static void pause()
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public void close()
	{
		open = false;
	}

	/** one message, binary or text by its type. */
	private static final class Sms implements BinaryMessage, TextMessage
	{
		final String type;
		final String address;
		byte[] data;

		Sms(String type, String address, byte[] data)
		{
			this.type = type;
			this.address = address;
			this.data = data;
		}

		public String getAddress()
		{
			return address;
		}

		public byte[] getPayloadData()
		{
			return data;
		}

		public void setPayloadData(byte[] data)
		{
			this.data = data;
		}

		public void setPayloadText(String text)
		{
			data = text.getBytes(StandardCharsets.UTF_8);
		}
	}
}
