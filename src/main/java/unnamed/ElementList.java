/*
 * Indexed read view over a Vector of DataElement objects; the Vector is kept as given, not copied,
 * so later changes show through.
 */
package unnamed;

import java.util.Vector;

public final class ElementList {
    private Vector elements;

    public ElementList(Vector elements) {
        this.elements = elements;
    }

    public int size() {
        return elements.size();
    }

    public DataElement get(int number) {
        return (DataElement)elements.elementAt(number);
    }
}
