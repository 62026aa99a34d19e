/*
 * Base for the message kinds: a fixed type code, a timestamp, and abstract methods for a one-line
 * summary and for stream reading and writing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Packet
{
    public final int type;
    
    public final boolean hasTimestamp;
    public long timestamp; 
    
    public Packet(int type,boolean hasTimestamp)
    {
        this.type=type;
        this.hasTimestamp=hasTimestamp;
    }
    
    public void reset()
    {  
        timestamp=0;
    }
    
    public static void appendTruncated(String text,int maxLen,StringBuffer sBuf)
    {
        // Null text or a budget of zero or less appends nothing; longer text is cut and gets
        // "...", e.g. "abcdefgh" with 5 gives "abcde...", three chars past the budget.
        if(text==null || maxLen<=0)
            return;
        if(text.length()>maxLen)
        {
            sBuf.append(text.substring(0,maxLen));
            sBuf.append("...");
        }
        else
        {
            sBuf.append(text);        
        }        
    }
    
    public abstract void appendTo(StringBuffer sBuf);
    public abstract void writeTo(DataOutputStream dout)throws IOException;
    public abstract void readFrom(DataInputStream din)throws IOException;
}
