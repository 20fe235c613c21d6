/*
 * Runs the sign-in flow as a single shared controller: it connects to a server, sends type-90 XML
 * requests and reacts to their replies and to connection status changes. refresh leads to login,
 * which either connects (and stateChanged then calls sendLogin on status 6004) or calls sendLogin
 * at once. handleEvent reads the reply, passes embedded components to the registered GService
 * handlers and ends in onReset, an alert, an update prompt or the settings screen. With no usable
 * stored account, sendLogin opens a four-step setup wizard, whose account and license checks come
 * back through handleEvent and onEvent. The loggingIn flag is shared by all these paths: it blocks
 * a second login and keeps the progress thread animating until some outcome clears it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Registers itself with the connection and the application controller when constructed, so
 * getInstance is the only way to create it.
 */
public final class LoginController implements MessageListener, Runnable,
        Deferred, ResultListener,
        EventListener, Refreshable, KeyListener {
    /**
     * Replaced with a new form on every login call; the status and failure handlers write their
     * messages into whichever form is current.
     */
    public LoginForm loginScreen;
    // progress phase: 63432 while signing in, 63433 while loading modules
    private int state = -1;
    /**
     * Index of the next fallback server to try on status 6007; set back to 0 once a connection
     * succeeds.
     */
    private int retryCount = 0;
    /**
     * Filled from serverStore the first time status 6007 arrives, then kept for later attempts.
     */
    private TypedValue[] servers;
    private final Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Maps a subscription's type byte, boxed as a Byte, to its service and request; sendLogin
     * fills it and the code-1 reply in handleEvent reads it.
     */
    private final Hashtable gServiceHandlers = new Hashtable();
    private ServerUrlFinder serverStore = new ServerUrlFinder();
    /**
     * The address execute connects to; set from a redirect value in a login reply or from the
     * fallback server list.
     */
    private TypedValue currentServer;
    private boolean loggingIn;
    /**
     * run keeps looping only while this field refers to the running thread, so each new login's
     * thread makes the previous one stop.
     */
    private Thread progressThread;
    /**
     * Set when the wizard starts, so the next sendLogin adds registration data and service names.
     */
    private boolean needsAccount;
    /**
     * Set on a successful login reply and cleared as soon as any service handler returns a result;
     * onReset picks its path by this flag.
     */
    private boolean gServicesPending;
    private int progress;
    /**
     * Receives the results built from validation replies; each send replaces it, so only the
     * latest caller is told.
     */
    private EventListener resultListener;
    private ProfileWizardForm profileStep;
    private ServiceLoginForm msnStep;
    private ServiceLoginForm gipStep;
    private LoginForm checkScreen;
    /**
     * Kept so onSwitch can decide, when pound is pressed on the check screen, which wizard step
     * comes next.
     */
    private TextEntry lastResult;
    private AccountSettings account;
    private EulaForm eulaStep;
    private static final Localizer strings;
    private static final ConnectionManager connection;
    private static LoginController instance;

    static {
        strings = Localizer.getInstance();
        connection = ConnectionManager.getInstance();
    }

    /**
     * Synchronized so that two first calls cannot build two instances, each of which would
     * register as a listener.
     */
    public static synchronized LoginController getInstance() {
        if (null == LoginController.instance) {
            LoginController.instance = new LoginController();
        }
        return LoginController.instance;
    }

    private LoginController() {
        connection.addListener(this);
        ApplicationController.getInstance().register(this);
    }

    public void onResult(final StatusEvent r) {
    }

    /**
     * Starts a login against the stored server address; reset clears loggingIn first so that this
     * call is not ignored by login.
     */
    public void refresh() {
        final TypedValue info = ServerUrlFinder.loadServerUrl();

        this.login(info);
    }

    private void login(final TypedValue info) {
        // A login already in progress makes repeated calls do nothing; the flag is cleared only by
        // an outcome handler or by reset and onSwitch.
        if (loggingIn) return;
        if (log.fineEnabled) {
            log.fine("login: URL: " + info.value);
        }
        loggingIn = true;
        progress = 0;
        loginScreen = new LoginForm(this);

        // For app type 39 without an enabled proxy, the status line shows the trial days left.
        if (AppConfig.getInstance().getAppType() == 39 &&
                !Application.getInstance().user.proxyConfig.enabled) {
            try {
                // trial_expire holds an expiry time in milliseconds; dividing by 86400000, the
                // milliseconds in a day, truncates, so 1.5 days left shows 1 and a past expiry
                // shows 0.
                final long daysLeft = (Long.parseLong(Config.getInstance().getLocalValue("trial_expire")) -
                        System.currentTimeMillis()) / 86400000;
                String trialMsg = "0";
                if (daysLeft > 0) {
                    trialMsg = String.valueOf(daysLeft);
                }
                loginScreen.statusText = strings.get("trial") + " " + trialMsg + " " +
                        strings.get("days");
            } catch (Exception e) {
                loginScreen.statusText = strings.get("trial");
            }
        }
        loginScreen.pushScreen(null, null);
        loginScreen.setProgress(0);
        // When not connected, the login request is sent later, from stateChanged once status 6004
        // reports the connection.
        if (!connection.connected) {
            loginScreen.setMessage(strings.get("LoS.connecting"));
            connection.resetReconnect();
            connection.connect(info);
        } else {
            loginScreen.setMessage(strings.get("LoS.sign_in"));
            this.sendLogin();
        }
        // Started after the request or connection is under way; it animates the bar until
        // loggingIn is cleared.
        progressThread = new Thread(this);
        progressThread.start();
    }

    /**
     * Step 2 of the wizard; the form is built once and reused on later visits.
     */
    public void showProfileStep() {
        if (null == profileStep) {
            profileStep = new ProfileWizardForm(this, "2(4)");
        }
        profileStep.pushScreen(null, null);
    }

    /**
     * Saves the profile entered in step 2, then shows step 3 with the profile form as its back
     * target.
     */
    public void startMsnSignup(final AccountSettings profileStep2Screen) {
        Application.getInstance().updateUser(this, profileStep2Screen);
        if (null == msnStep) {
            msnStep = new ServiceLoginForm(this, "msn", "3(4)");
        }
        msnStep.pushScreen(profileStep, null);
    }

    /**
     * Saves the settings, shows a check screen and sends a validation request for one account; the
     * reply reaches onEvent through handleEvent because this controller is passed as the listener.
     */
    public void checkAccount(final AccountSettings newAccount, final String accountType) {
        account = newAccount;
        Application.getInstance().updateUser(this, newAccount);
        final Account acctInfo = newAccount.getAccount(accountType);

        if (null == checkScreen) {
            checkScreen = new LoginForm(this);
        }
        // The shown name is the upper-cased type string unless the type is gip, which has its own
        // display name.
        String typeName = "msn".toUpperCase();
        if (accountType.equals("gip")) {
            typeName = "Chatnest";
        }
        checkScreen.setMessage(strings.get("LoS.chk") + " " + typeName);
        checkScreen.setBackText(strings.get("LoS.go_back"));
        checkScreen.show();
        checkScreen.pushScreen(DisplayController.getInstance().owner, null);
        this.sendValidateAccounts(this, acctInfo);
    }

    /**
     * Shows the outcome of an account or license check; the entry's number is the server's result
     * value and code 5602 marks a license reply, so success on a license enables the proxy. A
     * number not listed leaves the screen cleared without a message, yet the account is still
     * saved.
     */
    public void onEvent(final TextEntry msg) {
        lastResult = msg;
        checkScreen.clear();
        checkScreen.setProgress(100);
        switch (msg.number) {
            case 1: {
                if (msg.code == 5602) {
                    account.proxyConfig.enabled = true;
                }
                checkScreen.setMessage(strings.get("LoS.success"));
                break;
            }
            case 10:
            case 11: {
                checkScreen.setMessage(strings.get("LoS.incorrect"));
                break;
            }
            case 12: {
                checkScreen.setMessage(strings.get("LoS.user_taken"));
                break;
            }
            case 13: {
                checkScreen.setMessage(strings.get("LoS.unable_to_connect"));
                break;
            }
            case 14:
            case 16: {
                checkScreen.setMessage(strings.get("LoS.license_err"));
                account.proxyConfig.enabled = false;
                break;
            }
            case 15: {
                checkScreen.setMessage(strings.get("LoS.license_used"));
                account.proxyConfig.enabled = false;
                break;
            }
            case 17: {
                checkScreen.setMessage(strings.get("LoS.expired_short"));
                break;
            }
        }
        // Saves the account on every outcome, including the proxy flag changes made above.
        Application.getInstance().updateUser(this, account);
    }

    public void reset() {
        loggingIn = false;
        this.refresh();
    }

    /**
     * Builds a license-check request with the proxy address and the gip account address, plus a
     * trial marker when asked; the reply of root type 1238 is passed to l as an entry with code
     * 5602.
     */
    public final void sendValidateLicenseKey(final EventListener l, final AccountSettings acct, final boolean trial) {
        resultListener = l;
        final XmlDocument xmlDoc = ServiceFactory.getInstance().createContext();
        final Element entryTag = xmlDoc.createElement((short) 1236);
        xmlDoc.setRoot(entryTag);
        entryTag.setAttribute((short) 1237, acct.proxyConfig.address);
        // A missing gip account ends up here; the error is logged and the request goes out without
        // that attribute.
        try {
            entryTag.setAttribute((short) 1205, acct.getAccount("gip").address);
        } catch (Throwable e) {
            log.warningError("User name for GIP account must be set", e);
        }
        if (trial) {
            entryTag.setAttribute((short) 1239, 10);
        }

        final Message m = new Message();
        m.type = 90;
        m.payload = xmlDoc;
        if (log.fineEnabled) {
            log.fine("sendValidateLicenseKey: " + m.payload);
        }
        connection.send(m, this);
    }

    /**
     * Sends one account's title, address, encoded password and app version; the reply of root type
     * 1218 echoes the title, which onSwitch compares with the type strings gip and msn.
     */
    private void sendValidateAccounts(final EventListener r, final Account acctInfo) {
        resultListener = r;
        final XmlDocument xmlDoc = ServiceFactory.getInstance().createContext();
        final Element entryTag = xmlDoc.createElement((short) 1216);
        xmlDoc.setRoot(entryTag);
        final Element accountTag = xmlDoc.createElement((short) 1219);
        accountTag.setAttribute((short) 1217, acctInfo.title);
        accountTag.setAttribute((short) 1205, acctInfo.address);
        accountTag.setAttribute((short) 1204, KeyHolder.getInstance().encode(acctInfo.password));
        accountTag.setAttribute((short) 1203, AppConfig.getAppVersion());
        try {
            entryTag.setChild(accountTag);
        } catch (ProtocolException mde) {
            log.warningError("validateAccounts: ", mde);
        }

        final Message m = new Message();
        m.type = 90;
        m.payload = xmlDoc;
        if (log.fineEnabled) {
            log.fine("sendValidateAccounts: " + m.payload);
        }
        connection.send(m, this);
    }

    /**
     * Ends a successful sign-in: when no service handler produced a result, it sets the user mode
     * and, if the login screen is showing, clears the stored item before marking the user logged
     * in; otherwise it opens the user settings screen.
     */
    public void onReset() {
        loggingIn = false;
        if (gServicesPending) {
            if (DisplayController.getInstance().owner == loginScreen) {
                Application.getInstance().user.setMode((byte) 36);
                DisplayController.getInstance().storeItem(null, null);
            }
            Application.getInstance().setLoggedIn(true);
        } else {
            new UserSettingsScreen(this).pushScreen(null, null);
        }
    }

    public void messageSent(final Message msg) {
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    /**
     * Every request here is sent with type 90, and the connection routes replies of this type to
     * handleEvent.
     */
    public byte getMessageType() {
        return 90;
    }

    /**
     * Chooses by root element type: 1210 is the login reply, 1218 an account check and 1238 a
     * license check; any other type is ignored.
     */
    public void handleEvent(final MessageEnvelope msg) {
        if (log.fineEnabled) {
            log.fine("newData: " + msg.body);
        }
        Element root = msg.body.getRoot();
        final short type = root.getType();

        if (type == 1210) {
            try {
                // A redirect value other than full becomes the next server, tagged 76, and the
                // connection is made when the dispatcher runs execute; full ends the attempt with
                // a too-many message.
                if (root.getAttribute((short) 1212) != null) {
                    final String value = root.getAttribute((short) 1212).readString();
                    if (!"full".equals(value)) {
                        currentServer = new TypedValue(value, (byte) 76);
                        AsyncDispatcher.getInstance().post(this);
                        return;
                    }
                    loggingIn = false;
                    if (!loginScreen.isShown()) {
                        loginScreen.pushScreen(null, null);
                    }
                    loginScreen.setProgress(100);
                    loginScreen.setMessage(strings.get("LoS.too_many"));
                    loginScreen.pushScreen(null, null);
                    return;
                }
                // A missing or unreadable result code ends in one of the catch blocks below, which
                // show the communication error.
                final int code = root.getAttribute((short) 1207).readInt();
                switch (code) {
                    case 1: {
                        // Code 1 is success: each component is handed to the handler registered
                        // for its type, and components with no handler are skipped.
                        gServicesPending = true;
                        final ElementList components = root.getElementsByType((short) 1211);
                        for (int i = 0; i < components.size(); ++i) {
                            final Element e = (Element) components.get(i);
                            final Packet p = new Packet();
                            p.type = (byte) e.getAttribute((short) 1201).readInt();
                            p.element = (Element) e.getFirstElement();
                            SignInPair pair = (SignInPair) gServiceHandlers.get(new Byte(p.type));
                            if (null != pair) {
                                final ListItemSource result = pair.handler.process(pair.request, p);
                                if (null != result) {
                                    gServicesPending = false;
                                }
                            }
                        }

                        // When the reply carries this attribute, a follow-up request with the
                        // current language and the stored credentials' title and address is sent
                        // on the same message type.
                        if (root.getAttribute((short) 1223) != null) {
                            final Account credentials = ApplicationController.getInstance().getCredentials();
                            final XmlDocument emailEntryDoc = ServiceFactory.getInstance().createContext();
                            final Element emailEntry = emailEntryDoc.createElement((short) 1226);
                            emailEntryDoc.setRoot(emailEntry);
                            emailEntry.setAttribute((short) 1215, Localizer.getInstance().getCurrentLanguage().value);
                            emailEntry.setAttribute((short) 1224, credentials.title);
                            emailEntry.setAttribute((short) 1225, credentials.address);
                            final Message re = new Message();
                            re.type = this.getMessageType();
                            re.payload = emailEntryDoc;
                            connection.send(re, this);
                        }
                        if (AppConfig.getInstance().getAppType() == 39 &&
                                root.getAttribute((short) 1233) != null) {
                            try {
                                Config.getInstance().setValue("trial_expire", root.getAttribute((short) 1233).readString());
                            } catch (Exception e) {
                                log.warning("Unable to store trial expire time");
                            }
                        }
                        // The server can assign a proxy address; it replaces the user's proxy
                        // settings as enabled and is saved at once.
                        if (root.hasAttribute((short) 1240)) {
                            final AccountSettings localAccount = Application.getInstance().user;
                            localAccount.proxyConfig = new Proxy(true, root.getAttribute((short) 1240).readString());
                            Application.getInstance().updateUser(this, localAccount);
                        }
                        // Without an update link the sign-in finishes: through onReset if the
                        // login screen is shown, otherwise by clearing the flag and marking the
                        // user logged out.
                        if (root.getAttribute((short) 1209) == null) {
                            if (loginScreen.isShown()) {
                                this.onReset();
                            } else {
                                loggingIn = false;
                                Application.getInstance().setLoggedOut(true);
                            }
                            return;
                        }
                        // A link equal to the stored one was already offered, so no prompt
                        // appears; the new link is stored before prompting, so each link is
                        // offered once.
                        final String updateLink = root.getAttribute((short) 1209).readString();
                        final String storedLink = Config.getInstance().getLocalValue("version_link");
                        if (updateLink == null || updateLink.equals(storedLink)) {
                            if (loginScreen.isShown()) {
                                this.onReset();
                            } else {
                                loggingIn = false;
                                Application.getInstance().setLoggedOut(true);
                            }
                            return;
                        }
                        Config.getInstance().setValue("version_link", updateLink);

                        // The initializer builds and shows the update alert at once; the object is
                        // reachable only as the alert's command listener.
                        new CommandListener() {
                            private Command yesCommand;
                            private Command noCommand;
                            private Alert alert;
                            private ScreenController returnScreen;
                            private String url;

                            {
                                url = updateLink;
                                loginScreen.setFullScreenMode(false);
                                loginScreen.repaint();
                                this.alert = new Alert(LoginController.getStrings().get("LoS.download_title"),
                                        LoginController.getStrings().get("update_q"), null, AlertType.INFO);
                                this.alert.setCommandListener(this);
                                this.yesCommand = new Command(LoginController.getStrings().get("yes"), Command.OK, 1);
                                this.alert.addCommand(this.yesCommand);
                                this.noCommand =
                                        new Command(LoginController.getStrings().get("no"), Command.BACK, 0x10);
                                this.alert.addCommand(this.noCommand);
                                this.returnScreen = DisplayController.getInstance().owner;
                                DisplayController.getInstance().requestDisplay(this.returnScreen, this.alert, true);
                            }

                            // Yes opens the link through the item action handler and then exits
                            // unless auto-update is enabled; any other command, or a missing link,
                            // finishes the sign-in through onReset.
                            public void commandAction(final Command cmd, final Displayable d) {
                                DisplayController.getInstance().resetTimer();
                                if (cmd == this.yesCommand) {
                                    if (url != null) {
                                        new ItemActionHandler().handleAction(new TextStringItem(url));
                                        if (!Config.getInstance().isEnabled(Config.AUTO_UPDATE)) {
                                            ApplicationController.getInstance().exit();
                                        }
                                    } else {
                                        LoginController.this.onReset();
                                    }
                                } else {
                                    LoginController.this.onReset();
                                }
                            }
                        };
                        return;
                    }
                    // The server's own message in attribute 1234 replaces the default text; the
                    // display controller is locked after the alert.
                    case 1235: {
                        String error = strings.get("LoS.srv_down");
                        if (root.getAttribute((short) 1234) != null) {
                            error = root.getAttribute((short) 1234).readString();
                        }
                        loggingIn = false;
                        new InfoAlert(error);
                        DisplayController.getInstance().locked = true;
                        return;
                    }
                    // Same handling as above with a different default message.
                    case -6:
                    case -5: {
                        final String error = root.getAttribute((short) 1234) != null ? root.getAttribute((short) 1234).readString() :
                        strings.get("LoS.expired");
                        loggingIn = false;
                        new InfoAlert(error);
                        DisplayController.getInstance().locked = true;
                        return;
                    }
                    // Leaves full-screen mode first so that the alert is visible over the login
                    // form.
                    case -7: {
                        loggingIn = false;
                        ((Canvas) loginScreen).setFullScreenMode(false);
                        ((Canvas) loginScreen).repaint();
                        new InfoAlert(strings.get("LoS.expired"));
                        DisplayController.getInstance().locked = true;
                        return;
                    }
                    // Any other result code sends the user to the settings screen to change their
                    // details.
                    default: {
                        new UserSettingsScreen(this).pushScreen(null, null);
                        return;
                    }
                }
            } catch (ProtocolException e) {
                if (log.warningEnabled) {
                    log.warningError(
                            "newData: Unable to reteive mandantory attributes and elements from document. \n" + msg.body.toString(),
                            e);
                }
                loggingIn = false;
                loginScreen.setMessage(strings.get("LoS.com_err"));
            } catch (Exception e) {
                if (log.warningEnabled) {
                    log.warningError("newData: Unexpected exception.\n" + msg.body.toString(), e);
                }
                loggingIn = false;
                loginScreen.setMessage(strings.get("LoS.com_err"));
            }
        } else if (type == 1218) {
            if (this.resultListener != null) {
                try {
                    final TextEntry s3 = new TextEntry((short) 5601,
                            root.getAttribute((short) 1220).readInt(),
                            root.getAttribute((short) 1217).readString());
                    this.resultListener.onEvent(s3);
                    return;
                } catch (Exception e2) {
                    log.warningError("Account validation result: " + msg.body, e2);
                    return;
                }
            }
        } else if (type == 1238) {
            if (this.resultListener != null) {
                try {
                    final TextEntry s2 = new TextEntry((short) 5602,
                            root.getAttribute((short) 1220).readInt(),
                            null);
                    this.resultListener.onEvent(s2);
                    return;
                } catch (Exception e2) {
                    log.warningError("Account validation result: " + msg.body, e2);
                    return;
                }
            }
        }
    }

    /**
     * Shows the error but leaves loggingIn as it is, so the progress bar keeps moving.
     */
    public void receiveFailed() {
        loginScreen.setMessage(strings.get("LoS.com_err"));
    }

    public void sendFailed(final Message msg) {
        loginScreen.setMessage(strings.get("LoS.com_err"));
    }

    /**
     * Reacts to connection status codes; codes not listed are only logged.
     */
    public void stateChanged(final int status) {
        if (log.infoEnabled) {
            log.info("stateChanged: " + status);
        }
        switch (status) {
            // On 6004, addresses tagged 76, as redirect targets built in handleEvent are, are
            // saved for the next refresh; the request is then sent, and loadModules moves the
            // state to the loading phase straight after the signing-in phase.
            case 6004: {
                if (connection.address.tag == 76) {
                    if (log.infoEnabled) {
                        log.info("*************     STORE " + connection.address.value + "   **************");
                    }
                    ServerUrlFinder.saveServerUrl(connection.address);
                }
                this.sendLogin();
                retryCount = 0;
                loginScreen.setMessage(strings.get("LoS.sign_in"));
                state = 63432;
                loadModules();
                break;
            }
            // On 6007 the next listed server is tried through execute; with three servers there
            // are at most three retries before the error is shown.
            case 6007: {
                if (null == servers) {
                    servers = serverStore.findServerUrls();
                }
                if (retryCount < servers.length) {
                    currentServer = servers[retryCount];
                    ++retryCount;
                    AsyncDispatcher.getInstance().post(this);
                } else {
                    loggingIn = false;
                    loginScreen.setProgress(100);
                    loginScreen.setMessage(strings.get("LoS.com_err"));
                    loginScreen.pushScreen(null, null);
                }
                return;
            }
            // Both codes end the attempt, show the login prompt, play the disconnect sound and
            // vibrate for 1500 ms.
            case 6005:
            case 6009: {
                if (log.infoEnabled) {
                    log.info("** stateChanged: " + status);
                }
                loggingIn = false;
                loginScreen.setProgress(100);
                loginScreen.setMessage(strings.get("LoS.login"));
                loginScreen.pushScreen(null, null);
                AlertManager.getInstance().playSoundType("disconnect");
                AlertManager.getInstance().vibrate(1500);
                break;
            }
            case 6014: {
                if (log.infoEnabled) {
                    log.info("** FORCED_SIGNED_OUT");
                }
                loggingIn = false;
                loginScreen.setProgress(100);
                loginScreen.setMessage(strings.get("LoS.signed_out"));
                loginScreen.pushScreen(null, null);
                AlertManager.getInstance().playSoundType("disconnect");
                AlertManager.getInstance().vibrate(1500);
                break;
            }
            // 6008 exits the application and 6010 sends the login request again on the existing
            // connection.
            case 6008: {
                ApplicationController.getInstance().exit();
                break;
            }
            case 6010: {
                this.sendLogin();
                break;
            }
        }
    }

    /**
     * Calls each getInstance here so that these singletons are created during the login, while the
     * progress bar is showing, rather than on first use later.
     */
    private void loadModules() {
        AppConfig.getInstance();
        ApplicationController.getInstance();
        ServiceRegistry.getInstance();
        Config.getInstance();
        ChatFormRegistry.getInstance();
        SettingsMenu.getInstance();
        ContactStore.getInstance();
        SmileyCache.getInstance().loadSmileys();
        DisplayController.getInstance();
        AlertManager.getInstance();
        AnimationManager.getInstance();
        ConnectionHandler.getInstance();
        state = 63433;
        loginScreen.setMessage(strings.get("LoS.loading"));
    }

    /**
     * Sends the login request only when the user is marked logged in and has a gip account with a
     * non-empty address and password; otherwise it starts the setup wizard.
     */
    private void sendLogin() {
        final XmlDocument document = ServiceFactory.getInstance().createContext();
        final Element e = document.createElement((short) 1206);
        document.setRoot(e);
        Account gip;
        final AccountSettings account;
        gip = (account = Application.getInstance().user).getAccount("gip");
        if (account.loggedIn && gip != null && gip.address != null &&
                gip.address.length() > 0 && gip.password != null && gip.password.length() > 0) {
            e.setAttribute((short) 1205, gip.address);
            e.setAttribute((short) 1204, KeyHolder.getInstance().encode(gip.password));
            e.setAttribute((short) 38, 1);
            e.setAttribute((short) 1215, Localizer.getInstance().getCurrentLanguage().value);
            e.setAttribute((short) 1203, AppConfig.getAppVersion());
            Config.getInstance();
            // After the wizard, the request also carries registration data, the proxy and app
            // prefix when set, and the name of every registered service.
            if (this.needsAccount) {
                e.setAttribute((short) 1213, 10);
                e.setAttribute((short) 1229, ApplicationController.getInstance().getDeviceId());
                e.setAttribute((short) 1232, AppConfig.getInstance().getAppType());
                e.setAttribute((short) 1221, account.serverInfo.birthYear);
                e.setAttribute((short) 1222, account.serverInfo.gender);
                e.setAttribute((short) 1227, Localizer.getInstance().getCurrentLanguage().value);
                e.setAttribute((short) 1228, Localizer.getInstance().getCountry().code);

                if (account.proxyConfig.enabled) {
                    e.setAttribute((short) 1237, account.proxyConfig.address);
                }

                if (Config.getInstance().getValue("app_prefix") != null) {
                    e.setAttribute((short) 1241, Config.getInstance().getValue("app_prefix"));
                }

                final Enumeration g = ServiceRegistry.getInstance().services.elements();
                while (g.hasMoreElements()) {
                    final GService s = (GService) g.nextElement();
                    if (null == s) continue;
                    Element component = document.createElement((short) 1230);
                    component.setAttribute((short) 1231, s.getName());
                    try {
                        e.setChild(component);
                    } catch (ProtocolException mde) {
                        log.warningError("sendLogin: Unable to add service name: " + s, mde);
                    }
                }

            }
            // Each service with a subscription is registered by type, so a later service with the
            // same type replaces an earlier one; subscriptions not yet acknowledged and carrying a
            // message are embedded in the request.
            final Enumeration services = ServiceRegistry.getInstance().services.elements();
            PendingMessage req;
            while (services.hasMoreElements()) {
                final GService service = (GService) services.nextElement();
                req = service.getSubscription();
                if (req != null) {
                    gServiceHandlers.put(new Byte(req.type), new SignInPair(service, req));

                    if (!req.acked && req.message != null) {
                        Element child = document.createElement((short) 1202);

                        try {
                            e.setChild(child);
                            child.setAttribute((short) 1201, req.type);
                            child.setChild(req.message);
                        } catch (ProtocolException mde) {
                            if (log.warningEnabled) {
                                log.warningError("sendLogin: Unable to add element for GService: " + service, mde);
                            }
                        }
                    }
                }
            }

            final Message request = new Message();
            request.type = 90;
            request.payload = document;
            if (log.fineEnabled) {
                log.fine("sendLogin: " + request.payload);
            }
            connection.send(request, this);
        } else {
            // Step 1 of the wizard; needsAccount makes the login that follows the wizard include
            // the registration data.
            if (null == eulaStep) {
                eulaStep = new EulaForm(this, "1(4)");
            }
            eulaStep.pushScreen(null, null);
            needsAccount = true;
            loginScreen.setBusy(true);
        }
    }

    /**
     * Moves the bar every 300 ms by phase: +3 up to 70 while signing in, +4 up to 100 while
     * loading and +2 up to 50 otherwise. At 98 in the loading phase it steps to 102, and the next
     * tick resets it to 0.
     */
    public void run() {
        while (loggingIn && progressThread == Thread.currentThread()) {
            if (progress > 100) {
                progress = 0;
            }
            if (state == 63432 && progress < 70) {
                progress += 3;
                loginScreen.setProgress(progress);
            } else if (state == 63433 && progress < 100) {
                progress += 4;
                loginScreen.setProgress(progress);
            } else if (progress < 50) {
                progress += 2;
                loginScreen.setProgress(progress);
            }
            try {
                // An interrupt is ignored; the loop ends only when loggingIn is cleared or another
                // thread replaces this one.
                Thread.sleep(300L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * On the login screen, star or -3 exits and pound or -4 drops the connection and starts over;
     * on the check screen, star or -3 clears it and pound or -4 moves the wizard on.
     */
    public void onSwitch(final int keyCode, final ScreenController current) {
        if (current == loginScreen) {
            if (keyCode == Canvas.KEY_STAR || keyCode == -3) {
                ApplicationController.getInstance().exit();
            } else if (keyCode == Canvas.KEY_POUND || keyCode == -4) {
                connection.disconnect();
                this.refresh();
            }
        } else if (current == checkScreen) {
            if (keyCode == Canvas.KEY_STAR || keyCode == -3) {
                checkScreen.reset();
                checkScreen.clear();
            } else if (keyCode == Canvas.KEY_POUND || keyCode == -4) {
                // Acts only when pound is one of the screen's soft keys and a result exists: a
                // successful check of the msn account opens step 4, while a successful gip check
                // or any license reply marks the account logged in and starts the real login.
                if (checkScreen.softKeys.indexOf(Canvas.KEY_POUND) != -1 && lastResult != null) {
                    if (lastResult.code == 5601 &&
                            (lastResult.number == 1 || lastResult.number == 17)) {
                        if ("msn".equals(lastResult.text)) {
                            if (null == gipStep) {
                                gipStep = new ServiceLoginForm(this, "gip", "4(4)");
                            }
                            gipStep.pushScreen(msnStep, null);
                        } else if ("gip".equals(lastResult.text)) {
                            loggingIn = false;
                            account.setLoggedIn(true);
                            Application.getInstance().updateUser(this, account);
                            this.refresh();
                        }
                    }
                    if (lastResult.code == 5602) {
                        loggingIn = false;
                        account.setLoggedIn(true);
                        Application.getInstance().updateUser(this, account);
                        this.refresh();
                    }
                }
            }
        }
    }

    /**
     * Runs when the dispatcher invokes the posted Deferred, connecting to whichever server was
     * chosen last.
     */
    public void execute(final Object o) {
        connection.resetReconnect();
        connection.connect(currentServer);
    }

    public void dispose() {
    }

    /**
     * Gives the anonymous update-prompt listener access to the shared localizer.
     */
    public static Localizer getStrings() {
        return strings;
    }
}
