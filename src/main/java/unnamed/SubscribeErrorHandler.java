/*
 * Handles message id 39 by logging a warning when warnings are enabled, and does nothing else.
 */
package unnamed;

public final class SubscribeErrorHandler implements IncomingMessageHandler {
    
    private final Logger log = Logger.getLogger(getClass().getName());

	public void handle(MessageEnvelope env) throws Exception {
		if (log.warningEnabled) {
		    log.warning("Got subscribe error msg");
		}
	}

	public short getMessageId() {
		return 39;
	}
}
