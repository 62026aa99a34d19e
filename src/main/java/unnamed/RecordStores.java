/*
 * Wraps RecordStore calls so that record-store failures come back as an AppException with a
 * user-facing message naming the store. The callers open and own the stores; these helpers only
 * add, read, replace, delete and enumerate records. fillPage and loadAll share the private
 * enumerate helper and destroy the enumeration they get, even on failure. findSingleId reports -1
 * or -2 in place of a record id, and getRecord turns those values into a null result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStores
{
	/**
	 * Labels the error messages. It falls back to an empty string when the store is closed, so
	 * building a message cannot itself throw.
	 */
	private static String storeName( RecordStore store )
	{
		try { return store.getName(); }
		catch ( RecordStoreNotOpenException ignore ) { return ""; }
	}
	
	/**
	 * @return the store's {@link RecordStore#getNextRecordID() nextRecordID}.
	 */
	public static int nextRecordId( RecordStore store ) throws AppException
	{
		// RecordStoreNotOpenException must be caught before its superclass RecordStoreException,
		// or the more general clause would make it unreachable and the code would not compile.
		try
		{
			return store.getNextRecordID();
		}
		catch ( RecordStoreNotOpenException ign )
		{
			throw new AppException( "Database error.", storeName( store ) + "Database is not open." );
		}
		catch ( RecordStoreException e )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
		catch ( SecurityException e )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
	}
	
	/** adds the first byteCount bytes of buffer as a new record and returns its record-id. */
	public static int addRecord( RecordStore store, byte[] buffer, int byteCount ) throws AppException
	{
		try
		{
			// Returns the id the store assigns. Only the first byteCount bytes are stored, so a
			// larger reusable buffer can be passed.
			return store.addRecord( buffer, 0, byteCount );
		}
		catch ( RecordStoreFullException ign )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database is full. Please free up some space by deleting unwanted records/messages and then try again." );
		}
		catch ( RecordStoreNotOpenException ign )
		{
			throw new AppException( "Database error.", storeName( store ) + "Database is not open." );
		}
		catch ( RecordStoreException ign )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
		catch ( SecurityException ign )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
	}
	
	/**
	 * Fills r.recordIds with the ids of one page of matching records, in comparator order, and
	 * records the page state in r. Page n starts after n times capacity records. For example, with
	 * capacity 5, page 2 skips ten records and then takes up to five.
	 */
	public static void fillPage( RecordStore store, RecordFilter filter, RecordComparator comparator, RecordIndex r, int currentPage )
	throws AppException
	{
		r.store = store;
		RecordEnumeration e = enumerate( store, filter, comparator );
		try
		{
			int startIndex = r.getCapacity() * currentPage;
			// skip previous-page items.
			// if anything was actually skipped-over, then there must be a previous page (obviously).
			int i;
			boolean hasPreviousPage;
			// The update clause sets hasPreviousPage only after a skip has run, so it stays false
			// on page 0. A page number past the end of the data skips every record, which leaves
			// zero ids but hasPreviousPage true.
			for ( i=0,hasPreviousPage=false; e.hasNextElement() && i<startIndex; ++i,hasPreviousPage=true )
			{
				e.nextRecordId();
			}
			int[] ids = r.recordIds;
			// At the end, i is the number of ids filled, which can be below capacity on the last
			// page; slots past i keep their old values.
			for ( i=0; e.hasNextElement() && i<r.getCapacity(); ++i )
			{
				ids[i] = e.nextRecordId();
			}
			// Calling hasNextElement after the fill tells whether a further page exists.
			r.setPageInfo( currentPage, i, e.hasNextElement(), hasPreviousPage );
		}
		catch (InvalidRecordIDException ign)
		{
			throw new AppException( "Database error.", "Invalid record ID specified. Requested record could not be located." + storeName( store ) );
		}
		catch ( SecurityException e1 )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
		finally
		{
			// Destroying the enumeration in finally releases it even when an exception leaves the
			// method.
			e.destroy();
		}
	}
	
	private static RecordEnumeration enumerate( RecordStore store, RecordFilter filter, RecordComparator comparator )
	throws AppException
	{
		try
		{
			// request an enumeration, using a record-filter:
			//  decides which records get searched and returned
			return store.enumerateRecords( filter, comparator, false /*not kept updated*/);
		}
		catch ( RecordStoreException e )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
		catch ( SecurityException e )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
	}
	
	/** loads the data of all matching records */
	public static Vector loadAll( RecordStore store, RecordFilter filter, RecordComparator comparator ) throws AppException
	{
		// The elements are the raw record byte arrays in comparator order; no matching records
		// gives an empty Vector.
		RecordEnumeration e = enumerate( store, filter, comparator );
		try
		{
			Vector groups = new Vector();
			while ( e.hasNextElement() )
				groups.addElement( e.nextRecord() );
			return groups;
		}
		catch ( RecordStoreException ign )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
		catch ( SecurityException e1 )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
		finally
		{
			e.destroy();
		}
	}
	
	/**
	 * locates the record matching specified filter.
	 * 
	 * @return record-id of the only record that matches the filter; -1 if none matches, -2 if several match.
	 */
	public static int findSingleId( RecordStore store, RecordFilter filter ) throws AppException
	{
		// request an enumeration, using a record-filter:
		//  decides which records get searched and returned
		try
		{
			// At most two matches are read, because a second match is enough to return -2 without
			// walking the rest.
			RecordEnumeration e = store.enumerateRecords( filter, null, false );
			// The inner finally destroys the enumeration before any of the outer catches turns the
			// exception into an AppException.
			try
			{
				int id = -1;
				if ( e.hasNextElement() )
				{
					id = e.nextRecordId();
					if ( e.hasNextElement() ) // more than one match
						id = -2;
				}
				return id;
			}
			finally
			{
				e.destroy();
			}
		}
		catch (InvalidRecordIDException ign)
		{
			throw new AppException( "Database error.", "Invalid record ID specified. Requested record could not be located." + storeName( store ) );
		}
		catch ( RecordStoreException e )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
		catch ( SecurityException e )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
	}
	
	/**
	 * Returns null for a non-positive id without touching the store, so a failed findSingleId
	 * result passes straight through to callers such as BaseScreen.loadGroup.
	 */
	public static byte[] getRecord( RecordStore store, int rid ) throws AppException
	{
		try
		{
			if ( rid <= 0 ) // no usable record-id (-1 none, -2 several)
				return null;
			return store.getRecord( rid );
		}
		catch ( RecordStoreException e )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
	}
	
	public static void setRecord( RecordStore store, int rid, byte[] buffer, int byteCount ) throws AppException
	{
		try
		{
			// Replaces the record's whole content with the first byteCount bytes of buffer.
			store.setRecord( rid, buffer, 0, byteCount );
		}
		catch ( RecordStoreNotOpenException ign )
		{
			// Unlike the other failures here, these two use the AppException constructor that
			// takes a single message.
			throw new AppException( storeName( store ) + "Database is not open." );
		}
		catch ( RecordStoreFullException ign )
		{
			throw new AppException( storeName( store ) + " Database is full. Please free up some space by deleting unwanted records/messages and then try again." );
		}
		catch ( InvalidRecordIDException ign )
		{
			throw new AppException( "Database error.", "Invalid record ID specified. Requested record could not be located." + storeName( store ) + ". ID:" + rid );
		}
		catch ( RecordStoreException e )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
		catch ( SecurityException e1 )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
	}
	
	public static void deleteRecord( RecordStore store, int rid ) throws AppException
	{
		try
		{
			// Deleting an id that does not exist fails with the invalid-id message, which includes
			// the id.
			store.deleteRecord( rid );
		}
		catch ( RecordStoreNotOpenException ign )
		{
			throw new AppException( "Database error.", storeName( store ) + "Database is not open." );
		}
		catch ( InvalidRecordIDException ign )
		{
			throw new AppException( "Database error.", "Invalid record ID specified. Requested record could not be located." + storeName( store ) + ". ID:" + rid );
		}
		catch ( RecordStoreException e )
		{
			throw new AppException( "Database error.", "Generic database error. " + storeName( store ) );
		}
		catch ( SecurityException e )
		{
			throw new AppException( "Database error.", storeName( store ) + " Database access permissions not granted." );
		}
	}
}
