package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;

public final class Checklist extends Packet
{
	// the choices that were left unchecked.
	private final Vector unchecked = new Vector();
	
	/** NumberedText answers, one per recorded selection. */
	private final Vector answers = new Vector();
	
	public Checklist() { super( 22, true ); }
	
	public final void reset()
	{
		super.reset();
		unchecked.removeAllElements();
		answers.removeAllElements();
	}
	
	private String getFirstText() { return getAnswer(0).text; }
	public final int getFirstMemberId() { return getAnswer( 0 ).memberId; }
	
	public final void addUnchecked( String name ) { unchecked.addElement( name ); }
	
	/** the number of choices that were NOT checked-off. */
	public final int getUncheckedCount() { return unchecked.size(); }
	
	public final String getUnchecked( int idx ) { return unchecked.elementAt( idx ).toString(); }
	
	/**
	 * stores the unchecked choices of the group and records the checked ones,
	 * bracketed and comma-separated, followed by the optional note, as one answer.
	 * @return whether an answer was recorded
	 * @param memberId member id stored with the answer
	 * @param note optional note appended to the answer
	 */
	public final boolean recordSelection( int memberId, ChoiceGroup group, String note )
	{
		int len = group.size(); // count
		StringBuffer buf = null;
		unchecked.removeAllElements();
		for ( int i=0; i<len; ++i )
		{
			if ( group.isSelected( i ) )
			{
				// The first checked item opens the bracket; later ones are preceded by a comma.
				if ( buf == null ) (buf = new StringBuffer()).append( '[' );
				else buf.append( ", " ); // if NOT first
				buf.append( group.getString( i ) );
			}
			else // NOT checked
			{
				unchecked.addElement( group.getString( i ) );
			}
		}
		// Example: checked "A" and "C" with note "x" gives "[A, C] x".
		if ( buf != null ) buf.append( "] " );
		if ( !BaseScreen.isBlank( note ) )
		{
			if ( buf == null ) buf = new StringBuffer();
			buf.append( note );
		}
		// With nothing checked and a blank note, no answer is added, but the unchecked list has
		// still been replaced.
		if ( buf != null )
		{
			answers.addElement( new NumberedText( memberId, buf.toString() ) );
			return true;
		}
		return false;
	}
	
	/** number of recorded answers. */
	public final int getAnswerCount() { return answers.size(); }
	
	public final NumberedText getAnswer( int idx ) { return (NumberedText)answers.elementAt( idx ); }
	
	public final void appendTo( StringBuffer buf )
	{
		buf.append( "Checklist" ).append( ": " );
		// The preview is limited to 25 characters in total including the "Checklist: " prefix;
		// this throws if no answer is recorded.
		appendTruncated( getFirstText(), 25 - buf.length(), buf );
	}
	
	public final void readFrom( DataInputStream in ) throws IOException
	{
		reset();
		timestamp = in.readLong();
		int len = in.readUnsignedByte();
		for ( int i=0; i<len; ++i ) addUnchecked( in.readUTF() );
		// Answers have no count, so they run to the end of the stream; the input must hold exactly
		// one packet.
		while ( in.available() > 0 )
		{
			NumberedText item = new NumberedText();
			item.readFields( in );
			answers.addElement( item );
		}
	}
	
	public final void writeTo( DataOutputStream out ) throws IOException
	{
		out.writeLong( timestamp );
		int len = getUncheckedCount();
		// Only the low 8 bits are written, so more than 255 unchecked choices would not read back
		// correctly.
		out.writeByte( len );
		for ( int i=0; i<len; ++i ) out.writeUTF( getUnchecked( i ) );
		len = getAnswerCount(); // answers
		for ( int i=0; i<len; ++i ) getAnswer( i ).writeFields( out );
	}
}
