/*
 * Pairs a message type byte with its XML document body.
 */
package unnamed;

public final class MessageEnvelope {
    public byte type;
    public XmlDocument body;
}
