/*
 * Handles the source list reply, type 35: hands the whole body to the roster's saveStore, clears
 * its subscription flag, and passes each type-34 element to the dispatcher as a feed. After that
 * it shows the status alert once. A root of another type is only logged.
 */
package unnamed;

public final class ProviderListHandler implements IncomingMessageHandler {
    private final Logger log = Logger.getLogger(getClass().getName());
    private Roster connection;

    public ProviderListHandler(Roster connection) {
        this.connection = connection;
    }

    public final void handle(final MessageEnvelope envelope) throws Exception {
        Element root;

        if ((root = envelope.body.getRoot()).getType() == 35) {
            connection.saveStore(envelope.body);
            connection.hasSubscription = false;

            try {
                ElementList list = root.getElementsByType((short) 34);

                for (int i = 0; i < list.size(); i++) {
                    Element element = (Element) list.get(i);
					MessageDispatcher.getInstance().parseFeed(element);
                }
				// If any feed throws, this alert is skipped and the exception is only logged, so
				// the feeds before it stay parsed.
				MessageDispatcher.getInstance().showStatusAlert();
            } catch (Exception e) {
                if (log.warningEnabled) {
                   log.warning(e.getMessage());
                }
            }
        } else {
            if (log.warningEnabled) {
                log.warning("Got unsupported message ID_" + root.getType());
            }
        }
    }

    public final short getMessageId() {
        return 35;
    }
}
