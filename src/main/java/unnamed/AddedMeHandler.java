/*
 * Handles messages of id 98. It reads the contact string from attribute 77 and shows an
 * AddedMeAlert for it on the msn network; a ProtocolException while reading is only logged.
 */
package unnamed;

final public class AddedMeHandler implements MessageHandler {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    public final void dispatch(MsnService source, Element message) {
        try {
            String contact = message.getAttribute((short) 77).readString();
            new AddedMeAlert(contact, "msn").show();
        } catch (ProtocolException e) {
            if (log.warningEnabled) {
                log.warningError("dispatch:", e);
            }
        }
    }

    public final short getMessageId() {
        return 98;
    }
}
