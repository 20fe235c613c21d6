/*
 * Stores the given Hashtable as is in a public field.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Wraps a Hashtable
 */

public final class ParamMap {
    public Hashtable entries;

    public ParamMap(Hashtable entries) {
        this.entries = entries;
    }
}
