/*
 * Keeps known Buddy objects in a table keyed by id and tells registered ContactListener objects
 * about changes. Adding runs fillNames and buildDisplayName, so every added entry gets a
 * displayName and a displayString. store and update choose between add and update by whether the
 * id is present, while the bulk methods notify listeners once per batch. A listener that throws is
 * ignored, so later listeners and the store itself carry on. getInstance creates the one instance
 * lazily.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ContactStore {
    /**
     * Contacts keyed by id; a later entry with the same id replaces the earlier one.
     */
    private final Hashtable entries = new Hashtable();
    private final Vector listeners = new Vector();

    private static ContactStore instance;
    private final Logger log = Logger.getLogger(getClass().getName());

    private ContactStore() {
        log.setLevel(Logger.INFO);
    }

    public static synchronized ContactStore getInstance() {
        if (null == instance) {
            instance = new ContactStore();
        }
        return instance;
    }
    
    public final void addListener(final ContactListener listener) {
        listeners.addElement(listener);        
    }
    
    public final void removeListener(final ContactListener listener) {
        listeners.removeElement(listener);
    }

    public final Buddy store(Buddy entry) {
        // An existing id is handled as an update, which fires onContactUpdated instead of
        // onContactAdded.
        if (entries.get(entry.id) != null) {
            update(entry);
        } else {
            entry = addNew(entry);
        	Enumeration values = listeners.elements();
        	
        	while (values.hasMoreElements()) {
        	    try {
        	        ((ContactListener) values.nextElement()).onContactAdded(entry);
        	    } catch (Throwable t) {

        	    }
        	}
        }
        
        return entry;
    }

    /**
     * Returns only the contacts that were new; those already present are updated one by one, each
     * firing onContactUpdated, and then each listener gets one onContactsStored call with the new
     * ones.
     */
    public final Vector storeAll(final Vector toStore) {
        Enumeration values = toStore.elements();
        Buddy e;
        Vector stored = new Vector();

        while (values.hasMoreElements()) {
            e = (Buddy) values.nextElement();
            if (entries.get(e.id) != null) {
                update(e);
            } else {
                stored.addElement(addNew(e));
            }
        }
        values = listeners.elements();
        
        while (values.hasMoreElements()) {
            try {
                ((ContactListener) values.nextElement()).onContactsStored(stored);
            } catch (Throwable t) {

            }
        }

        return stored;
    }

    public final Buddy remove(final Buddy entry) {
        Enumeration values = listeners.elements();
        // removeEntry runs before notification so listeners already see the contact gone; an entry
        // with a null id is not removed but is still reported.
        Buddy removed = removeEntry(entry);
        
        while (values.hasMoreElements()) {
            try {
                ((ContactListener) values.nextElement()).onContactRemoved(removed);
            } catch (Throwable t) {
                
            }
        }
        
        return removed;
    }

    /**
     * Removes all given contacts, then sends a single onChanged rather than one event per contact;
     * returns the same Vector it was given.
     */
    public final Vector removeAll(final Vector toRemove) {
        Enumeration values = toRemove.elements();
        
        while (values.hasMoreElements()) {
            removeEntry((Buddy) values.nextElement());
        }
        
        values = listeners.elements();
        
        while (values.hasMoreElements()) {
            try {
                ((ContactListener) values.nextElement()).onChanged();
            } catch (Throwable t) {
                
            }
        }
        
        return toRemove;
    }

    public final Buddy update(final Buddy updated) {
    	Buddy stored;
    	
        // An unknown id is stored as new, so listeners get onContactAdded, not onContactUpdated,
        // and changed is left as it was.
        if (entries.get(updated.id) == null) {
            store(updated);
            stored = updated;
        } else {
            stored = updateExisting(updated);
            Enumeration values = listeners.elements();
            
            while (values.hasMoreElements()) {
                try {
                    ((ContactListener) values.nextElement()).onContactUpdated(stored);
                } catch (Throwable t) {
    
                }
            }
            // changed is cleared only after every listener has had the chance to read it.
            stored.changed = false;
        }
        
        return stored;
    }

    /**
     * Unknown ids go through store and fire onContactAdded each; known ids are re-added through
     * addNew, which rebuilds names and replaces the entry, and are reported together in one
     * onContactsUpdated, after which their changed flags are cleared. Returns the input Vector.
     */
    public final Vector updateAll(final Vector updData) {
    	Enumeration values = updData.elements();
        Buddy e;
        Vector updated = new Vector();

        while (values.hasMoreElements()) {
            e = (Buddy) values.nextElement();
            if (entries.get(e.id) == null) {
                store(e);
            } else {
                updated.addElement(addNew(e));
            }
        }
        values = listeners.elements();
        
        while (values.hasMoreElements()) {
            try {
                ((ContactListener) values.nextElement()).onContactsUpdated(updated);
            } catch (Throwable t) {
                
            }
        }
        values = updated.elements();
        
        while (values.hasMoreElements()) {
            ((Buddy) values.nextElement()).changed = false;
        }

        return updData;
    }

    public final Buddy findByKey(final String key) {
        return (Buddy) entries.get(key);
    }

    /**
     * Copy of the current contacts in table order, which is unspecified; changing the copy does
     * not touch the store.
     */
    public final Vector all() {
        Vector result = new Vector();
        Enumeration values = entries.elements();

        while (values.hasMoreElements()) {
            result.addElement(values.nextElement());
        }

        return result;
    }
	
    public final Vector findByType(final byte type) {
        final Vector values = new Vector();
        Buddy bddy;
		final Enumeration elements = entries.elements();

        while (elements.hasMoreElements()) {
            bddy = (Buddy) elements.nextElement();
            if (bddy.type == type) {
                values.addElement(bddy);
            }
        }

        return values;
    }
    
    private synchronized Buddy addNew(Buddy toAdd) {
        toAdd = fillNames(toAdd);
        toAdd = buildDisplayName(toAdd);
        if (log.finestEnabled) {
            log.finest("add: Store: " + toAdd);
        }
        entries.put(toAdd.id, toAdd);
        return toAdd;
    }

    private Buddy updateExisting(Buddy updated) {
        if (log.finestEnabled) {
            log.finest("update: " + updated);
        }
        updated = fillNamesForUpdate(updated);
        updated = buildDisplayName(updated);
        if (log.finestEnabled) {
            log.finest("update: After disp: " + updated);
        }
        entries.put(updated.id, updated);
        return updated;
    }

    private Buddy removeEntry(Buddy removing) {
        if (removing.id != null) {
            entries.remove(removing.id);
        }

        return removing;
    }

    /**
     * Keeps displayName when it already equals alias. Otherwise a unique alias is formatted into
     * displayName, and a missing or shared alias falls back to the formatted id: when a second
     * contact aliased Bob is added, it gets its id as its name.
     */
    private Buddy fillNames(Buddy updated) {
        if (updated.displayName == null || !updated.displayName.equals(updated.alias)) {
            if (updated.alias == null || !isNameUnique(updated)) {
                updated.displayName = NameFormatter.formatName(updated.id);
            } else {
                updated.displayName = NameFormatter.formatName(updated.alias);
                return updated;
            }
        }
        return updated;
    }

    /**
     * Compares alias with the alias of every entry under another id and stops at the first match;
     * callers only reach it with a non-null alias.
     */
    private boolean isNameUnique(final Buddy update) {
        boolean unique = true;
        boolean browse = true;
        Buddy target;
		final Enumeration elements = entries.elements();

        while (browse && elements.hasMoreElements()) {
            target = (Buddy) elements.nextElement();
            if (!update.id.equals(target.id)) {
                if (update.alias.equals(target.alias)) {
                    unique = false;
                    browse = false;
                }
            }
        }

        return unique;
    }

    private Buddy fillNamesForUpdate(final Buddy updated) {
        return fillNames(updated);
    }

    /**
     * Appends the latest message text when there is one, so displayName Ann with text away gives
     * Ann - away; messageQueue.latest must be set.
     */
    private static Buddy buildDisplayName(final Buddy updated) {
        updated.displayString = updated.displayName;
        if (updated.messageQueue.latest.text != null
                && updated.messageQueue.latest.text.length() > 0)
        {
            updated.displayString += " - " + updated.messageQueue.latest.text;
        }
        return updated;
    }

    /**
     * Matches are collected first so the table is not changed while its enumeration runs, then
     * removed in one removeAll with a single onChanged.
     */
    public final void removeByType(byte type) {
        Enumeration values = entries.elements();
        Vector result = new Vector();
        Buddy target;

        while (values.hasMoreElements()) {
            target = (Buddy) values.nextElement();
            if (target.type == type) {
                result.addElement(target);
            }
        }
        removeAll(result);
    }

    /**
     * Same two-pass removal, matching both type and status; ContactListHandler uses it to drop
     * contacts still at type 34 status 39.
     */
    public final void removeByTypeAndState(final byte type, final byte state) {
        Enumeration values = entries.elements();
        Vector result = new Vector();
        Buddy target;

        while (values.hasMoreElements()) {
            target = (Buddy) values.nextElement();
            if (target.type == type && target.status == state) {
                result.addElement(target);
            }
        }
        removeAll(result);
    }
}
