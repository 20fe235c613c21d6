package unnamed;

/**
 * Encapsulates a message and the timestamp it was received.
 */
public final class TimestampedString {

    public long timestamp;
    public String text = "";

    /**
     * Empty text and a timestamp of 0.
     */
    public TimestampedString() {
    }

    public TimestampedString(String text) {
        this.text = text;
        // Milliseconds since the epoch, taken at construction.
        this.timestamp = System.currentTimeMillis();
    }

    public final String toString() {
        return text + ", timestamp: " + timestamp;
    }

}
