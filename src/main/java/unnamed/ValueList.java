/*
 * Copies the values of a Hashtable into a Vector so they can be read by index. The order follows
 * the table's enumeration, which is not defined, and get casts each value to DataElement.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the values of a Hashtable as an indexed list.
 *
 */
public final class ValueList {

    private final Vector items = new Vector();

    public ValueList(final Hashtable aList) {
        Enumeration elements = aList.elements();

        while (elements.hasMoreElements()) {
            items.addElement(elements.nextElement());
        }
    }


    public final int size() {
        return items.size();
    }


    public final DataElement get(final int index) {
        return (DataElement) items.elementAt(index);
    }
}
