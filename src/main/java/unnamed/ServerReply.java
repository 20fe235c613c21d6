package unnamed;

/**
 * A reply code from the server and its accompanying text.
 */
public final class ServerReply {
    /**
     * Code starts at 0 and message at null until assigned.
     */
    public byte code;
    public String message;
}
