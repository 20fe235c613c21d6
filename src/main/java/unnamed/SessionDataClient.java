/*
 * Singleton client for the session-data exchange. The constructor registers it with
 * ConnectionManager. register stores the listener and sends a type 31 request carrying the app
 * version. handleEvent turns a type 32 reply into a ServerReply and passes it to that listener. A
 * failed send is reported to the listener through showError.
 */
package unnamed;

/**
 * Requests the session data from the server and passes
 * the reply to the registered listener.
 */
public final class SessionDataClient implements MessageListener {

    private static SessionDataClient instance;
    /**
     * Set by register and called back by handleEvent and sendFailed.
     */
    private UpdateAlert listener;
    private final Logger log = Logger.getLogger(getClass().getName());

    private SessionDataClient() {
        ConnectionManager.getInstance().addListener(this);
    }

    public static synchronized SessionDataClient getInstance() {
        if (instance == null) {
            instance = new SessionDataClient();
        }

        return instance;
    }

    public final void register(UpdateAlert svc) {

        // The listener is stored before sending, so it is in place when the reply arrives.
        listener = svc;

        XmlDocument context = ServiceFactory.getInstance().createContext();

        Element getSessionData = context.createElement((short) 31);
        context.setRoot(getSessionData);

        // AppConfig.getInstance() builds the AppConfig singleton if needed, which reads the module
        // list and sets the log prefix. getAppVersion returns "" when the MIDlet version cannot be
        // read.
        getSessionData.setAttribute((short) 33, AppConfig.getInstance().getAppVersion());
        getSessionData.setAttribute((short) 38, 1);

        Message method = new Message();

        method.payload = context;
        // Type 30 matches getMessageType.
        method.type = getMessageType();

        ConnectionManager.getInstance().send(method, this);
    }

    public final void messageSent(Message message) {
    }

    public final void onConnected() {
    }

    public final void onDisconnected() {
    }

    public final byte getMessageType() {
        return 30;
    }

    public final void handleEvent(MessageEnvelope event) {
        XmlDocument envelope = event.body;

        Element data = envelope.getRoot();

        // Roots of any type other than 32 are ignored, and no reply reaches the listener.
        if (data.getType() == 32) {
            ServerReply status = new ServerReply();

            try {
                Attribute attribute = data.getAttribute((short) 34);

                // Attribute 34 holds the status code, narrowed to a byte.
                status.code = (byte)attribute.readInt();

                if (data.getAttribute((short) 33) != null) {
                    // not used yet
                    String sid = data.getAttribute((short) 33).readString();
                }

                String motd = "";

                if (data.getAttribute((short) 37) != null) {
                    motd = data.getAttribute((short) 37).readString();
                }

                if (data.getAttribute((short) 35) != null) {
                    // Attribute 35, when present, becomes the reply message. Otherwise the message
                    // keeps the ServerReply default.
                    status.message = data.getAttribute((short) 35).readString();
                }


                listener.handleReply(status);
            } catch (ProtocolException e) {
                if (log.warningEnabled) {
                    log.warningError("newData: "
                                 + "Unable to parse message: " + envelope, e);
                }
                // On a parse failure the listener still gets a reply, a default ServerReply, so it
                // is not left waiting.
                listener.handleReply(new ServerReply());
            }

        }

    }

    public final void receiveFailed() {
    }

    public final void sendFailed(Message message) {
        if (listener != null) {
            listener.showError();
        }
    }

    public final void stateChanged(int status) {
    }

}
