/*
 * Supplies the default behaviour for data elements that hold one kind of value. It keeps the
 * owning XmlDocument and a short type id, and reports no attributes and no nested elements. Every
 * setter, reader, getFirstElement and setChild throws ProtocolException, so a subclass overrides
 * only the accessors its value kind supports. Visiting is left abstract for each subclass.
 */
package unnamed;

/**
 * Clase base para elementos <code>DataElement</code> de un mismo tipo.
 */
public abstract class BaseValue implements DataElement {
    /**
     * getType is final and simply returns this field, which the constructor sets from its id
     * argument.
     */
    public short typeId;
    public XmlDocument context;

    public BaseValue(final XmlDocument context, final short id) {
        this.context = context;
        typeId = id;
    }

    public abstract void accept(ValueVisitor visitor);

    /**
     * A plain value takes no children, so any attempt to add one ends in ProtocolException.
     */
    public void setChild(final DataElement child) throws ProtocolException {
        throw new ProtocolException();
    }

    public ValueList getAttributes() {
        return null;
    }

    public final short getType() {
        return typeId;
    }

    /** Por defecto un elemento no contiene valores anidados. */
    public ElementList getElements() {
        return null;
    }

    public boolean hasElements() {
        return false;
    }

    public boolean hasAttributes() {
        return false;
    }

    public void setString(final String value) throws ProtocolException {
        throw new ProtocolException();
    }

    public void setData(final byte[] data) throws ProtocolException {
        throw new ProtocolException();
    }

    public void setValue(final int val) throws ProtocolException {
        throw new ProtocolException();
    }

    public void setLong(final long val) throws ProtocolException {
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

    public DataElement getFirstElement() throws ProtocolException {
        throw new ProtocolException();
    }

}
