/*
 * An input stream that setBuffer points at a new array and rewinds, so one wrapping
 * DataInputStream can decode many records; the array is not copied.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class ReusableByteStream extends ByteArrayInputStream
{
    private static byte[] EMPTY=new byte[0];
    
    private ReusableByteStream(byte[] buf)
    {
        super(buf);
    }
    
    public ReusableByteStream()
    {
        this(EMPTY);
    }
    
    public final void setBuffer(byte[] buf)
    {
        this.buf=buf;
        pos=0;
        count=buf.length;
        mark=0;
    }
}
