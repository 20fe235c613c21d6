package unnamed;

/**
 * A type code paired with an element.
 */
public final class Packet {
    /**
     * Type starts at 0 and element at null until assigned.
     */
    public byte type;
    public Element element;
}
