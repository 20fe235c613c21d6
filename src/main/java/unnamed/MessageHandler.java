package unnamed;

/**
 * Handler for feed messages
 */
public final class MessageHandler implements IncomingMessageHandler {
	
	/** Handler default constructor. */
	public MessageHandler() {
	}

	/**
	 * Handles message envelope. 
	 */
	public final void handle(final MessageEnvelope envelope) throws Exception {
		Element message = envelope.body.getRoot();
		if (message.getType() == 34) {
			MessageHandler.handleMessage(message);
			MessageDispatcher.getInstance().showStatusAlert();
		}
	}

	/**
	 * Passes the feed message to the dispatcher. 
	 */
	public static void handleMessage(final Element message) {
		MessageDispatcher.getInstance().parseFeed(message);
	}

	/**
	 * Gets message identifier. 
	 */
	public final short getMessageId() {
		return 34;
	}

}
