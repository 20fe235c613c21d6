package unnamed;

/**
 * A node in a linked list.
 */
public final class Node2 {
    public Node2 next;
    public Object value;
}
