/*
 * Handler for presence messages, id 89, about the signed-in user. dispatch copies the alias
 * (attribute 84) into the user's name. It records the status text (attribute 83) only when it
 * differs from the latest stored text. It then passes the user to Application.updateUser. A
 * ProtocolException is logged, and that update is then skipped.
 */
package unnamed;

/**
 * Main handler that updates the status message and
 * the alias of the current session user.
 */
public final class PresenceHandler implements MessageHandler {

    private final Logger log = Logger.getLogger(getClass().getName());

    public final short getMessageId() {
        return 89;
    }

    public final void dispatch(MsnService service, Element presence) {

        try {
            AccountSettings user;

            // With no current user, the changes go into a fresh AccountSettings, which is still
            // passed to updateUser.
            if ((user = Application.getInstance().user) == null) {
                // I don't know if this ever happens
                user = new AccountSettings();
            }

            if (presence.getAttribute((short) 84) != null) {
                user.name = presence.getAttribute((short) 84).readString();
            }

            if (presence.getAttribute((short) 83) != null) {
                String s = presence.getAttribute((short) 83).readString();

                // Repeating the same status text adds no new timestamped entry.
                if (!s.equals(user.stats.latest.text)) {
                    user.stats.update(new TimestampedString(
                        presence.getAttribute((short) 83).readString()));
                }
            }

            // Passing this handler as the source tells Application where the update came from.
            Application.getInstance().updateUser(this, user);
        } catch (ProtocolException e) {
            if (log.warningEnabled) {
                log.warningError("dispatch:", e);
            }
        }

    }

}
