package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The message item which holds all contents
 */
public final class Element extends BaseValue implements EventMarker {
    /**
     * The child elements, grouped by type
     */
    private final Hashtable childrenByType = new Hashtable();

    /**
     * Attributes for the message
     */
    private final Hashtable attributes = new Hashtable();

    /**
     * Desired constructor
     * @param type the typeId for the item
     * @param doc the packet which owns this message item
     */
    public Element(XmlDocument doc, short type) {
        super(doc, type);
    }

    /**
     * Retrieve an attribute by type
     * @param type the typeId to retrieve
     * @return the Attribute node if one is found, null otherwise
     */
    public final Attribute getAttribute(short type) {
        // Keys are boxed Shorts, so a new Short with the same value finds the stored entry through
        // its equals and hashCode.
        return (Attribute) attributes.get(new Short(type));
    }

    /**
     * Get a list of child elements with the given typeId
     * @return a NodeList of matching Element nodes
     */
    public final ElementList getElementsByType(short type) {
        Vector list = (Vector) childrenByType.get(new Short(type));
        // A type with no children gives an empty list, never null.
        if (list == null) list = new Vector();
        return new ElementList(list);
    }

    /**
     * Check if the given attribute is defined in the message attribute table
     * @param type the type of the attribute to check for
     * @return true if it is found, false otherwise
     */
    public final boolean hasAttribute(short type) {
        boolean result = false;
        if (attributes.get(
            new Short(type)
            ) != null) {
            result = true;
        }
        return result;
    }

    /**
     * Return a NodeList of the direct children of the node
     * @return a NodeList of all child nodes, empty if none exist
     */
    public final ElementList getElements() {
        Vector list = new Vector();
        // Types come out in Hashtable enumeration order, not insertion order; children of one type
        // keep the order they were appended in.
        for (Enumeration e = this.childrenByType.elements(); e.hasMoreElements(); ) {
            for (Enumeration f = ((Vector) e.nextElement()).elements(); f.hasMoreElements(); ) {
                list.addElement(f.nextElement());
            }
        }
        return new ElementList(list);
    }

    /**
     * Store an attribute under its type
     * @param attribute the attribute to store
     * @return the attribute previously stored under that type, or null
     */
    private Attribute storeAttribute(Attribute attribute) {
        // One attribute per type: storing a second attribute of the same type replaces the first.
        return (Attribute) attributes.put(new Short(attribute.getType()), attribute);
    }

    /**
     * Defines the given attribute with the given byte[] data
     * and sets the attribute for this message instance.
     *
     * @param type the type of the attribute
     * @param data bytes for the attribute value
     * @return the new attribute
     */
    public final Attribute setAttribute(short type, byte[] data) {
        // If setData throws, the attribute is not stored but is still returned, and the failure is
        // only printed.
        Attribute attribute = super.context.createNode(type);
        try {
            attribute.setData(data);
            this.storeAttribute(attribute);
        } catch (ProtocolException e) {
            System.out.println("ElementImpl-setAttribyte: " + e.getClass().getName() + ": " + e.getMessage());
        }
        return attribute;
    }

    /**
     * Defines the given attribute with the given int value
     * and sets the attribute for this message instance.
     *
     * @param type the type of the attribute
     * @param value int value for the attribute
     * @return the new attribute
     */
    public final Attribute setAttribute(short type, int value) {
        Attribute attribute = super.context.createNode(type);
        try {
            attribute.setValue(value);
            this.storeAttribute(attribute);
        } catch (ProtocolException e) {
            System.out.println("ElementImpl-setAttribyte: " + e.getClass().getName() + ": " + e.getMessage());
        }
        return attribute;
    }

    /**
     * Defines the given attribute with the given long value
     * and sets the attribute for this message instance.
     *
     * @param type the type of the attribute
     * @param value long value for the attribute
     * @return the new attribute
     */
    public final Attribute setAttribute(short type, long value) {
        Attribute attribute = super.context.createNode(type);
        try {
            attribute.setLong(value);
            this.storeAttribute(attribute);
        } catch (ProtocolException e) {
            System.out.println("ElementImpl-setAttribyte: " + e.getClass().getName() + ": " + e.getMessage());
        }
        return attribute;
    }

    /**
     * Defines the given attribute with the given String value
     * and sets the attribute for this message instance.
     *
     * @param type the type of the attribute
     * @param name String value for the attribute
     * @return the new attribute
     */
    public final Attribute setAttribute(short type, String name) {
        Attribute attribute = super.context.createNode(type);
        try {
            attribute.setString(name);
            this.storeAttribute(attribute);
        } catch (ProtocolException e) {
            System.out.println("ElementImpl-setAttribyte: " + e.getClass().getName() + ": " + e.getMessage());
        }
        return attribute;
    }

