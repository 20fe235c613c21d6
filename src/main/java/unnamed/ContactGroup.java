package unnamed;

import java.util.Vector;

public final class ContactGroup {
    public String name;
    public String description;
    public String code;
    public Vector entries;
    public boolean enabled;
    public String displayName;
    public boolean modified = false;

    public ContactGroup() {
        entries = new Vector();
    }

    public void addEntry(ProviderEntry entry) {
        entries.addElement(entry);
    }

}
