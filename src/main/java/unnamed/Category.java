/*
 * Plain data holder for a category: text fields, a code flag, a subscribed flag, and a Vector of
 * ProviderEntry items filled through addEntry.
 */
package unnamed;

import java.util.Vector;

public final class Category {
    public String name;
    public String description;
    public String code;
    public Vector entries;
    public boolean useCode;
    public String categoryId;
    public boolean subscribed = false;

    public Category() {
        entries = new Vector();
    }

    public void addEntry(ProviderEntry entry) {
        entries.addElement(entry);
    }

}
