/*
 * Handles incoming nudge messages, message type 91. It looks up the sender by attribute 77 and
 * ignores unknown buddies and those with status 40. A buddy in status 39 is moved to status 36 and
 * saved. The buddy's chat form is reused or created and given a nudge notice, and NudgeScreen is
 * then shown on top of the current display owner.
 */
package unnamed;

public final class NudgeHandler
    implements MessageHandler {

    private final Logger log = Logger.getLogger(getClass().getName());


    public final short getMessageId() {
        return 91;
    }


    public final void dispatch(
        final MsnService msgService,
        final Element aDoc) {
        Buddy buddy;

        try {
            buddy = ContactStore.getInstance().findByKey(
                aDoc.getAttribute((short) 77)
                    .readString());

            if (buddy != null
                && buddy.status != 40) {

                if (buddy.status == 39) {
                    buddy.setStatus(
                        (byte) 36);
                    ContactStore.getInstance().update(buddy);
                }

                ChatForm chat;
                //select existing instance, or create new
                if ((chat = ChatFormRegistry.getInstance().getChatForm(buddy)) == null) {
                    // Only a newly created form gets msgService registered as handler for its
                    // nudge command; a reused form keeps whatever handlers it already has.
                    chat = ChatFormRegistry.getInstance().createChatForm(
                        msgService,
                        Application.getInstance().user,
                        buddy);
                    chat.addCommandHandler(
                        msgService.nudgeCommand,
                        msgService);
                }

                chat.receiveMessage(
                    buddy,
                    Localizer.getInstance().getString("GIM.got_nudge"),
                    true);
                NudgeScreen.getInstance()
                    .pushScreen(
                        DisplayController.getInstance().owner,
                        chat);
            }
        }
        catch (ProtocolException e) {
            if (log.warningEnabled) {
                log.warningError("dispatch:", e);
            }
        }
    }
}
