package jp.selnolio.tools;

import java.nio.charset.Charset;

/**
 * A byte buffer that grows as bytes are added.
 */
public class ByteList
{
    private byte[] bytes;
    private int size;

    public ByteList(int capacity)
    {
        bytes = new byte[Math.max(capacity, 1)];
    }

    /**
     * Appends the first len bytes of buf.
     */
    public void add(byte[] buf, int len)
    {
        if (size + len > bytes.length) {
            byte[] grown = new byte[Math.max(bytes.length * 2, size + len)];
            System.arraycopy(bytes, 0, grown, 0, size);
            bytes = grown;
        }
        System.arraycopy(buf, 0, bytes, size, len);
        size += len;
    }

    public String toString(Charset cs)
    {
        return new String(bytes, 0, size, cs);
    }
}
