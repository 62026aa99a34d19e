package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final  class GroupMessage extends Packet
{
    public int flags;
    public int messageId;
    
    public String text;
    public String sender;
    
    public String replyText;
    public String previousText;
    
    public GroupMessage()
    {
        // Type 17 is the same code the inbox switch maps to this class, so the two must change
        // together.
        super(17,true);
    }
    
    private void setReplyText(String text)
    {
        if(text!=null && text.length()>32)
            replyText=text.substring(0,32);
        else
            replyText=text;        
    }
    
    /**
     * Before storing new content, the current sender becomes the reply text (cut to 32 chars) and
     * the current text becomes previousText, so a second call keeps one level of history.
     */
    public final void setContent(String text,String sender)
    {
        setReplyText(this.sender);
        previousText=this.text;        
        this.text=text;
        this.sender=sender;
    }
    
    public final void reset()
    {
        super.reset();
        
        sender=null;
        text=null;
        replyText=null;
        previousText=null;
        
        // -1 marks "not read yet"; writeTo would emit it as byte 0xFF for flags.
        messageId=flags=-1;        
    }   
    
    public final void appendTo(StringBuffer sBuf)
    {
        sBuf.append("Message").append(':').append(' ');
        sBuf.append(text).append(' ');
        if(replyText!=null)
        {
            sBuf.append("RE:").append(' ');
            // The budget is 25 minus what is already in the buffer, so a long text leaves no room
            // and the reply part is dropped, e.g. 30 chars used gives -5 and nothing is appended.
            appendTruncated(replyText,25-sBuf.length(),sBuf);            
        }
        else
        if(sender!=null)
            appendTruncated(sender,25-sBuf.length(),sBuf);            
    }
    
    public final void readFrom(DataInputStream din)throws IOException
    {
        reset();        
        timestamp=din.readLong();        
        flags=din.readUnsignedByte();        
        messageId=din.readInt();
        
        text=din.readUTF();
        sender=din.readUTF();
        // The trailing pair is optional: it is present only when writeTo had a non-null replyText,
        // and it is detected here by bytes remaining in the stream.
        if(din.available()>0)
        {
            previousText=din.readUTF();
            replyText=din.readUTF();
        }
    }

    public final void writeTo(DataOutputStream dout)throws IOException
    {        
        dout.writeLong(timestamp);
        dout.writeByte(flags);
        dout.writeInt(messageId);
        
        dout.writeUTF(text);
        dout.writeUTF(sender);
        // previousText must be non-null whenever replyText is, because writeUTF needs a string;
        // readFrom relies on both or neither following.
        if(replyText!=null)
        {
            dout.writeUTF(previousText);
            dout.writeUTF(replyText);
        }
    }
}
