package unnamed;

public interface DataElement {

    short getType();
    
    String readString() throws ProtocolException;
    
    byte[] readBytes() throws ProtocolException;
    
    int readInt() throws ProtocolException;
    
    long readLong() throws ProtocolException;

    boolean isComplete();

    boolean isEmpty();

    DataElement getParent() throws ProtocolException;

    ValueList getChildren();

    void setChild(DataElement elem) throws ProtocolException;

    ElementList getValues();

    void setData(byte[] value) throws ProtocolException;

    void setName(String value) throws ProtocolException;

    void setValue(int value) throws ProtocolException;

    void setTimestamp(long value) throws ProtocolException;

}
