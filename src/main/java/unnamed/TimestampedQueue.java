package unnamed;

import java.util.Vector;

/**
 * The entries that share one formatted timestamp (one day), in the order
 * they were added.
 */
public final class TimestampedQueue {
    /** TimestampedString entries, in insertion order */
    public final Vector items = new Vector();

    /** Timestamp of the first entry added */
    public long firstTimestamp;

    public final void add(final TimestampedString entry) {
        // Only the first entry sets firstTimestamp. Later entries never change it.
        if (items.isEmpty()) {
            firstTimestamp = entry.timestamp;
        }
        items.addElement(entry);
    }
}
