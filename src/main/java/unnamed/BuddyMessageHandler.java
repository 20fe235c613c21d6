/*
 * Handles an incoming chat message. It reads the sender and text attributes and finds the sender
 * in ContactStore, storing a new contact if there is none. The text goes to that contact's
 * ChatForm, which is created if needed. Messages from contacts at status 40, the status
 * BlockListScreen sets when blocking, are dropped.
 */
package unnamed;

/**
 * Incoming chat message (92): 77 = sender, 93 = text.
 */
public final class BuddyMessageHandler implements MessageHandler {

    private final Logger log = Logger.getLogger(getClass().getName());

    public final short getMessageId() {
        return 92;
    }

    public final void dispatch(final MsnService svc, final Element msg) {
        try {
            String id = msg.getAttribute((short) 77).readString();
            String text = msg.getAttribute((short) 93).readString();
            Buddy buddy = ContactStore.getInstance().findByKey(id);
            // An unknown sender is stored as a new contact of type 34 with status 36, bound to
            // this service.
            if (buddy == null) {
                buddy = new Buddy();
                buddy.service = svc;
                buddy.id = id;
                buddy.type = 34;
                buddy.setStatus((byte) 36);
                ContactStore.getInstance().store(buddy);
            }
            if (buddy.status != 40) {
                // Status 39, which BlockListScreen sets on unblocking, becomes 36 once a message
                // arrives, and the change is stored.
                if (buddy.status == 39) {
                    buddy.setStatus((byte) 36);
                    ContactStore.getInstance().update(buddy);
                }
                ChatForm chat;
                // select existing instance, or create new
                if ((chat = ChatFormRegistry.getInstance().getChatForm(buddy)) == null) {
                    chat = ChatFormRegistry.getInstance().createChatForm(svc, Application.getInstance().user, buddy);
                    chat.addCommandHandler(svc.nudgeCommand, svc);
                }
                chat.receiveMessage(buddy, text, false);
            }
        } catch (ProtocolException e) {
            // A failed attribute read is only logged, and only when warnings are enabled.
            if (log.warningEnabled) {
                log.warningError("dispatch:", e);
            }
        }
    }
}
