/*
 * Groups list items by label under a name and a url; adding an item whose label already exists
 * replaces the earlier item.
 */
package unnamed;

import java.util.Hashtable;

final public class BlogGroup {
    public String name;

    public final Hashtable entries = new Hashtable();

    public String url;

    public BlogGroup(String name, String ID) {
        this.name = name;
        this.url = ID;
    }

    final public void addEntry(ListItemInfo buddy) {
        entries.put(buddy.label, buddy);
    }
}
