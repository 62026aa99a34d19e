/*
 * Shows the inbox record store as a paged, filterable, date-sorted list and opens the selected
 * record in a detail screen chosen by its type code. getDisplayable rebuilds the current page only
 * when needsReload is set, which the constructor and the add and delete listeners do. loadPage
 * lets RecordStores.fillPage pick and order ids into pageIndex, using this class as both filter
 * (matches) and comparator (compare), then writes one list line per record between optional
 * previous and next entries. One byte buffer, data stream and header object serve every decode, so
 * each decode overwrites the last.
 */
package unnamed;

import com.cellmate.CellmateMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public final class InboxScreen extends BaseScreen implements RecordFilter,RecordComparator,RecordListener,CommandListener
{
    public final Command openCommand=new Command("Open",Command.SCREEN,2);
    public final Command deleteCommand=new Command("Delete",Command.SCREEN,3);
    
    public final Command showUnreadCommand=new Command("Show Unread","Show Unread Messages",
            Command.SCREEN,5);
    public final Command showReadCommand=new Command("Show Read","Show Read Messages",
            Command.SCREEN,5);
    public final Command showAllCommand=new Command("Show All","Show All Messages",
            Command.SCREEN,5);
    public final Command sortCommand=new Command("Sort by Date",Command.SCREEN,5);
    
    /**
     * Ids of the records on the current page, at most 8, plus the page number and whether
     * neighbouring pages exist.
     */
    private final RecordIndex pageIndex;
    /**
     * Set when the store gains or loses a record; cleared only after fillPage succeeds, so a
     * failed load is tried again on the next getDisplayable.
     */
    private boolean needsReload;
    private final List list;
    
    private final RecordStore store;
    // record[0] is the read flag: 0 = unread, 1 = read; 2 shows both
    private byte filter;
    /**
     * Either 1 or -1; toggleSortOrder flips the sign and compare returns its ordering multiplied
     * by it.
     */
    private int sortOrder;
    
    /**
     * Repointed at each record's bytes so dataIn can decode it without new streams being created.
     */
    private final ReusableByteStream byteBuffer;
      
    private final DataInputStream dataIn;
    
    /**
     * Shared header; every decode, including those inside the thread and spread-word loaders,
     * overwrites its fields.
     */
    private final MessageRecord header;
    private final StringBuffer lineBuffer;
    
    /**
     * Shared by createThreadScreen and createSpreadWordScreen, which set its fields just before
     * each loadAll.
     */
    private final MessageRecordComparator comparator;
    
    private final DateFormatter formatter;
        
    public InboxScreen(CellmateMidlet midlet)
    {
        super(midlet);
        
        this.store=midlet.inboxStore; 
        // Start by showing read and unread records, newest first under compare.
        filter=2;
        sortOrder=1;
        
        pageIndex=new RecordIndex(8);
        needsReload=true;
    
        // Placeholder entries, all empty; they give the list an element 0 for the setFont call
        // below, and loadPage's deleteAll removes them.
        String[] listData=new String[pageIndex.getCapacity()+4];        
        for(int i=0;i<listData.length;i++)
            listData[i]="";
        list=new List("Cellmate Inbox",List.IMPLICIT,listData,null);
        list.setFont(0,Font.getDefaultFont());
        
        list.addCommand(backCommand);
        list.addCommand(exitCommand);
        
        // Selecting an entry fires openCommand, which also handles the previous and next page
        // entries.
        list.setSelectCommand(openCommand);        
        list.addCommand(deleteCommand);
        // showAllCommand is not added here because filter starts at 2; changeFilter keeps the
        // command for the current filter hidden.
        list.addCommand(showUnreadCommand);
        list.addCommand(showReadCommand);
        list.addCommand(sortCommand);
        
        list.setCommandListener(this);
                
        byteBuffer=new ReusableByteStream();
        
        dataIn=new DataInputStream(byteBuffer);
        
        header=new MessageRecord();
        lineBuffer=new StringBuffer(32);
        
        formatter=new DateFormatter();
        comparator=new MessageRecordComparator();
                
        // Adds and deletes in the store then flag a reload; changes do not, so markRead's write
        // leaves the list as it is.
        store.addRecordListener(this);
    }

    public final Displayable getDisplayable()
    {
        // Store events only set the flag; the list is rebuilt when the screen is next requested.
        if(needsReload)
            loadPage(pageIndex.page);
        return list;
    }
    
    private void loadPage(int pageNo)
    {
        try
        {
            // Fills pageIndex with the ids of page pageNo that pass matches, ordered by compare;
            // on AppException the old list stays and needsReload stays set.
            RecordStores.fillPage(store,this,this,pageIndex,pageNo);
            needsReload=false;
            
            list.deleteAll();
            // Page commands are removed first and re-added only when the matching navigation entry
            // is shown, so they do not outlive the page.
            list.removeCommand(previousPageCommand);
            list.removeCommand(nextPageCommand);            
            if(pageIndex.hasPrevious)
            {
                // The previous entry is appended first, at list index 0, so on such pages the
                // record lines start at index 1.
                int index=list.append("[Previous Page...]",null);
                list.setFont(index,Font.getFont(
                        Font.FACE_SYSTEM,Font.STYLE_ITALIC|Font.STYLE_UNDERLINED,Font.SIZE_MEDIUM));
                list.addCommand(previousPageCommand);
            }
            loadRecords(pageIndex);
            if(pageIndex.hasNext)
            {
                int index=list.append("[Next Page...]",null);
                list.setFont(index,Font.getFont(
                        Font.FACE_SYSTEM,Font.STYLE_ITALIC|Font.STYLE_UNDERLINED,Font.SIZE_MEDIUM));
                list.addCommand(nextPageCommand);            
            }                    
            // Selects the first entry, the previous-page entry when present, so open and delete
            // have a selection to act on.
            if(list.size()>0)
                list.setSelectedIndex(0,true);
        }
        catch(AppException ae)
        {
            midlet.showError(ae);
        }
    }   
    
    private void loadRecords(RecordIndex page)
    {
        // One decoder object per message kind, made on first need and reused for later records of
        // that kind; readFrom overwrites its fields.
        CellmateGroup group=null;
        GroupMessage message=null;
        SpreadWordMessage spreadWord=null;
        Poll poll=null;
        Checklist chklist=null;
        GroupRecord leaving=null;
        ReminderRecord reminder=new ReminderRecord();
        byte[] record;
        
        // Append one line per record of the page; unreadable records are deleted
        for(int i=0;i<page.recordCount;i++)
        {
            try
            {
                // A record that reads as null is skipped without a line.
                if((record=page.getRecord(i))==null)
                    continue;
                byteBuffer.setBuffer(record);
                // The header comes first in each record; the packet body is read from the same
                // stream right after it.
                header.read(dataIn);         
                
                Packet packet=null;
                
                // Types 1 and 2 share one CellmateGroup; a type not listed here leaves packet null
                // and adds no line.
                switch(header.type)
                {
                    case 1:
                    case 2:
                        
                        if(group==null)
                            group=new CellmateGroup(header.type);
                        packet=group;
                        break;
                        
                    case 17:
                        
                        if(message==null)
                            message=new GroupMessage();
                        packet=message;
                        break;

                    case 18:
                        
                        if(spreadWord==null)
                            spreadWord=new SpreadWordMessage();
                        packet=spreadWord;
                        break;

                    case 20:
                        
                        if(poll==null)
                            poll=new Poll();
                        packet=poll;
                        break;

                    case 22:
                        
                        if(chklist==null)
                            chklist=new Checklist();
                        packet=chklist;
                        break;

                    case 3:
                        
                        if(leaving==null)
                            leaving=new GroupRecord();
                        packet=leaving;
                        break;
                            
                    case 23:
                        
                        packet=reminder;
                        break;
                }
                if(packet!=null)
                {
                    packet.readFrom(dataIn);
                    lineBuffer.setLength(0);
                    
                    // Line text is the packet's summary, a space, then the header's timestamp
                    // formatted as date and time.
                    packet.appendTo(lineBuffer);
                    lineBuffer.append(' ');
                    
                    lineBuffer.append(
                            formatter.format(header.timestamp,DateFormatter.dateTimeFormat)
                            );
                    String line;
                    if((line=lineBuffer.toString())!=null)
                    {
                        int index=list.append(line,null);
                        // Records whose header is not marked opened are shown bold; markRead later
                        // sets the line to plain.
                        if(!header.opened)
                            list.setFont(index,Font.getFont(
                                    Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
                    }
                }
            }
            catch(IOException e)
            {
                // A record whose header or body fails to decode is deleted from the store; this
                // page's index and list are left as they are.
                removeBadRecord(page,i);
            }
            catch(AppException ae)
            {
                removeBadRecord(page,i);
            }
        }
    }
    
    /**
     * Deletion errors are swallowed, so a record that cannot be removed stays in the store.
     */
    private void removeBadRecord(RecordIndex index,int recordNo)
    {
        try
        {
            RecordStores.deleteRecord(store,index.getRecordId(recordNo));
        }
        catch(AppException ae)
        {
            // ignore
        }
    }    
    
    /**
     * Only events from this list are handled; each command maps to one action, and the three
     * filter commands share changeFilter.
     */
    public final void commandAction(Command command,Displayable d)
    {
        if(d==list)
        {
            if(command==openCommand)
            {
                openSelected();
            }
            else
            if(command==deleteCommand)
            {
                deleteSelected();
            }
            else
            if(command==previousPageCommand) 
            {
                showPreviousPage();
            }
            else
            if(command==nextPageCommand) 
            {
                showNextPage();
            }
            else
            if(command==showUnreadCommand)             
            {
                changeFilter(command);
            }
            else
            if(command==showReadCommand)             
            {
                changeFilter(command);
            }
            else
            if(command==showAllCommand) 
            {
                changeFilter(command);
            }
            else
            if(command==sortCommand)
            {
                toggleSortOrder();
            }
            if(command==backCommand)
            {
                // Back builds a new MainMenu each time and shows it.
                MainMenu mainMenu=new MainMenu(midlet);
                mainMenu.show();
            }
            else
            if(command==exitCommand)
            {
                exit();
            }
        }
    }

    private void showPreviousPage()
    {
        // Asks for the page before the current one; fillPage decides what that page holds.
        loadPage(pageIndex.page-1);                
    }
    
    private void showNextPage()
    {
        loadPage(pageIndex.page+1);        
    }
    
    private void openSelected()
    {
        // The navigation entries are list items too, so opening one turns the page instead of
        // opening a record.
        if(isPreviousPage(list))
        {
            showPreviousPage();
            return;
        }
        if(isNextPage(list))
        {
            showNextPage();
            return;
        }
        BaseScreen screen;
        try
        {
            int index=getSelectedRecordIndex(list);
            // A negative index means no record line is selected, and nothing opens.
            if(index<0)
                return;
            int recordId=pageIndex.getRecordId(index);
            // Get the record data for the specific ID
            byte[] record;
            // A record that reads as null is deleted and nothing opens.
            if((record=pageIndex.getRecord(index))==null)
            {
                removeBadRecord(pageIndex,index);
                return;
            }
            byteBuffer.setBuffer(record);
            header.read(dataIn);
            
            // Saved now because createThreadScreen and createSpreadWordScreen reread other records
            // into this same header, which would overwrite the flag.
            boolean opened=header.opened;            
            screen=null;
            
            // Dispatch on the header's type code; each create method reads the body from dataIn,
            // which sits just past the header.
            switch(header.type)
            {
                case 1:
                    screen=createAnnouncementScreen(dataIn,recordId);
                    break;
                    
                case 2:
                    screen=createNewMembersScreen(dataIn,recordId);
                    break;
                    
                case 3:
                    screen=createLeavingScreen(dataIn,recordId);
                    break;
                    
                case 18:
                    screen=createSpreadWordScreen(header,dataIn);
                    break;
                    
                case 22:
                    screen=createChecklistScreen(dataIn);
                    break;
                    
                case 23:
                    screen=createReminderScreen(header,dataIn,recordId);
                    break;         
                    
                case 20:
                    screen=createPollScreen(header,dataIn);
                    break;                    
                    
                case 17:
                    screen=createThreadScreen(header,dataIn);
                    break;
            }
            // Writes the read flag only when the header says the message was not opened; the screen
            // is shown afterward either way.
            if(!opened)
                markRead(recordId,record);
            screen.show();
        }
        catch(AppException ae)
        {
            midlet.showError(ae);
        }
        catch(IOException ie)
        {
            midlet.showError("Input/Output Operation Error.",ie);
        }
    }
    
    private void markRead(int recordId,byte[] record)
    {
        try
        {
            // Byte 0 is the read flag, so setting it to 1 makes matches treat the record as read;
            // the whole array is written back under the same id.
            record[0]=1;
            RecordStores.setRecord(midlet.inboxStore,recordId,record,record.length);
            // The selected entry is still this record's line, so its font goes from bold to plain;
            // a failed write is ignored and leaves the stored record unread.
            list.setFont(list.getSelectedIndex(),Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
        }
        catch(AppException ae)
        {
        }
    }
    
    private BaseScreen createAnnouncementScreen(DataInputStream din,int recordId)
                                throws AppException,IOException
    {
        CellmateGroup post=new CellmateGroup();
        post.readFrom(din);
        return new GroupForm(this,post,recordId);
    }    
    
    private BaseScreen createThreadScreen(MessageRecord header,DataInputStream din)
                                throws AppException,IOException
    {
        GroupMessage msg=new GroupMessage();
        msg.readFrom(din);
        
        // Describes the opened message to the shared comparator, which loadAll uses both to pick
        // and to order records; the header's timestamp goes in as maxTimestamp.
        comparator.groupId=msg.timestamp;
        comparator.kind=msg.type;
        comparator.senderId=msg.senderId;
        comparator.messageId=msg.messageId;
        comparator.maxTimestamp=header.timestamp;
        
        Vector recs=RecordStores.loadAll(store,comparator,comparator);
        
        StringPairList pairs=new StringPairList(recs.size());
        
        byte[] record;
        for(int i=0;i<recs.size();i++)
        {
            record=(byte[])recs.elementAt(i);
            byteBuffer.setBuffer(record);
            header.read(dataIn);
            
            GroupMessage message=new GroupMessage();
            message.readFrom(dataIn);
            // Each record gives one sender/text pair, plus a second pair when it carries a
            // non-blank reply.
            pairs.addPair(message.senderName,message.text);
            if(!isBlank(message.replyText))
                pairs.addPair(message.replySenderName,message.replyText);
        }
        return new MessageForm(this,msg,pairs,header);
    }
    
    private BaseScreen createNewMembersScreen(DataInputStream din,int recordId)
                                    throws AppException,IOException
    {
        CellmateGroup post=new CellmateGroup(2);
        post.readFrom(din);
        return new GroupForm(this,post,recordId);
    }
    
    private BaseScreen createSpreadWordScreen(MessageRecord header,DataInputStream din)
                                    throws AppException,IOException
    {
        SpreadWordMessage msg=new SpreadWordMessage();
        msg.readFrom(din);
        
        // Same comparator setup as for a thread, here taken from the spread-word message.
        comparator.groupId=msg.timestamp;
        comparator.kind=msg.type;
        comparator.senderId=msg.senderId;
        comparator.messageId=msg.messageId;
        comparator.maxTimestamp=header.timestamp;
        
        Vector recs=RecordStores.loadAll(store,comparator,comparator);
        
        // One decoded message per loaded record, in the order loadAll returns them.
        SpreadWordMessage[] messages=new SpreadWordMessage[recs.size()];
        
        byte[] record;
        for(int i=0;i<recs.size();i++)
        {
            record=(byte[])recs.elementAt(i);
            byteBuffer.setBuffer(record);
            header.read(dataIn);
            SpreadWordMessage message=new SpreadWordMessage();
            message.readFrom(dataIn);
            messages[i]=message;
        }
        return new ForwardForm(this,msg,messages);        
    }
    
    private BaseScreen createLeavingScreen(DataInputStream din,int recordId)
                                    throws AppException,IOException
    {
        GroupRecord groupRecord=new GroupRecord();
        groupRecord.readFrom(din);
        return new LeaveGroupForm(this,groupRecord,recordId);
    }
    
    private BaseScreen createPollScreen(MessageRecord header,DataInputStream din)
                                    throws AppException,IOException
    {
        Poll poll=new Poll();
        poll.readFrom(din);
        return new PollForm(this,poll,header);
    }
    
    private BaseScreen createChecklistScreen(DataInputStream din)
                                    throws AppException,IOException
    {
        Checklist checklist=new Checklist();
        checklist.readFrom(din);
        return new ChecklistScreen(this,checklist);
    }
    
    private BaseScreen createReminderScreen(MessageRecord header,
            DataInputStream din,int recordId)
                                    throws IOException
    {
        ReminderRecord reminder=new ReminderRecord();
        reminder.readFrom(din);
        return new ReminderInvitationForm(this,header,reminder,recordId);
    }

    private void deleteSelected()
    {
        int index;
        // Navigation entries cannot be deleted; only a selected record line is.
        if(!isPreviousPage(list) && !isNextPage(list))
        {
            if((index=getSelectedRecordIndex(list))>=0)
            {
                try
                {                    
                    int id=pageIndex.getRecordId(index);
                    // The store goes first, so if it throws, pageIndex and the list stay as they
                    // were; then removeRecord shifts later ids down to stay aligned with the list
                    // lines.
                    RecordStores.deleteRecord(store,id);
                    pageIndex.removeRecord(index);
                    list.delete(list.getSelectedIndex());
                }
                catch(AppException ae)
                {
                    midlet.showError(ae);
                }
            }
        }
    }
    
    private void changeFilter(Command command)
    {
        // Each branch hides the command for the filter just chosen and shows the other two; adding
        // a command already on the list has no effect in lcdui. Example: from filter 2, Show Read
        // sets 1, hides Show Read and adds Show All back.
        if(command==showReadCommand)
        {
            filter=1;
            list.removeCommand(showReadCommand);
            list.addCommand(showUnreadCommand);
            list.addCommand(showAllCommand);            
        }
        else if(command==showUnreadCommand)
        {
            filter=0;
            list.removeCommand(showUnreadCommand);
            list.addCommand(showReadCommand);
            list.addCommand(showAllCommand);                        
        }
        else if(command==showAllCommand)
        {
            filter=2;
            list.removeCommand(showAllCommand);
            list.addCommand(showUnreadCommand);
            list.addCommand(showReadCommand);                        
        }
        // Reloads the same page number under the new filter.
        loadPage(pageIndex.page);
    }
    
    private void toggleSortOrder()
    {
        // Example: 1 becomes -1, so compare now puts older timestamps first; the same page number
        // is then reloaded.
        sortOrder*=-1;
        loadPage(pageIndex.page);
    }    
        
    /**
     * Only marks the page stale; the shown list changes when getDisplayable next runs.
     */
    public final synchronized void recordAdded(RecordStore store,int id)
    {
        if(store==this.store)
        {
            needsReload=true;
        }
    }
    
    public final void recordChanged(RecordStore store,int id)
    {        
    }
    
    public final void recordDeleted(RecordStore store,int id)
    {
        if(store==this.store)
        {
            needsReload=true;            
        }        
    }
    
    public final boolean matches(byte[] record)
    {
        // While findRecordId searches the group store, the group id filter applies instead.
        if(recordId!=-1)
            return super.matches(record);
        // Empty records never match. Filter 2 accepts all others; otherwise byte 0 must equal the
        // filter, e.g. filter 0 keeps records whose first byte is 0.
        if(record==null || record.length<=0)
            return false;        
        if(filter==2)
            return true;
        if(filter==record[0])
            return true;
        return false;
    }

    public final int compare(byte[] a1,byte[] a2)
    {
        // Both records need at least 9 bytes, the flag byte plus an 8-byte timestamp read from
        // offset 1; shorter records, and equal stamps, compare as 0.
        if(a1.length>8 && a2.length>8)
        {
            long stamp1=readLong(a1,1);
            long stamp2=readLong(a2,1);

            // With sortOrder 1 a larger stamp returns -1, RecordComparator.PRECEDES, so newer
            // records come first; sortOrder -1 reverses this.
            if(stamp1>stamp2)
            {
                return -sortOrder;
            }
            else if(stamp1<stamp2)
            {
                return sortOrder;
            } 
        }
        return 0;
    }       
}
