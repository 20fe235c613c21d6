package unnamed;

final public class ErrorHandler implements MessageHandler2 {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    public final void dispatch(Session source, Message message) {
        try {
            String error = message.getAttribute((short) 77).readString();
            new AddedMeAlert(error, "msn").show();
        } catch (MdomException e) {
            if (log.warningEnabled) {
                log.warningError("dispatch:", e);
            }
        }
    }

    public final short getType() {
        return 98;
    }
}
