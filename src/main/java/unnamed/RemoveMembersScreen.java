/*
 * Shows the group's members as a multi-select list, one "name (value)" row per member, and on
 * Remove sends the selected members as a removal record, then updates the locally stored group.
 * Row i stands for group member i, because rows are appended in member order and removeSelected
 * reads group.getMember(i) for each selected row. The group therefore must not change while this
 * screen is up.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** @see CellmateGroup#removeMembers(GroupRecord) */
public final class RemoveMembersScreen extends BaseScreen implements CommandListener
{
	private final CellmateGroup group;
	private final List memberList;
	public final Command removeCommand = new Command( "Remove", Command.OK, 0 );
	
	public RemoveMembersScreen( BaseScreen parent, CellmateGroup group )
	{
		super( parent );
		this.group = group;
		memberList = new List( "Remove Members From " + group.groupName, Choice.MULTIPLE );
		// 36 is only the starting capacity; the buffer grows as needed and is cleared before each
		// row.
		StringBuffer buf = new StringBuffer( 36 );
		for ( int i=0;i<this.group.memberCount();++i )
		{
			buf.setLength( 0 );
			KeyValue pair = this.group.getMember( i );
			buf.append( pair.name ).append( " (" );
			buf.append( pair.value ).append( ")" );
			memberList.append( buf.toString(), null );
		}
		memberList.addCommand( removeCommand );
		memberList.addCommand( cancelCommand );
		memberList.setCommandListener( this );
	}
	
	public final Displayable getDisplayable()
	{
		return memberList;
	}
	
	public final void commandAction( Command c, Displayable d )
	{
		if ( d == memberList )
		{
			if ( c == cancelCommand )
			{
				goBack();
			}
			else if ( c == removeCommand && hasSelection() )
			{
				removeSelected();
				// goBack runs even when removeSelected has reported an error.
				goBack();
			}
		}
	}
	
	private boolean hasSelection()
	{
		int n = memberList.size();
		for ( int i=0;i<n;++i )
		{
			if ( memberList.isSelected( i ) )
				return true;
		}
		super.midlet.showAlert( "Validation Failed!", "At least one member must be selected to complete this task.", AlertType.ERROR );
		return false;
	}
	
	private void removeSelected()
	{
		try
		{
			GroupRecord members = new GroupRecord();
			members.timestamp = group.timestamp;
			members.groupName = group.groupName;
			int n = memberList.size();
			for ( int i=0;i<n;++i )
			{
				if ( memberList.isSelected( i ) )
					members.addMember( group.getMember( i ).value );
			}
			// The removal is sent before the local record is touched, so it goes out even when no
			// stored group is found below.
			midlet.sendGroupRecord( members, group );
			
			int rid = findRecordId( group.timestamp );
			if ( rid <= 0 ) // no group record, nothing to update
				return;
			group.removeMembers( members );
			// The stored group is deleted when no members are left or when this device's own
			// number was among those removed; otherwise the record is rewritten.
			if ( group.memberCount() == 0 || members.hasMember( super.midlet.cellNumber ) )
			{
				RecordStores.deleteRecord( midlet.groupStore, rid );
			}
			else // update group record
			{
				ExposedByteStream byteStream = new ExposedByteStream( 383 );
				DataOutputStream out = new DataOutputStream( byteStream );
				group.writeTo( out );
				// Only size() bytes of the exposed buffer are written, because the buffer can be
				// larger than the data.
				RecordStores.setRecord( midlet.groupStore, rid, byteStream.getBuffer(), byteStream.size() );
			}
		}
		catch ( AppException e )
		{
			super.midlet.showError( e );
		}
		catch ( IOException e )
		{
			super.midlet.showError( "Input/Output Operation Error.", e );
		}
	}
}
