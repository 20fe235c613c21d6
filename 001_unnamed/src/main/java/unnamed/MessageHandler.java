package unnamed;

/**
 * Handler for feed messages
 */
public final class MessageHandler implements MessageHandlerInterface {
	
	/** Handler default constructor. */
	public MessageHandler() {
	}

	/**
	 * Handles message envelope. 
	 */
	public final void handle(final MessageEnvelope envelope) throws Exception {
		Message message = envelope.body.readMessage();
		if (message.getType() == 34) {
			MessageHandler.handleMessage(message);
			MessageDispatcher.getInstance().showStatusAlert();
		}
	}

	/**
	 * Passes the feed message to the dispatcher. 
	 */
	public static void handleMessage(final Message message) {
		MessageDispatcher.getInstance().parseFeed(message);
	}

	/**
	 * Gets message identifier. 
	 */
	public final short getMessageId() {
		return 34;
	}

}
