package unnamed;

/**
 * Handler of one MSN message type, registered by MsnService under its id.
 */
public interface MessageHandler {

    /**
     * MsnService keys its table on this id. A second handler with the same id replaces the first.
     */
    public short getMessageId();

    public void dispatch(MsnService service, Element root);
}
