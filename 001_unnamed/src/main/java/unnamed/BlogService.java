package unnamed;

final public class BlogService implements MessageListener {
    private String blogName;

    private static BlogService instance;

    private final Logger log = Logger.getLogger(getClass().getName());

    private ItemListener callback;

    public synchronized static BlogService getInstance() {
        if (instance == null) {
            instance = new BlogService();
        }
        return instance;
    }

    private BlogService() {
        Network.getInstance().addListener(this);
    }

    public final byte getStatus() {
        return 71;
    }

    public final void setStatus(int status) {}

    public final void addBuddy(Message2 added) {}

    public final void removeBuddy(Message2 removed) {
        callback.onClose();
    }

    public final void requestEntries(ItemListener call, String buddyAccount) {
        requestEntriesSince(call, buddyAccount, -1L);
    }

    public final void requestEntriesPage(ItemListener call, String buddyAccount, int page) {
        requestEntriesSince(call, buddyAccount, -1L);
    }

    public final void requestEntriesSince(ItemListener call, String account, long version) {
        callback = call;
        blogName = account;

        AppSettings.getInstance();
        Packet data = AppSettings.createContext();
        Message p = data.createElement((short) 31);
        data.setRoot(p);
        p.setAttribute((short) 37, account);
        p.setAttribute((short) 38, 10);
        p.setAttribute((short) 35, version);

        Message2 msg = new Message2();
        msg.payload = data;
        msg.type = 71;
        Network.getInstance().send2(msg, this);
    }

    public final void postEntry(String userId, BlogEntry entry) {
        blogName = userId;

        AppSettings.getInstance();
        Packet data = AppSettings.createContext();
        Message p = data.createElement((short) 39);
        data.setRoot(p);
        p.setAttribute((short) 37, userId);
        p.setAttribute((short) 36, entry.text);
        p.setAttribute((short) 35, entry.timestamp);

        Message2 msg = new Message2();
        msg.payload = data;
        msg.type = 71;
        Network.getInstance().send2(msg, this);
    }

    public final void handleEvent(Connection2 event) {
        if (log.fineEnabled) {
            log.fine("newData: \n" + event.body);
        }
        Message response = event.body.getRoot();
        if (response.getType() != 32) {
            return;
        }
        if (response.getAttribute((short) 37) != null) {

            try {
                String receivedFor = response.getAttribute((short) 37).readString();

                User account = Application.getInstance().user;

                if (receivedFor.equals(account.getAccount("msn").url)) {
                    account.stats.clear();
                    NodeList list = response.getElementsByType((short) 34);
                    for (int i = 0; i < list.size(); i++) {
                        BlogEntry blog = new BlogEntry();
                        try {
                            blog.text = ((Message) list.get(i)).getAttribute((short) 36).readString();
                            blog.timestamp = ((Message) list.get(i)).getAttribute((short) 35)
                                    .readLong();
                            account.stats.add(blog);
                            if (log.fineEnabled) {
                                log.fine(blog.text);
                            }
                        } catch (MdomException e) {
                            if (log.warningEnabled) {
                                log.warningError("newData: Unable to parse and retrieve blogs: " + event.body, e);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onData(account.getAccount("msn").url, account.stats);
                    }
                    return;
                }

                BuddyEntry buddy = BuddyService.getInstance().findByKey(receivedFor);
                if (buddy != null) {
                    buddy.messageQueue.clear();
                    NodeList list = response.getElementsByType((short) 34);
                    for (int i = 0; i < list.size(); i++) {
                        BlogEntry blog = new BlogEntry();
                        try {
                            blog.text = ((Message) list.get(i)).getAttribute((short) 36).readString();
                            blog.timestamp = ((Message) list.get(i)).getAttribute((short) 35)
                                    .readLong();
                            buddy.messageQueue.add(blog);
                            if (log.fineEnabled) {
                                log.fine(blog.text);
                            }
                        } catch (MdomException e) {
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
            } catch (MdomException e) {
                if (log.warningEnabled) {
                    log.warningError("newData: Unable to parse and retrieve blogs: " + event.body, e);
                }
            }
        } else {
            // no blog id in the answer: report an empty result for the last requested blog
            callback.onData(blogName, null);
        }
    }

    public final void show() {
        callback.onClose();
    }

    public final void pause() {}

    public final void resume() {}
}
