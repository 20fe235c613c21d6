package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Parse the document into XmlElements.
 */
public final class DocumentCodec {
    /**
     * Byte widths of header fields, used to count how much of an element's declared size has been
     * read.
     */
    public static int intSize = 4;
    public static int byteSize = 1;
    public static int shortSize = 2;

    /**
     * Parse the contents of a stream into an XML document.
     * @param inputStream
     * @return an XmlDocument containing the parsed document
     * @throws IOException if a problem occurred when reading from the stream
     * @throws ProtocolException if the document could not be parsed
     */
    public final XmlDocument read(InputStream inputStream)
        throws IOException, ProtocolException {

        XmlDocument document = new XmlDocument();

        // read it from stream
        DataInputStream input = new DataInputStream(inputStream);

        // which protocol version?
        byte protoVersion = input.readByte();

        // After the version byte, the root header mirrors what writeElement writes. The byte
        // skipped here is the 90 marker, followed by the type and the content size.
        if (2 == protoVersion) {
            // dummy byte, start
            input.readByte();

            // read the root element type and size
            short typeId = input.readShort();
            // The size covers only the element's content, not its own header.
            int size = input.readInt();

            Element element = document.createElement(typeId);
            document.setRoot(element);

            // read the rest
            readElements(input, document, element, size);
        } else {
            throw new ProtocolException("Wrong protocol version, current version is '2'. Got version '"
                + protoVersion + "'.");
        }
        return document;
    }

    /**
     * Read the elements from the input stream.
     * @param input
     * @param document
     * @param parent
     * @param size
     * @throws IOException
     * @throws ProtocolException
     */
    private void readElements(DataInputStream input, XmlDocument document, Element parent, int size)
        throws IOException, ProtocolException {

        byte dataType;
        short typeId;

        try {
            // size read so far
            int readSize = 0;

            // loop as long all data is read
            while (readSize < size) {
                // read header
                dataType = input.readByte();
                // Every entry starts with a 3-byte header: 1 byte data type and 2 bytes type id.
                // Example: an int attribute uses 3 + 4 = 7 bytes of the parent's size.
                readSize += byteSize;
                typeId = input.readShort();
                readSize += shortSize;

                // The size is checked only between entries, so the last entry is always read in
                // full.
                switch (dataType) {
                    case 89: {
                        int value = input.readInt();
                        readSize += 4;
                        parent.setAttribute(typeId, value);
                        break;
                    }
                    case 91: {
                        long value = input.readLong();
                        readSize += 8;
                        parent.setAttribute(typeId, value);
                        break;
                    }
                    case 88: {
                        int length = input.readInt();
                        readSize += intSize;
                        byte[] value = readBytes(input, length);
                        readSize += length;
                        parent.setAttribute(typeId, value);
                        break;
                    }
                    case 90: {
                        // create the element
                        Element element = document.createElement(typeId);
                        parent.setChild(element);

                        // read length
                        int length = input.readInt();
                        // The child's own header was already counted above; its content adds
                        // length.
                        readSize += intSize;

                        // read child values
                        this.readElements(input, document, element, length);
                        readSize += length;
                        break;
                    }
                    case 87: {
                        int length = input.readInt();
                        readSize += intSize;
                        byte[] value = readBytes(input, length);
                        readSize += length;
                        // The block must hold writeUTF form: a 2-byte length, then modified UTF-8.
                        // The outer length includes those 2 bytes.
                        ByteArrayInputStream bis = new ByteArrayInputStream(value);
                        DataInputStream strin = new DataInputStream(bis);
                        String strValue = strin.readUTF();
                        parent.setAttribute(typeId, strValue);
                        break;
                    }
                    default:
                        throw new ProtocolException("Not a valid data type: " + dataType);
                }
            }
        } catch (Exception e) {
            // The same exception is rethrown after printing, so each nested level prints it once.
            System.out.println("******** DOCPARSERIMPL: " + e.getMessage());
            throw e;
        }
        return;
    }

    /**
     * Read the given number of bytes, growing the buffer as data arrives.
     * @param input
     * @param length
     * @return the bytes read
     * @throws IOException
     * @throws ProtocolException
     */
    private static byte[] readBytes(DataInputStream input, int length)
        throws IOException, ProtocolException {
        // Bytes are read in 4096-byte chunks, so memory grows only with data actually received.
        // Example: length 10000 is read as 4096, 4096 and 1808 when each read fills its chunk. A
        // stream that ends early throws EOFException.
        if (length < 0) {
            throw new ProtocolException("Not a valid length: " + length);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    /**
     * Write the XML document to the output stream.
     * @param document
     * @param out
     * @throws IOException
     * @throws ProtocolException
     */
    public final void write(XmlDocument document, OutputStream out)
        throws IOException, ProtocolException {
        DataOutputStream dataOut = new DataOutputStream(out);

        // version
        dataOut.writeByte(2);

        Element root = document.getRoot();
        // The version byte has already been written when a missing root throws.
        if (root != null) {
            this.writeElement(dataOut, root);
        } else {
            throw new ProtocolException("Document has no root element");
        }
        return;
    }

    /**
     * Write the element to the stream.
     * @param out
     * @param element
     * @throws IOException
     * @throws ProtocolException
     */
    private void writeElement(DataOutputStream out, Element element)
        throws IOException, ProtocolException {
        ValueList list;
        Attribute attribute;

        // write this element header
        out.writeByte(90);
        // serializedSize must equal the bytes written below for attributes and children, or
        // reading misaligns.
        out.writeShort(element.getType());
        // the number of bytes that will be written
        out.writeInt(element.serializedSize());

        // check if there are any attributes
        if (element.hasAttributes()) {
            // loop through each element
            list = element.getAttributes();
            for (int i = 0, size = list.size(); i < size; i++) {
                attribute = (Attribute) list.get(i);

                // The first matching flag decides. An attribute with none of them writes nothing,
                // so serializedSize must not count it.
                if (attribute.hasInt) {
                    // short value with header
                    out.writeByte(89);
                    out.writeShort(attribute.typeId);
                    out.writeInt(attribute.readInt());
                } else if (attribute.hasLong) {
                    out.writeByte(91);
                    out.writeShort(attribute.typeId);
                    out.writeLong(attribute.readLong());
                } else if (attribute.hasBinary) {
                    out.writeByte(88);
                    // short value with header
                    out.writeShort(attribute.typeId);
                    // valueLength must equal the length of readBytes, because the reader takes
                    // exactly that many bytes.
                    out.writeInt(attribute.valueLength);
                    // the data directly
                    out.write(attribute.readBytes());
                } else if (attribute.hasString) {
                    out.writeByte(87);
                    // short value with header
                    out.writeShort(attribute.typeId);
                    out.writeInt(attribute.valueLength);
                    // the data directly
                    out.write(attribute.readBytes());
                }
            }
        }

        // check if there are any child elements
        if (element.hasElements()) {
            ElementList valuesList = element.getElements();

            // loop through each element
            for (int i = 0, size = valuesList.size(); i < size; i++) {
                this.writeElement(out, (Element) valuesList.get(i));
            }
        }
        return;
    }
}
