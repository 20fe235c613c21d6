/*
 * Requests and posts blog entries as type 71 messages over ConnectionManager, and delivers replies
 * to the DataListener from the latest request. Each request builds an XML document from
 * ServiceFactory and sends it with this service as listener. handleEvent accepts only replies
 * whose root has type 32. Entries for the user's own msn address go into the account's stats, and
 * entries for a known buddy go into that buddy's messageQueue. A reply without an account
 * attribute reports null for the last requested account.
 */
package unnamed;

final public class BlogService implements MessageListener {
    private String blogName;

    private static BlogService instance;

    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Replaced by each requestEntriesSince call, so only the latest requester receives replies and
     * failure notices.
     */
    private DataListener callback;

    public synchronized static BlogService getInstance() {
        if (instance == null) {
            instance = new BlogService();
        }
        return instance;
    }

    private BlogService() {
        ConnectionManager.getInstance().addListener(this);
    }

    public final byte getMessageType() {
        return 71;
    }

    public final void stateChanged(int status) {}

    public final void messageSent(Message message) {}

    /**
     * Relies on callback having been set by an earlier requestEntriesSince; postEntry does not set
     * it.
     */
    public final void sendFailed(Message message) {
        callback.onClose();
    }

    public final void requestEntries(DataListener call, String buddyAccount) {
        requestEntriesSince(call, buddyAccount, -1L);
    }

    public final void requestEntriesPage(DataListener call, String buddyAccount, int page) {
        requestEntriesSince(call, buddyAccount, -1L);
    }

    public final void requestEntriesSince(DataListener call, String account, long version) {
        callback = call;
        // Kept so that a reply lacking an account attribute can still be reported against this
        // account.
        blogName = account;

        ServiceFactory.getInstance();
        XmlDocument data = ServiceFactory.createContext();
        Element p = data.createElement((short) 31);
        data.setRoot(p);
        p.setAttribute((short) 37, account);
        p.setAttribute((short) 38, 10);
        p.setAttribute((short) 35, version);

        Message msg = new Message();
        msg.payload = data;
        msg.type = 71;
        ConnectionManager.getInstance().send(msg, this);
    }

    public final void postEntry(String userId, TimestampedString entry) {
        blogName = userId;

        ServiceFactory.getInstance();
        XmlDocument data = ServiceFactory.createContext();
        Element p = data.createElement((short) 39);
        data.setRoot(p);
        p.setAttribute((short) 37, userId);
        p.setAttribute((short) 36, entry.text);
        p.setAttribute((short) 35, entry.timestamp);

        Message msg = new Message();
        msg.payload = data;
        msg.type = 71;
        ConnectionManager.getInstance().send(msg, this);
    }

    public final void handleEvent(MessageEnvelope event) {
        if (log.fineEnabled) {
            log.fine("newData: \n" + event.body);
        }
        Element response = event.body.getRoot();
        // Any other root type is dropped without calling the listener.
        if (response.getType() != 32) {
            return;
        }
        if (response.getAttribute((short) 37) != null) {

            try {
                String receivedFor = response.getAttribute((short) 37).readString();

                AccountSettings account = Application.getInstance().user;

                // The user's own address is checked first, so it is never looked up as a buddy.
                if (receivedFor.equals(account.getAccount("msn").address)) {
                    // The old list is cleared before refilling; a reply with no type 34 elements
                    // leaves it empty but still notifies the listener.
                    account.stats.clear();
                    ElementList list = response.getElementsByType((short) 34);
                    for (int i = 0; i < list.size(); i++) {
                        TimestampedString blog = new TimestampedString();
                        // A ProtocolException on one entry skips only that entry; the remaining
                        // entries are still stored.
                        try {
                            blog.text = ((Element) list.get(i)).getAttribute((short) 36).readString();
                            blog.timestamp = ((Element) list.get(i)).getAttribute((short) 35)
                                    .readLong();
                            account.stats.store(blog);
                            if (log.fineEnabled) {
                                log.fine(blog.text);
                            }
                        } catch (ProtocolException e) {
                            if (log.warningEnabled) {
                                log.warningError("newData: Unable to parse and retrieve blogs: " + event.body, e);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onData(account.getAccount("msn").address, account.stats);
                    }
                    return;
                }

                // If the account is neither the user's nor a known buddy, the reply is dropped and
                // the listener is not called.
                Buddy buddy = ContactStore.getInstance().findByKey(receivedFor);
                if (buddy != null) {
                    buddy.messageQueue.clear();
                    ElementList list = response.getElementsByType((short) 34);
                    for (int i = 0; i < list.size(); i++) {
                        TimestampedString blog = new TimestampedString();
                        try {
                            blog.text = ((Element) list.get(i)).getAttribute((short) 36).readString();
                            blog.timestamp = ((Element) list.get(i)).getAttribute((short) 35)
                                    .readLong();
                            buddy.messageQueue.store(blog);
                            if (log.fineEnabled) {
                                log.fine(blog.text);
                            }
                        } catch (ProtocolException e) {
                            if (log.warningEnabled) {
                                log.warningError("newData: Unable to parse and retrieve blogs: " + event.body, e);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onData(buddy.id, buddy.messageQueue);
                    }
                    return;
                }
            } catch (ProtocolException e) {
                if (log.warningEnabled) {
                    log.warningError("newData: Unable to parse and retrieve blogs: " + event.body, e);
                }
            }
        } else if (callback != null) {
            // no blog id in the answer: report an empty result for the last requested blog
            callback.onData(blogName, null);
        }
    }

    public final void receiveFailed() {
        callback.onClose();
    }

    public final void onConnected() {}

    public final void onDisconnected() {}
}