    /**
     * Append another message to this message as a child
     * @param child another complete Message node
     */
    public final void setChild(DataElement child) throws ProtocolException {
        // Only Element children are accepted; any other DataElement throws ProtocolException and
        // nothing is stored.
        if (child instanceof Element) {
            Vector list = (Vector) this.childrenByType.get(
                new Short(child.getType())
                );
            if (list == null) list = new Vector();
            list.addElement(child);
            // The put is needed when the list was just created; for an existing list it stores the
            // same Vector again.
            childrenByType.put(new Short(child.getType()), list);
        } else {
            throw new ProtocolException();
        }
    }

    /**
     * Get the attributes of this message
     * @return a ValueList of the attributes, empty if there are none
     */
    public final ValueList getAttributes() {
        return new ValueList(this.attributes);
    }

    /**
     * Indicates whether the message has child elements
     * @return true if the message contains child elements, false otherwise
     */
    public final boolean hasElements() {
        boolean result = false;
        // A type key is only added together with a child, so a non-empty table means at least one
        // child.
        if (this.childrenByType.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Indicates whether the message has attributes
     * @return true if the message contains attributes, false otherwise
     */
    public final boolean hasAttributes() {
        boolean result = false;
        if (this.attributes.size() > 0) {
            result = true;
        }
        return result;
    }
    
    /**
     * Returns the first child element, or null if there is none
     */
    public final DataElement getFirstElement() throws ProtocolException {
        DataElement result = null;
        // Returns the first child of whichever type list the table enumerates first, which need
        // not be the earliest appended child.
        if (this.childrenByType.isEmpty()) {
            // do nothing
        } else if (this.childrenByType.size() > 0)
            result = (DataElement) ((Vector) this.childrenByType.elements().nextElement()).firstElement();
        return result;
    }

    /**
     * Writes the element header and then its attributes and
     * children to the visitor.
     */
    public final void accept(ValueVisitor visitor) {
        // The header is written before the attributes and children.
        visitor.writeHeader((byte) 90, 2);
        this.writeContents(visitor);
    }

    /**
     * Return the calulcated serialized size of the element
     * @return the calulcated size
     */
    public final int serializedSize() {
        // Only writeContents runs here, so the size excludes the header that accept writes.
        ValueVisitor listener = new ValueVisitor();
        this.writeContents(listener);
        return listener.size;
    }
    
    /**
     * All attributes are written before any child element, and both groups follow Hashtable
     * enumeration order.
     */
    private void writeContents(ValueVisitor visitor) {
        if (this.hasAttributes()) {
            ValueList children = this.getAttributes();
            int childCount = children.size();
            int i = 0;
            for (i = 0; i < childCount; i++) {
                ((BaseValue) children.get(i)).accept(visitor);
            }
        }
        if (this.hasElements()) {
            ElementList children = this.getElements();
            int childCount = children.size();
            int i = 0;
            for (i = 0; i < childCount; i++) {
                ((BaseValue) children.get(i)).accept(visitor);
            }
        }
    }

    /**
     * Return an indented Tree format string from a Message element.
     */
    public final String toString() {
        return this.toIndentedString(0);
    }

    /**
     * Handles proper tag indentations by tree level
     * @param level indentation level
     * @return String for tag at particular level
     */
    private String toIndentedString(int level) {
        String result;
        StringBuffer message = new StringBuffer();
        message.append("<");
        message.append(String.valueOf(super.typeId));
        if (this.hasAttributes()) {
            ValueList children = this.getAttributes();
            int childCount = children.size();
            for (int i = 0; i < childCount; i++) {
                message.append(" ");
                // Each attribute is rendered through its own toString.
                message.append(children.get(i));
            }
        }
        if (this.hasElements()) {
            // Elements with children close the start tag with " >" and put each child on its own
            // line; leaf elements use ">".
            message.append(" >");
            message.append("\n");
            ElementList children = this.getElements();
            children.size();
            for (int i = 0; i < children.size(); i++) {
                // Two spaces per level: at level 0 each child gets 2 spaces and each grandchild
                // gets 4.
                for (int j = 0; j < (level + 1); j++) {
                    /* For two spaces */
                    message.append("  ");
                }
                // The cast holds because setChild stores only Element children.
                message.append(((Element) children.get(i)).toIndentedString(level + 1));
                message.append("\n");
            }
            for (int i = 0; i < level; i++) {
                /* For two spaces */
                message.append("  ");
            }
        } else {
            message.append(">");
        }
        message.append("</");
        message.append(String.valueOf(super.typeId) + ">");
        result = message.toString();
        return result;
    }
}
