/*
 * Builds a form with a message text field, the group name when a group is known, and one
 * label/value row per message detail, then sends the typed text as a reply. The menu constructor
 * adds a Send command and the inbox constructor a Reply command; both lead to commandAction.
 * commandAction rejects blank text, then either fills in the reply and passes it to a
 * recipient-select screen for the group, or sends it straight to the sender of the owning record.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MessageForm extends BaseScreen implements CommandListener
{
	private final MessageRecord owner;
	private final GroupMessage reply;
	private final CellmateGroup group; // if group-message
	
	private final Form form;
	private final TextField messageField;
	/**
	 * Both public constructors go through here. A non-null group later chooses the group path in
	 * commandAction, and messageDetails may be null, which the loop condition allows for.
	 */
	private MessageForm( MessageRecord owner, GroupMessage reply, StringPairList messageDetails, CellmateGroup group, BaseScreen parent )
	{
		super( parent );
		this.owner = owner;
		this.reply = reply;
		this.group = group;
		this.form = new Form( "Cellmate Message " );
		if ( this.group != null ) // if broadcast group-message
			form.append( new StringItem( "Cellmate Group ", this.group.groupName ) );
		this.messageField = new TextField( "Message", null, 100, TextField.ANY );
		form.append( this.messageField );
		for ( int i=0; messageDetails != null && i<messageDetails.size(); ++i )
		{
			String[] pair = messageDetails.get( i );
			form.append( new StringItem( pair[0] + ":", pair[1] ) );
		}
		// Puts the text field in front so the user can start typing there.
		showItem( this.messageField );
		form.setCommandListener( this );
	}
	
	public MessageForm( MainMenu menu, GroupMessage reply, CellmateGroup group )
	{
		this( null, reply, null, group, menu );
		this.form.addCommand( sendCommand );
		this.form.addCommand( cancelCommand );
	}
	
	public MessageForm( InboxScreen inbox, GroupMessage reply, StringPairList messageDetails, MessageRecord owner ) throws AppException, IOException
	{
		// The group is looked up from reply.timestamp, so it is null whenever no single stored group
		// matches and the reply is then sent to the original sender only.
		this( owner, reply, messageDetails, inbox.loadGroupById( reply.timestamp ), inbox );
		this.form.addCommand( replyCommand );
		this.form.addCommand( cancelCommand );
	}
	
	public final Displayable getDisplayable()
	{
		return form;
	}
	
	public final void commandAction( Command c, Displayable d )
	{
		if ( d == form )
		{
			if ( c == cancelCommand )
				goBack();
			else if ( c == sendCommand || c == replyCommand )
			{
				// A failed check has already shown its own alert, so nothing more happens and the
				// form stays up.
				if ( !validateMessage() ) 
					;
				else if ( this.group != null ) // if group-message // quick-formatted broadcast-style reply: just fills in message-box, then goes to recipient-select
					sendToGroup();
				else if ( owner != null )
					sendToRecipient();
				else
				{
					super.midlet.showAlert( "Validation Failed!", "Missing recipient address. Not enough information to send message.", AlertType.ERROR );
				}
			}
		}
	}
	
	private boolean validateMessage()
	{
		if ( isBlank( messageField.getString() ) )
		{
			super.midlet.showAlert( "Validation Failed!", "You may not send empty reply. Please add your own comment.", AlertType.ERROR );
			return false;
		}
		else
			return true;
	}
	
	private void sendToGroup()
	{
		// The trimmed text is stored; validateMessage has already rejected text that trims to
		// nothing.
		reply.setContent( super.midlet.userName, messageField.getString().trim() );
		// RecipientSelect is given this form's parent, not this form, as its parent screen.
		RecipientSelect recipients = new RecipientSelect( super.parent, group, reply );
		recipients.show();
	}
	
	private void sendToRecipient()
	{
		reply.setContent( midlet.userName, messageField.getString().trim() );
		// The reply goes to owner.sender, so this path needs an owner. The menu constructor passes
		// none, which is why commandAction calls this only when owner is non-null.
		midlet.sendMessage( reply, owner.sender );
		goBack();
	}
}
