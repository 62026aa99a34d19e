package unnamed;

import java.io.ByteArrayOutputStream;

/** Provides access to the internal byte buffer of a <code>ByteArrayOutputStream</code>. */
public final class ExposedByteStream extends ByteArrayOutputStream {

    public ExposedByteStream() {
        super(32);
    }
    
    public ExposedByteStream(int size) {
        super(size);
    }
    
    /**
     * The returned array may be longer than the data; only the first size() bytes are valid.
     */
    public final byte[] getBuffer() {
        return buf;
    }
}
