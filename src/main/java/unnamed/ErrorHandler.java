package unnamed;

final public class ErrorHandler implements MessageHandler {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    public final void dispatch(MsnService source, Element message) {
        try {
            String error = message.getAttribute((short) 77).readString();
            new AddedMeAlert(error, "msn").show();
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
