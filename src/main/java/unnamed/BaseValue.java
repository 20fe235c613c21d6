package unnamed;

/**
 * Clase base para elementos <code>DataElement</code> de un mismo tipo.
 */
public abstract class BaseValue implements DataElement {
    public short typeId;
    public XmlDocument context;

    public BaseValue(final XmlDocument context, final short id) {
        this.context = context;
        typeId = id;
    }

    public abstract void accept(ValueVisitor visitor);

    public void setChild(final DataElement child) throws ProtocolException {
        throw new ProtocolException();
    }

    public ValueList getChildren() {
        return null;
    }

    public final short getType() {
        return typeId;
    }

    /** Por defecto un elemento no contiene valores anidados. */
    public ElementList getValues() {
        return null;
    }

    public boolean isComplete() {
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    public void setName(final String id) throws ProtocolException {
        throw new ProtocolException();
    }

    public void setData(final byte[] data) throws ProtocolException {
        throw new ProtocolException();
    }

    public void setValue(final int val) throws ProtocolException {
        throw new ProtocolException();
    }

    public void setTimestamp(final long val) throws ProtocolException {
        throw new ProtocolException();
    }

    public String readString() throws ProtocolException {
        throw new ProtocolException();
    }

    public byte[] readBytes() throws ProtocolException {
        throw new ProtocolException();
    }

    public int readInt() throws ProtocolException {
        throw new ProtocolException();
    }

    public long readLong() throws ProtocolException {
        throw new ProtocolException();
    }

    public DataElement getParent() throws ProtocolException {
        throw new ProtocolException();
    }

}
