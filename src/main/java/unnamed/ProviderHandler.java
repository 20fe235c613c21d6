package unnamed;

/**
 * Handler for feed messages
 */
public final class ProviderHandler implements IncomingMessageHandler {
	
	/** Handler default constructor. */
	public ProviderHandler() {
	}

	/**
	 * Handles message envelope. 
	 */
	public final void handle(final MessageEnvelope envelope) throws Exception {
		Element message = envelope.body.getRoot();
		// Roots of any other type are ignored without a log entry.
		if (message.getType() == 34) {
			ProviderHandler.handleMessage(message);
			MessageDispatcher.getInstance().showStatusAlert();
		}
	}

	/**
	 * Passes the feed message to the dispatcher. 
	 */
	public static void handleMessage(final Element message) {
		// Shows no status alert; callers show it after parsing.
		MessageDispatcher.getInstance().parseFeed(message);
	}

	/**
	 * Gets message identifier. 
	 */
	public final short getMessageId() {
		return 34;
	}

}
