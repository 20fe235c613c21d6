package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the latest entries and a cache of entries grouped by their formatted
 * timestamp.
 */
public final class MessageCache {
    /**
     * Keys are DateFormatter.formatAbsolute strings. Each value is a TimestampedQueue holding
     * every entry with that key.
     */
    private final Hashtable entries;

    /** The most recent entry accepted by <code>update()</code>. */
    public TimestampedString latest;
    /** The entry that <code>latest</code> replaced. */
    public TimestampedString previous;

    public Buddy buddy;
    
    public MessageCache() {
        entries = new Hashtable();
        latest = new TimestampedString();
        previous = new TimestampedString();
    }

    /**
     * Determine if <code>entry</code> differs from <code>latest</code>.  If so,
     * grab a system timestamp for <code>entry</code> if it has none, and make it
     * the latest one when it is newer.
     *
     * @param entry New update.
     * @return true if the entry replaced <code>latest</code>.
     */
    public final boolean update(final TimestampedString entry) {
        boolean changed = false;

        // Null text is ignored. Text equal to latest is ignored whatever its timestamp.
        if ((entry.text != null) && (!entry.text.equals(latest.text))) {
            if (entry.timestamp == 0) {
                // This changes the caller's object, not a copy.
                entry.timestamp = System.currentTimeMillis();
            }

            // Only a strictly newer timestamp replaces latest. On an equal timestamp the current
            // latest stays.
            if (latest == null || (latest != null && latest.timestamp < entry.timestamp)) {
                changed = true;
                previous = latest;
                latest = entry;
            }
        }
        return changed;
    }

    /**
     * Store a TimestampedString value for later use.
     *
     * Entries that share the same formatted timestamp are placed in one
     * queue.
     *
     * @param entry  The String to cache.
     */
    public final void store(final TimestampedString entry) {
        // Null or empty texts are not cached.
        if (entry.text != null && entry.text.length()>0) {
            if (entry.timestamp == 0) {
                entry.timestamp = System.currentTimeMillis();
            }

            final String key = DateFormatter.formatAbsolute(entry.timestamp);

            TimestampedQueue collision;

            if ((collision = (TimestampedQueue) entries.get(key)) == null) {
                collision = new TimestampedQueue();
            }
            collision.add(entry);
            // An existing queue is simply put back under the same key.
            entries.put(key, collision);
        }
    }

    /**
     * Retrieve all queues held in the cache.
     *
     * @return A vector of the cached queues, newest first.
     */
    public final Vector getAll() {
        final Vector v = new Vector();
        final Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        // Hashtable order is undefined, hence the sort.
        return sortDescending(v);
    }

    /**
     * Sort the queues in descending order, most recent first.
     *
     * @param v A Vector of TimestampedQueues.
     * @return The same Vector, sorted in descending order.
     */
    private static Vector sortDescending(final Vector v) {
        long num = 0;
        boolean sorted;

        do {
            sorted = true;
            // Bubble sort on firstTimestamp. After each pass the oldest remaining queue sits at
            // the end, so num shrinks the range. Equal values are never swapped, and an empty
            // vector returns at once.
            for (int i = 1; i < ( v.size() - num); i++) {
                if ( ( (TimestampedQueue)v.elementAt(i)).firstTimestamp>
                ( (TimestampedQueue)v.elementAt(i-1)).firstTimestamp) {
                    final Object temp = v.elementAt(i);
                    v.setElementAt(v.elementAt(i-1), i);
                    v.setElementAt(temp, i-1);
                    sorted = false;
                }
            }
            num++;
        } while (!sorted);

        return v;
    }

    /**
     * Flush all entries from the cache.
     */
    public final void clear() {
        // latest and previous are left as they are.
        entries.clear();
    }
}
