package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Container object for all kinds of settings.
 */
public final class AccountSettings {
    public String name = "";
    /**
     * Read by the MIDlet on resume to choose between full setup and a display reset.
     */
    public boolean dirty;
    public final UserInfo serverInfo = new UserInfo();
    public final Hashtable extraProps = new Hashtable();

    /**
     * A hashtable containing accounts.
     */
    private final Hashtable accounts = new Hashtable();
    public final MessageCache stats = new MessageCache();

    /**
     * The current status of the client.
     */
    public byte mode = 36;
    public byte previousMode = 39;
    public boolean loggedIn;
    /**
     * Must stay non-null: setLoggedIn(false) writes to it.
     */
    public Proxy proxyConfig = new Proxy(false, null);
    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Constructor.
     */
    public AccountSettings() {
        // test accounts on the emulator
        // GIP account
        final String platform = System.getProperty("microedition.platform");
        // On the emulator two test accounts and a logged-in state are preloaded; fromDocument also
        // starts from a new instance, so stored accounts with the same titles replace them.
        if (platform != null && platform.indexOf("SDK") != -1) {
            this.name = "Tester";
            Account account = new Account();
            account.enabled = true;
            account.address = "test.user@mail.example";
            account.password = "PASSWORD";
            account.title = "gip";
            addAccount(account);
            // MSN account
            account = new Account();
            account.enabled = true;
            account.address = "test.user@mail.example";
            account.password = "PASSWORD";
            account.title = "msn";
            addAccount(account);
            // we are logged in
            this.serverInfo.birthYear = 1975;
            // Goes through setLoggedIn; on devices loggedIn stays false and the stored status is
            // left alone.
            setLoggedIn(true);
        }
    }

    /**
     * Set mode. Store the previous.
     * @param mode
     */
    public final void setMode(byte mode) {
        // Setting the same mode again keeps previousMode, so it always holds the last different
        // mode.
        if (mode != this.mode) {
            this.previousMode = this.mode;
            this.mode = mode;
        }
    }

    /**
     * Add an account to the client.
     * @param account
     */
    public final void addAccount(Account account) {
        // Accounts are keyed by title; an account with an existing title replaces the old one.
        this.accounts.put(account.title, account);
    }

    /**
     * Get an account.
     * @param name
     * @return the requested account
     */
    public final Account getAccount(String name) {
        return (Account) this.accounts.get(name);
    }

    /**
     * Get a listing of the available accounts.
     * @return a vector with Account objects
     */
    private Vector accountList() {
        // Hashtable order is unspecified, so account elements are written in no stable order.
        Vector list = new Vector();
        // collect from hashtable
        Enumeration e = this.accounts.elements();
        while (e.hasMoreElements()) {
            list.addElement(e.nextElement());
        }
        return list;
    }

    /**
     * Build the settings document.
     * @return the document
     * @throws ProtocolException
     */
    public final XmlDocument buildProfile() throws ProtocolException {
        // The profile carries only the name, server info, language and country; no accounts,
        // passwords, login flag or proxy.
        XmlDocument doc = ServiceFactory.getInstance().createContext();
        Element root = doc.createElement((short) 8901);
        doc.setRoot(root);
        root.setAttribute((short) 8902, this.name);

        // server info
        Element server = doc.createElement((short) 8905);
        root.setChild(server);
        // store fixed values
        server.setAttribute((short) 8906, this.serverInfo.gender);
        server.setAttribute((short) 8907, this.serverInfo.birthYear);
        server.setAttribute((short) 8908, this.serverInfo.status);
        server.setAttribute((short) 8909, this.serverInfo.nickname);
        // language and region
        server.setAttribute((short) 8916, Localizer.getInstance().getCurrentLanguage().value);
        server.setAttribute((short) 8917, Localizer.getInstance().getCountry().code);

        return doc;
    }

