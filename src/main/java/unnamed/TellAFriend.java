/*
 * Singleton that, while tellFriends is on, sends one invite listing the user's contacts ten
 * seconds after the contact list stops changing. The flag starts false when the account extras
 * show that the invite was already sent ("told" is "yes") or the user opted out ("tell" is "no").
 * Only in the remaining case does it register as a ContactStore listener. Adding or updating a
 * contact, or storing a batch that holds a status-39 buddy, restarts the Scheduler. handle then
 * builds a type-30 document with one type-33 child per buddy whose status is not 40, and sends it
 * as message type 29. messageSent marks the account as told and stops listening.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TellAFriend implements MessageListener, ContactListener, GService, SchedulerHandler {

    private static TellAFriend instance;
    private final Logger log = Logger.getLogger(getClass().getName());
    private Scheduler timer;
    public boolean tellFriends;

    private TellAFriend() {
        timer = new Scheduler(this);
        AccountSettings account = Application.getInstance().user;
        if ("yes".equals(account.getExtra("told"))) {
            tellFriends = false;
        } else if ("no".equals(account.getExtra("tell"))) {
            tellFriends = false;
        } else {
            tellFriends = true;
            ContactStore.getInstance().addListener(this);
        }
    }

    public static synchronized TellAFriend getInstance() {
        if (instance == null) {
            instance = new TellAFriend();
        }
        return instance;
    }

    /**
     * Does nothing when the value is unchanged. The listener is removed before the optional
     * re-add, so at most one registration remains. The choice is saved as the "tell" extra and
     * pushed through updateUser.
     */
    public final void setTellFriends(final boolean value) {
        if (tellFriends != value) {
            tellFriends = value;
            AccountSettings account = Application.getInstance().user;
            ContactStore.getInstance().removeListener(this);
            if (value) {
                account.putExtra("tell", "yes");
                ContactStore.getInstance().addListener(this);
            } else {
                account.putExtra("tell", "no");
            }
            Application.getInstance().updateUser(this, account);
        }
    }

    /**
     * After a send, the account is marked told, so later instances start with tellFriends false.
     * This instance's flag is left as it is, but it stops listening for contacts.
     */
    public final void messageSent(final Message msg) {
        ContactStore.getInstance().removeListener(this);
        AccountSettings account = Application.getInstance().user;
        account.putExtra("told", "yes");
        Application.getInstance().updateUser(this, account);
    }

    public final void onConnected() {
    }

    public final void onDisconnected() {
    }

    public final byte getMessageType() {
        return 29;
    }

    public final void handleEvent(final MessageEnvelope msg) {
    }

    public final void receiveFailed() {
    }

    public final void sendFailed(final Message msg) {
    }

    public final void stateChanged(int status) {
    }

    public final void onContactsStored(Vector buddies) {
        boolean update = false;
        // Stops at the first buddy with status 39; only a batch holding one restarts the timer.
        for (int i = 0; !update && i < buddies.size(); i++) {
            if (((Buddy) buddies.elementAt(i)).status == 39) {
                update = true;
            }
        }
        if (update) {
            // Cancelling before scheduling restarts the ten-second delay. For example, changes at
            // 0 s and 4 s lead to a single send near 14 s.
            timer.cancel();
            timer.schedule(10000L);
        }
    }

    public final void onChanged() {
    }

    public final void onContactsUpdated(Vector buddies) {
    }

    public final void onContactAdded(final Buddy buddy) {
        timer.cancel();
        timer.schedule(10000L);
    }

    public final void onContactRemoved(final Buddy buddy) {
    }

    public final void onContactUpdated(final Buddy buddy) {
        timer.cancel();
        timer.schedule(10000L);
    }

    public final String getName() {
        return "tafs";
    }

    public final PendingMessage getSubscription() {
        return null;
    }

    public final ListItemSource getDefaultResult() {
        return null;
    }

    public final ListItemSource process(final PendingMessage message, final Packet packet) {
        return null;
    }

    public final void handle(final Scheduler event) {
        event.cancel();
        sendInvites();
    }

    private void sendInvites() {
        // The flag is checked again at send time because setTellFriends(false) may have run after
        // the timer was scheduled.
        if (tellFriends) {
            Vector buddies = ContactStore.getInstance().all();
            ServiceFactory.getInstance();
            XmlDocument xdoc = ServiceFactory.createContext();
            Element e = xdoc.createElement((short) 30);
            xdoc.setRoot(e);
            AccountSettings account = Application.getInstance().user;
            e.setAttribute((short) 31, account.getAccount("msn").address);
            e.setAttribute((short) 32, account.name);
            Buddy buddy;
            Enumeration enumeration = buddies.elements();
            try {
                while (enumeration.hasMoreElements()) {
                    buddy = (Buddy) enumeration.nextElement();
                    // Buddies with status 40 are left out, and an alias is attached only when one
                    // is present.
                    if (buddy.status != 40) {
                        Element invite = xdoc.createElement((short) 33);
                        e.setChild(invite);
                        invite.setAttribute((short) 31, buddy.id);
                        if (buddy.alias != null) {
                            invite.setAttribute((short) 32, buddy.alias);
                        }
                    }
                }
                // The message is sent even when no buddy qualifies; the root then carries only the
                // sender's address and name.
                Message message = new Message();
                message.type = getMessageType();
                message.payload = xdoc;
                ConnectionManager.getInstance().send(message, this);
            } catch (ProtocolException e2) {
                if (log.warningEnabled) {
                    log.warningError("tellAFriend: sendBuddiesGot unexpected exception", e2);
                }
            }
        }
    }
}
