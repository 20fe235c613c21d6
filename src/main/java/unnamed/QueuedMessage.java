package unnamed;

/**
 * An item of the send queue: a message to frame and write, or raw bytes,
 * with the listener told whether it was sent.
 */
public final class QueuedMessage {
    public final Message message;
    public final byte[] raw;
    public final MessageListener listener;

    public QueuedMessage(final Message message, final MessageListener listener) {
        this.message = message;
        this.raw = null;
        this.listener = listener;
    }

    /**
     * Each constructor leaves the other payload field null, so a reader can tell the two kinds
     * apart.
     */
    public QueuedMessage(final byte[] raw, final MessageListener listener) {
        this.message = null;
        this.raw = raw;
        this.listener = listener;
    }
}
