/*
 * A typed name/value pair that readFrom and writeTo handle in the same order: one unsigned type
 * byte, then name and value as UTF strings; both constructors set type to -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class KeyValue
{
    public int type;
    public String name;
    public String value;
    
    public KeyValue(String name,String value)
    {
        this.name=name;
        this.value=value;
        this.type=-1;
    }
        
    public KeyValue()
    {
        type=-1;
        name=value=null;
    }

    public final void readFrom(DataInputStream din)throws IOException
    {
        type=din.readUnsignedByte();
        name=din.readUTF();
        value=din.readUTF();
    }

    public final void writeTo(DataOutputStream dout)throws IOException
    {
        // writeByte keeps the low 8 bits, so a type of -1 is written as 0xFF and read back as 255.
        dout.writeByte(type);
        dout.writeUTF(name);
        dout.writeUTF(value);
    }    
}
