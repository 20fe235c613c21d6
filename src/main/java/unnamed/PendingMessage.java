/*
 * Data holder for a message element with its type code and acknowledged flag.
 */
package unnamed;

public final class PendingMessage {

    public byte type;
    public Element message;
    public boolean acked;
}
