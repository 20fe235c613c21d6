/*
 * Handles incoming messages of id 38. It reads attribute 73 of the root element as a string,
 * stores it with Roster.setTimestamp and then calls Roster.initUserState. Any other root type is
 * only logged, and only when warnings are enabled.
 */
package unnamed;

public final class LoginReplyHandler implements IncomingMessageHandler {
    private Roster roster;
    // ------------------------------------------------------------------
    private final Logger log = Logger.getLogger(this.getClass().getName());
    // ------------------------------------------------------------------

    public LoginReplyHandler(final Roster roster) {
        this.roster = roster;
    }

    public void handle(final MessageEnvelope msg) throws Exception {
        final Element root = msg.body.getRoot();
        if (root.getType() == 38) {
            final String timestamp;
            timestamp = root.getAttribute((short) 73).readString();
            Roster.setTimestamp(timestamp);
            Roster.initUserState();
        } else {
            if (log.warningEnabled) {
                log.warning("Got unsupported message ID_" + root.getType());
            }
        }
    }

    /**
     * Matches the root type that handle checks for.
     */
    public short getMessageId() { return 38; }

}
