package unnamed;

/**
 * A wrapper that holds the root Element and creates nodes.
 */
public final class XmlDocument {
    /**
     * Null until setRoot is called, which toString handles.
     */
    private Element root;

    /**
     * Each call builds a new node that receives this document and the type code.
     */
    public final Attribute createNode(final short type) {
        return new Attribute(this, type);
    }

    public final Element createElement(final short type) {
        return new Element(this, type);
    }

    public final Element getRoot() {
        return root;
    }

    public final void setRoot(final Element root) {
        this.root = root;
    }

    /**
     * Returns the text of the root element, or a notice when no root is set.
     */
    public final String toString() {
        String jon = null;

        if (root != null) {
            jon = root.toString();
        } else {
            jon = "No root element is set";
        }

        return jon;
    }
}
