/*
 * Holds one typed value of an element attribute: an int, a long, raw bytes or a string. Each
 * setter clears the other kinds, so at most one has-flag is set. Setters check their input before
 * clearing, so a failing call keeps the previous value. The read methods convert between kinds
 * where they can and otherwise throw ProtocolException. accept reports a kind code and the payload
 * byte count to a ValueVisitor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of an element: one int, long, binary or string value.
 */
public final class Attribute extends BaseValue implements Node {
    /**
     * When all four flags are false, every read method throws ProtocolException and accept adds
     * nothing.
     */
    public boolean hasInt;
    public boolean hasLong;
    public boolean hasBinary;
    public boolean hasString;

    /** The byte length of what readBytes() returns */
    public int valueLength;

    /**
     * clear does not reset intValue or longValue; only the flags decide which field is valid.
     */
    private int intValue;
    private long longValue;
    private byte[] data;
    private String text;

    public Attribute(XmlDocument doc, short type) {
        super(doc, type);
    }

    private void clear() {
        hasInt = false;
        hasLong = false;
        hasBinary = false;
        hasString = false;
        data = null;
        text = null;
        valueLength = 0;
    }

    public final void setValue(int val) throws ProtocolException {
        clear();
        intValue = val;
        hasInt = true;
    }

    public final void setLong(long val) throws ProtocolException {
        clear();
        longValue = val;
        hasLong = true;
    }

    public final void setData(byte[] value) throws ProtocolException {
        if (value == null) {
            throw new ProtocolException("No data");
        }
        clear();
        // Keeps the caller's array itself, so later changes to that array show through readBytes.
        data = value;
        valueLength = value.length;
        hasBinary = true;
    }

    /**
     * Keeps the string and its writeUTF image, the form it travels in.
     */
    public final void setString(String value) throws ProtocolException {
        if (value == null) {
            throw new ProtocolException("No string");
        }
        // The writeUTF image is a 2 byte length followed by modified UTF-8. "ab" gives 4 bytes, so
        // valueLength is 4. An encoding longer than 65535 bytes fails here, before clear runs.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bos).writeUTF(value);
        } catch (IOException e) {
            throw new ProtocolException(e.getMessage());
        }
        clear();
        text = value;
        data = bos.toByteArray();
        valueLength = data.length;
        hasString = true;
    }

    public final String readString() throws ProtocolException {
        if (hasString) return text;
        if (hasInt) return String.valueOf(intValue);
        if (hasLong) return String.valueOf(longValue);
        // Raw bytes are decoded with the platform default encoding.
        if (hasBinary) return new String(data);
        throw new ProtocolException();
    }

    public final byte[] readBytes() throws ProtocolException {
        // For a string, this returns the writeUTF image, length prefix included.
        if (hasBinary || hasString) return data;
        throw new ProtocolException();
    }

    public final int readInt() throws ProtocolException {
        if (hasInt) return intValue;
        // A long is narrowed to its low 32 bits; for example, 4294967297L reads as 1.
        if (hasLong) return (int) longValue;
        if (hasString) {
            try {
                // A string such as "12a" becomes a ProtocolException; raw bytes are never parsed.
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new ProtocolException(e.getMessage());
            }
        }
        throw new ProtocolException();
    }

    public final long readLong() throws ProtocolException {
        if (hasLong) return longValue;
        if (hasInt) return intValue;
        if (hasString) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                throw new ProtocolException(e.getMessage());
            }
        }
        throw new ProtocolException();
    }

    public final void accept(ValueVisitor visitor) {
        if (hasInt) {
            // Besides the header, each branch adds its payload size to the visitor: 4, 8, or
            // valueLength bytes.
            visitor.writeHeader((byte) 89, 2);
            visitor.size += 4;
        } else if (hasLong) {
            visitor.writeHeader((byte) 91, 2);
            visitor.size += 8;
        } else if (hasBinary) {
            visitor.writeHeader((byte) 88, 2);
            visitor.size += valueLength;
        } else if (hasString) {
            visitor.writeHeader((byte) 87, 2);
            visitor.size += valueLength;
        }
    }

    public final String toString() {
        String value;
        if (hasString) value = text;
        else if (hasInt) value = String.valueOf(intValue);
        else if (hasLong) value = String.valueOf(longValue);
        else if (hasBinary) value = "[" + valueLength + " bytes]";
        else value = "";
        // For example, typeId 77 holding the string bob prints as 77="bob".
        return typeId + "=\"" + value + "\"";
    }
}
