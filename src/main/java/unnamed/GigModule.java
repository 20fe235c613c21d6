/*
 * Singleton service that asks the server for a gig for the signed-in user and turns the reply into
 * a GigItem shown on GigScreen. The constructor registers it with ConnectionManager and
 * Application, so onAdded runs when a user account is added. onAdded then builds an XML document
 * with root element 1975 holding the user's "gip" account address and sends it as message type 37.
 * handleEvent ignores any root other than 1977, copies the optional attributes into a GigItem, and
 * hands the item to GigScreen only when both title and text are present. The other listener and
 * service callbacks do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GigModule implements GService, MessageListener, ConnectionListener {

    private static GigModule instance;
    private ConnectionManager session;
    private Logger log = Logger.getLogger(getClass().getName());

    private GigModule() {
        session = ConnectionManager.getInstance();
        session.addListener(this);
        Application.getInstance().addListener(this);
    }

    /**
     * Lazily creates the single instance. It is synchronized so that two threads calling at once
     * cannot each build one and register duplicate listeners.
     */
    public static synchronized GigModule getInstance() {
        if (instance == null) {
            instance = new GigModule();
        }
        return instance;
    }

    public final String getName() {
        return "gig";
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

    public final void messageSent(final Message message) {
    }

    public final void onConnected() {
    }

    public final void onDisconnected() {
    }

    /**
     * This is the same type number that onAdded puts on its outgoing request.
     */
    public final byte getMessageType() {
        return 37;
    }

    public final void handleEvent(final MessageEnvelope msg) {

        Element e = msg.body.getRoot();
        // Only a root element of type 1977 is handled; any other root returns before an attribute
        // is read.
        if (e.getType() != 1977) {
            return;
        }
        try {

            // exists becomes true only when both 1978 and 1979 are present. Without them the item
            // is dropped at the end, even if images or links were read.
            boolean exists = false;
            GigItem gig = new GigItem();
            if (e.getAttribute((short) 1978) != null && e.getAttribute((short) 1979) != null) {
                gig.title = e.getAttribute((short) 1978).readString();
                gig.text = e.getAttribute((short) 1979).readString();
                exists = true;
            }

            if (e.getAttribute((short) 1981) != null) {
                e.getAttribute((short) 1981).readString();
            }

            // Icon decoding is best effort. A missing attribute or undecodable bytes throws, the
            // exception is swallowed, gig.image stays unset, and parsing goes on.
            try {
                byte[] icon = e.getAttribute((short) 1980).readBytes();
                gig.image = Image.createImage(icon, 0, icon.length);
            } catch (Exception ignored) {
            }

            if (e.getAttribute((short) 1982) != null) {
                gig.source = e.getAttribute((short) 1982).readString();
            }

            if (e.getAttribute((short) 1983) != null) {
                gig.link = e.getAttribute((short) 1983).readString();
            }

            try {
                byte[] largeIcon = e.getAttribute((short) 1984).readBytes();
                gig.textImage = Image.createImage(largeIcon, 0, largeIcon.length);
            } catch (Exception ignored) {
            }

            // Only the presence of 1985 matters; its value is never read.
            if (e.getAttribute((short) 1985) != null) {
                gig.direct = true;
            }

            if (exists) {
                GigScreen.getInstance().setGig(gig);
            }
        } catch (ProtocolException ex) {
            log.warningError("newData: Unable to read the gig", ex);
        } catch (Exception e2) {
            log.warningError("newData: Unable to read the gig", e2);
        }
    }

    public final void receiveFailed() {
    }

    public final void sendFailed(final Message msg) {
    }

    public final void stateChanged(int status) {
    }

    public final void onAdded(final AccountSettings user) {
        if (log.infoEnabled) {
            log.info("userLoggedIn: " + user.name);
        }
        ServiceFactory.getInstance();
        XmlDocument xdoc = ServiceFactory.createContext();
        Element e = xdoc.createElement((short) 1975);
        e.setAttribute((short) 1976, user.getAccount("gip").address);
        xdoc.setRoot(e);
        Message gigMsg = new Message();
        gigMsg.type = 37;
        gigMsg.payload = xdoc;
        // this is passed as the listener for the send outcome. messageSent and sendFailed here
        // take no action; the reply arrives separately through handleEvent.
        session.send(gigMsg, this);
    }

    public final void onRemoved(AccountSettings user) {
    }

    public final void onChanged(AccountSettings user) {
    }
}
