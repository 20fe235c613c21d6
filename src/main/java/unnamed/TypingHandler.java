package unnamed;

/**
 * TYPING feed processor.
 */
public final class TypingHandler implements MessageHandler {
	/** System instance logger */
	private final Logger log = Logger.getLogger(getClass().getName());

	/** Handler default constructor. */
	public TypingHandler() {
	}

	/** Gets message Id. */
	public final short getMessageId() {
		return 0x005a;
	}

	/**
	 * Handles message. Registers an unknown buddy and shows the typing
	 * notification in the buddy's chat window. 
	 */
	public final void dispatch(final MsnService service, final Element message) {
		
		Buddy buddy;
		ChatForm window;
		try {
			DataElement rawId = message.getAttribute((short) 0x004d);
			if (rawId != null) {					
				buddy = ContactStore.getInstance().findByKey(rawId.readString());
				// An unknown sender is stored as a new buddy (type 34, status 36), so later
				// lookups by this id find it.
				if (buddy == null){
					if (log.warningEnabled)
						log.warning("dispatch: Got message from a buddy who isn't registered in ContactStore");
					buddy = new Buddy();
					buddy.service = service;
					buddy.type = 34;
					buddy.id = rawId.readString();
					buddy.setStatus((byte) 36);
					ContactStore.getInstance().store(buddy);
				}				
				// Typing is only shown in an existing chat form. When none is returned, nothing is
				// shown.
				window = ChatFormRegistry.getInstance().getChatForm(rawId.readString());
				if (window != null) {
					window.showTyping();
				}
			}
			else {
				if (log.warningEnabled)
					log.warning("dispatch: No contact ID");
			}
		} catch (ProtocolException ex) {
			// Read errors are logged and the message is dropped.
			if (log.warningEnabled)
				log.warningError("dispatch:", ex);
		}
	}

}
