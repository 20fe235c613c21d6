/*
 * A typed node of a protocol message tree: a type code, a value read or written as string, bytes,
 * int or long, and optional attributes and child elements. Most reads and writes can throw
 * ProtocolException.
 */
package unnamed;

public interface DataElement {

    short getType();
    
    String readString() throws ProtocolException;
    
    byte[] readBytes() throws ProtocolException;
    
    int readInt() throws ProtocolException;
    
    long readLong() throws ProtocolException;

    boolean hasElements();

    boolean hasAttributes();

    DataElement getFirstElement() throws ProtocolException;

    ValueList getAttributes();

    void setChild(DataElement elem) throws ProtocolException;

    ElementList getElements();

    void setData(byte[] value) throws ProtocolException;

    void setString(String value) throws ProtocolException;

    void setValue(int value) throws ProtocolException;

    void setLong(long value) throws ProtocolException;

}
