/*
 * Holds the record ids of one page and its navigation flags; setPageInfo sets the page and count,
 * and getRecord fetches a record's bytes from store, which must be set first. Indexes at or past
 * recordCount throw AppException.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordIndex
{
    public int page;
    public boolean hasNext;
    public boolean hasPrevious;
    public int recordCount;
    
    public final int[] recordIds;
    
    public RecordStore store;
    
    public RecordIndex(int capacity)
    {
        recordIds=new int[capacity];
    }
    
    public final int getCapacity()
    {
        return recordIds.length;
    }
    
    public final int getRecordId(int recordNo)throws AppException
    {
        if(recordNo>=recordCount)
            throw new AppException("Attempt to access record at invalid record index ",
                    Integer.toString(recordNo));
        return recordIds[recordNo];
    }
    
    public final void removeRecord(int recordNo)throws AppException
    {
        if(recordNo>=recordCount)
            throw new AppException("Attempt to access record at invalid record index ",
                    Integer.toString(recordNo));
        if(recordCount>0)
            recordCount--;
        // Shifts later ids down one, e.g. ids 4,7,9 with record 1 removed become 4,9 and the count
        // drops to 2.
        for(int i=recordNo;i<recordCount;i++)
            recordIds[i]=recordIds[i+1];
    }
    
    public final byte[] getRecord(int i)throws AppException
    {
        return RecordStores.getRecord(store,getRecordId(i));
    }
    
    public final void setPageInfo(int page,int recordCount,boolean hasNext,boolean hasPrevious)
    {
        this.page=page;
        this.recordCount=recordCount;
        this.hasNext=hasNext;
        this.hasPrevious=hasPrevious;
    }
}
