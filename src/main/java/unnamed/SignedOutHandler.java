/*
 * Handles message id 74 only while the service is signed in. It marks the service signed out, then
 * branches on the integer in attribute 108. Value 110 marks contacts offline and signs in again,
 * up to ten times; 111 shows a firewall notice; any other value removes type-34 contacts, turns
 * off reconnecting and shows the signed-out notice.
 */
package unnamed;

public final class SignedOutHandler implements MessageHandler {

    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Counts automatic sign-ins across calls and is never reset here, so after ten retries value
     * 110 only shows the signed-out notice.
     */
    private int retryCount;

    public final short getMessageId() {
        return 74;
    }

    public final void dispatch(final MsnService service, final Element msg) {
        if (service.signedIn) {
            service.setSignedIn(false);
            try {
                if (msg.getAttribute((short) 108) != null
                        && msg.getAttribute((short) 108).readInt() == 110) {
                    MsnService.setContactsOffline();
                    if (retryCount < 10) {
                        service.signIn(Application.getInstance().user, true);
                        retryCount++;
                    } else {
                        new ConnectionProgress(service, Localizer.getInstance().get("GIM.signed_out"));
                    }
                } else if (msg.getAttribute((short) 108) != null
                        && msg.getAttribute((short) 108).readInt() == 111) {
                    new ConnectionProgress(service, Localizer.getInstance().getString("GIM.firewall"));
                } else {
                    ContactStore.getInstance().removeByType((byte) 34);
                    //disable reconnecting
                    ConnectionManager.getInstance().setReconnect(false);
                    new ConnectionProgress(service, Localizer.getInstance().get("GIM.signed_out"));
                }
            } catch (Exception e) {
                if (log.warningEnabled) {
                    log.warningError("dispatch:", e);
                }
            }
        }
    }
}
