/*
 * Outgoing message: a type byte plus its XML payload.
 */
package unnamed;

public final class Message {

    public byte type;
    public XmlDocument payload;
}
