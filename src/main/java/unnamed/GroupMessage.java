package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final  class GroupMessage extends Packet
{
    /**
     * senderId is written as one byte and read back unsigned, so only 0 to 255 survives the round
     * trip; writeByte keeps the low 8 bits, so 300 reads back as 44.
     */
    public int senderId;
    public int messageId;
    
    public String senderName;
    public String text;
    
    public String replyText;
    public String replySenderName;
    
    public GroupMessage()
    {
        // Type 17 is the same code the inbox switch maps to this class, so the two must change
        // together.
        super(17,true);
    }
    
    private void setReplyText(String text)
    {
        // null passes through as null, and a text of exactly 32 chars is kept whole.
        if(text!=null && text.length()>32)
            replyText=text.substring(0,32);
        else
            replyText=text;        
    }
    
    /**
     * Before storing new content, the current text becomes the reply text (cut to 32 chars) and
     * the current senderName becomes replySenderName, so a second call keeps one level of history.
     */
    public final void setContent(String senderName,String text)
    {
        // The reply fields must be taken before the two assignments below overwrite the current
        // values.
        setReplyText(this.text);
        replySenderName=this.senderName;        
        this.senderName=senderName;
        this.text=text;
    }
    
    public final void reset()
    {
        super.reset();
        
        text=null;
        senderName=null;
        replyText=null;
        replySenderName=null;
        
        // -1 marks "not set yet"; writeTo would emit it as byte 0xFF for senderId.
        messageId=senderId=-1;        
    }   
    
    public final void appendTo(StringBuffer sBuf)
    {
        sBuf.append("Message").append(':').append(' ');
        sBuf.append(senderName).append(' ');
        // A reply preview takes the place of the text; the text is shown only when there is no
        // reply.
        if(replyText!=null)
        {
            sBuf.append("RE:").append(' ');
            // The budget is 25 minus what is already in the buffer, so a long senderName leaves no room
            // and the reply part is dropped, e.g. 30 chars used gives -5 and nothing is appended.
            appendTruncated(replyText,25-sBuf.length(),sBuf);            
        }
        else
        if(text!=null)
            appendTruncated(text,25-sBuf.length(),sBuf);            
    }
    
    public final void readFrom(DataInputStream din)throws IOException
    {
        // reset comes first so the reply fields stay null when the optional pair is absent.
        reset();        
        timestamp=din.readLong();        
        senderId=din.readUnsignedByte();        
        messageId=din.readInt();
        
        senderName=din.readUTF();
        text=din.readUTF();
        // The trailing pair is optional: it is present only when writeTo had a non-null replyText,
        // and it is detected here by bytes remaining in the stream.
        if(din.available()>0)
        {
            replySenderName=din.readUTF();
            replyText=din.readUTF();
        }
    }

    public final void writeTo(DataOutputStream dout)throws IOException
    {        
        dout.writeLong(timestamp);
        dout.writeByte(senderId);
        dout.writeInt(messageId);
        
        dout.writeUTF(senderName);
        dout.writeUTF(text);
        // replySenderName must be non-null whenever replyText is, because writeUTF needs a string;
        // readFrom relies on both or neither following.
        if(replyText!=null)
        {
            dout.writeUTF(replySenderName);
            dout.writeUTF(replyText);
        }
    }
}
