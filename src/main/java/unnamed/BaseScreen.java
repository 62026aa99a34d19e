package unnamed;

import com.cellmate.CellmateMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordFilter;

/** easily-reusable base-class for anything screen-like. */
public abstract class BaseScreen implements RecordFilter
{
	public static final Command selectCommand = new Command( "Select", Command.ITEM, 0 );
	public static final Command backCommand = new Command( "Back", Command.BACK, 0 );
	public static final Command cancelCommand = new Command( "Cancel", Command.CANCEL, 0 );
	public static final Command exitCommand = new Command( "Exit", Command.EXIT, 1 );
	public static final Command okCommand = new Command( "OK", Command.OK, 0 );
	public static final Command previousPageCommand = new Command( "Previous Page...", Command.SCREEN, 6 );
	public static final Command nextPageCommand = new Command( "Next Page...", Command.SCREEN, 6 );
	public static final Command replyCommand = new Command( "Reply", Command.OK, 0 );
	public static final Command sendCommand = new Command( "Send", Command.OK, 1 );
	
	
	public final CellmateMidlet midlet;
	public final BaseScreen parent;
	
	/** id searched for by findRecordId; -1 while no search is running. */
	protected long recordId;
	
	public BaseScreen( CellmateMidlet midlet )
	{
		this.midlet = midlet;
		this.parent = null;
		this.recordId = -1;
	}
	
	public BaseScreen( BaseScreen parent )
	{
		this.midlet = parent.midlet;
		this.parent = parent;
		this.recordId = -1;
	}
	
	public abstract Displayable getDisplayable();
	
	/** hides the current screen and shows the 'parent' screen, if any, instead. */
	public final boolean goBack()
	{
		if ( this.parent != null )
		{
			this.parent.show();
			return true;
		}
		else
			return false;
	}
	
	/** shows this screen (everything else will be hidden) */
	public final void show()
	{
		this.midlet.setScreen( this );
	}
	
	/** brings the given item to the front, if any. */
	public final void showItem( Item item )
	{
		if ( item != null )
			this.midlet.setCurrentItem( item );
	}
	
	public final void exit()
	{
		midlet.shutdown();
		midlet.notifyDestroyed();
	}
	
	public static final boolean isBlank( String val )
	{
		return val == null || val.trim().length() == 0;
	}
	
	public static final boolean isPreviousPage( List list )
	{
		return "[Previous Page...]".equals( list.getString( list.getSelectedIndex() ) );
	}
	public static final boolean isNextPage( List list )
	{
		return "[Next Page...]".equals( list.getString( list.getSelectedIndex() ) );
	}
	
	public static int getSelectedRecordIndex( List list )
	{
		int idx = list.getSelectedIndex();
		// With a "[Previous Page...]" row at index 0, list index 1 maps to record index 0 on this
		// page.
		if ( "[Previous Page...]".equals( list.getString( 0 ) ) )
			--idx; // previous-page item exists, so this page doesn't start with the 'normal' first record
		return idx;
	}
	
	/**
	 * finds the RMS ID of the record whose leading 64-bit id
	 * equals the given recordId (CellmateGroup.groupId e.g.).
	 * @return RMS record-id of matched row/record, or -1 if NO match or a negative recordId (-2 if multiple found).
	 */
	public final int findRecordId( long recordId ) throws AppException
	{
		// negative ids never match
		if ( recordId < 0 )
			return -1;
		// The filter state lives in the field while findSingleId runs, so this search is not
		// reentrant on the same screen.
		this.recordId = recordId;
		int rid = RecordStores.findSingleId( this.midlet.groupStore, this );
		// Reset to -1 so later matches() calls outside a search compare against -1.
		this.recordId = -1;
		return rid;
	}
	/** helper method for {@link #findRecordId(long)} */
	public static void requireGroupId( int recordId ) throws AppException
	{
		// Rejects both -1 (no match) and -2 (several matches) from findRecordId.
		if ( recordId <= 0 )
			throw new AppException( "Requested Cellmate group not found." );
	}
	
	/** loads the specified record from the group datastore; null if the record id is not positive. */
	public final CellmateGroup loadGroup( int rid ) throws AppException, IOException
	{
		// getRecord returns null for any non-positive id, so a failed or ambiguous search yields a
		// null group instead of an exception.
		byte[] data = RecordStores.getRecord( midlet.groupStore, rid );
		if ( data == null )
			return null;
		DataInputStream dataInAdapter = new DataInputStream( new ByteArrayInputStream( data ) );
		CellmateGroup group = new CellmateGroup();
		group.readFrom( dataInAdapter );
		return group;
	}
	
	/**
	 * convenience method for doing:
	 * {@code {@link #loadGroup(int) loadGroup(}{@link #findRecordId(long) findRecordId(recordId)}{@code )}
	 * 
	 * ...but much clearer.
	 * @param groupId the id stored at the start of the record (CellmateGroup.groupId e.g.).
	 */
	public final CellmateGroup loadGroupById( long groupId ) throws AppException, IOException
	{
		return loadGroup( findRecordId( groupId ) );
	}
	
	public static void requireGroup( CellmateGroup group ) throws AppException
	{
		if ( group == null )
			throw new AppException( "Requested Cellmate group not found." );
	}
	
	/** reads a big-endian 64-bit integer from the specified part of the given byte data */
	public static long readLong( byte[] data, int index )
	{
		// The top byte is not masked since its sign is meant to carry into bit 63; e.g. 0xFF then
		// seven 0x00 bytes gives -72057594037927936.
		return (((long)data[index] << 56)
			+ ((long)(data[1+index] & 255) << 48)
			+ ((long)(data[2+index] & 255) << 40)
			+ ((long)(data[3+index] & 255) << 32)
			+ ((long)(data[4+index] & 255) << 24)
			+ ((data[5+index] & 255) << 16)
			+ ((data[6+index] & 255) << 8)
			+ ((data[7+index] & 255) << 0));
	}
	
	/** matches records whose leading 64-bit id equals the id being searched for. */
	public boolean matches( byte[] data )
	{
		// Records shorter than 8 bytes can never match, which avoids reading past the array.
		return data.length >= 8 && ( recordId == readLong( data, 0 ) );
	}
}
