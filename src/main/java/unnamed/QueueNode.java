package unnamed;

/**
 * A node in a linked list.
 */
public final class QueueNode {
    /**
     * Both fields are public and are set directly by the code that builds the list.
     */
    public QueueNode next;
    public Object value;
}