    /**
     * Build a snapshot the settings document.
     * @return the document
     * @throws ProtocolException
     */
    public final XmlDocument buildSnapshot() throws ProtocolException {
        XmlDocument doc = ServiceFactory.getInstance().createContext();
        Element root = doc.createElement((short) 8901);
        doc.setRoot(root);
        root.setAttribute((short) 8902, this.name);

        // flag if user is logged in or not, this is stored as a config value
        if (this.loggedIn) {
            // Stored as 1 or 0; fromDocument treats only 1 as logged in.
            root.setAttribute((short) 8915, 1);
        } else {
            root.setAttribute((short) 8915, 0);
        }

        // server info
        Element server = doc.createElement((short) 8905);
        root.setChild(server);
        // store fixed values
        server.setAttribute((short) 8906, this.serverInfo.gender);
        server.setAttribute((short) 8907, this.serverInfo.birthYear);
        server.setAttribute((short) 8908, this.serverInfo.status);
        server.setAttribute((short) 8909, this.serverInfo.nickname);

        // convert each account
        Enumeration e = accountList().elements();
        while (e.hasMoreElements()) {
            Element account = doc.createElement((short) 8910);
            root.setChild(account);
            Account next = (Account) e.nextElement();
            account.setAttribute((short) 8911, next.title);
            account.setAttribute((short) 8912, next.address);
            account.setAttribute((short) 8913, next.password);
            // Written as "true" or "false"; fromDocument accepts only the exact string "true" as
            // enabled.
            account.setAttribute((short) 8914, String.valueOf(next.enabled));
        }

        if (this.proxyConfig != null) {
            Element proxyElement = doc.createElement((short) 8919);
            root.setChild(proxyElement);
            if (this.proxyConfig.enabled) {
                // Attribute 8915 is reused here for the proxy flag, with the same 1/0 meaning.
                proxyElement.setAttribute((short) 8915, 1);
            } else {
                proxyElement.setAttribute((short) 8915, 0);
            }
            // The address attribute is optional; fromDocument checks for it before reading.
            if (this.proxyConfig.address != null) {
                proxyElement.setAttribute((short) 8920, this.proxyConfig.address);
            }
        }

        // extra attributes that are stored locally
        if (this.extraProps.size() > 0) {
            DataElement extras = doc.createElement((short) 8922);
            root.setChild(extras);
            Enumeration keys = this.extraProps.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) this.extraProps.get(key);
                if ((key != null) && (value != null)) {
                    Element extra = doc.createElement((short) 8921);
                    extras.setChild(extra);
                    extra.setAttribute((short) 8923, key);
                    extra.setAttribute((short) 8924, value);
                }
            }
        }
        return doc;
    }

    /**
     * Construct a settings object from the document.
     * @param doc
     * @return the settings object
     * @throws ProtocolException
     */
    public static AccountSettings fromDocument(XmlDocument doc) throws ProtocolException {
        AccountSettings settings = new AccountSettings();
        // Fields are read in order; a runtime failure stops reading and returns what was filled so
        // far, e.g. a document without the login flag keeps its accounts but skips proxy and
        // extras.
        try {
            int id;
            Element root = doc.getRoot();
            // user Id
            settings.name = root.getAttribute((short) 8902).readString();
            // server
            Element server = (Element) root.getElementsByType((short) 8905).get(0);
            settings.serverInfo.birthYear = server.getAttribute((short) 8907).readInt();
            // Gender is narrowed to a byte.
            settings.serverInfo.gender = (byte) server.getAttribute((short) 8906).readInt();
            settings.serverInfo.nickname = server.getAttribute((short) 8909).readString();
            settings.serverInfo.status = server.getAttribute((short) 8908).readString();
            // accounts
            ElementList accounts = root.getElementsByType((short) 8910);
            for (int i = 0; i < accounts.size(); i++) {
                Account account = new Account();
                Element element = (Element) accounts.get(i);
                account.title = element.getAttribute((short) 8911).readString();
                account.address = element.getAttribute((short) 8912).readString();
                account.password = element.getAttribute((short) 8913).readString();
                String enabled = element.getAttribute((short) 8914).readString();
                if ((enabled != null) && enabled.equals(Boolean.TRUE.toString())) {
                    account.enabled = true;
                } else {
                    account.enabled = false;
                }
                settings.addAccount(account);
            }
            // is logged in?
            id = root.getAttribute((short) 8915).readInt();
            if (id == 1) {
                settings.setLoggedIn(true);
            } else {
                settings.setLoggedIn(false);
            }
            // proxy config
            ElementList proxyElements = root.getElementsByType((short) 8919);
            // Only the first proxy element and, below, the first extras element are read.
            if (proxyElements.size() > 0) {
                Element proxyElement = (Element) proxyElements.get(0);
                boolean enabled = false;
                String address = null;
                id = proxyElement.getAttribute((short) 8915).readInt();
                if (id == 1) {
                    enabled = true;
                }
                if (proxyElement.getAttribute((short) 8920) != null) {
                    address = proxyElement.getAttribute((short) 8920).readString();
                }
                settings.proxyConfig = new Proxy(enabled, address);
            }
            // local, unimportant attributes
            ElementList extras = root.getElementsByType((short) 8922);
            if (extras.size() > 0) {
                Element extra = (Element) extras.get(0);
                ElementList props = extra.getElementsByType((short) 8921);
                for (int i = 0; i < props.size(); i++) {
                    Element prop = (Element) props.get(i);
                    settings.putExtra(prop.getAttribute((short) 8923).readString(), prop.getAttribute((short) 8924).readString());
                }
            }
        } catch (RuntimeException re) {
            // catch any old exception
            // uninitialized client, init with null values
        }
        return settings;
    }

    /**
     * Set the flag indicating that the user is logged in. When logged out,
     * the proxy is disabled and the stored status is cleared.
     * @param loggedIn
     */
    public final void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if (!this.loggedIn) {
            this.proxyConfig.enabled = false;
        }
        if (!this.loggedIn) {
            saveStatus(new TimestampedString());
        }
    }

    /**
     * Get the last saved status.
     * @return the status
     */
    public final TimestampedString getStatus() {
        TimestampedString status = new TimestampedString();
        if (this.loggedIn) {
            try {
                // Text is assigned before the timestamp is parsed, so a missing or bad "cust"
                // value can leave text set with the default timestamp.
                status.text = Config.getInstance().getValue("cus");
                status.timestamp = Long.parseLong(Config.getInstance().getValue("cust"));
            } catch (Exception e) {
                if (this.log.fineEnabled) {
                    this.log.fineError("No status stored. ", e);
                }
            }
        }
        return status;
    }

    /**
     * Save the status config value.
     * @param status
     */
    public static void saveStatus(TimestampedString status) {
        Config.getInstance().setValue("cus", status.text);
        // Stored as decimal text so getStatus can read it back with Long.parseLong.
        Config.getInstance().setValue("cust", String.valueOf(status.timestamp));
    }

    /**
     * Set an extra value.
     * @param key
     * @param value
     */
    public final void putExtra(String key, String value) {
        this.extraProps.put(key, value);
    }

    /**
     * Get an extra value.
     * @param key
     * @return the value
     */
    public final String getExtra(String key) {
        return (String) this.extraProps.get(key);
    }
}
