package unnamed;

/**
 * Handles the acknowledgement of a subscription: fetches the source list
 * again, which then shows that the subscription was added.
 */
public final class GEchoResponseHandler implements IncomingMessageHandler {
    private Roster roster;

    public GEchoResponseHandler(final Roster roster) {
        this.roster = roster;
    }

    /**
     * The message body is not read; the connection state is simply set to 3.
     */
    public void handle(final MessageEnvelope env) throws Exception {
        roster.setConnectionState(3);
    }

    public short getMessageId() {
        return 30;
    }
}
