/*
 * Signs in to one chat service and keeps its contacts and chats in step by sending small documents
 * of numeric element types and attributes as type 69 messages. Incoming documents arrive at
 * handleEvent: type 75 carries the sign-in result, and every other type is passed to a handler
 * looked up by type in a table filled by the constructor. signIn clears the contacts, sends a
 * logout for the previous login when needed, and replays the stored contact list when it belongs
 * to the same address. It then sends a login request that carries the stored list's version
 * attribute. signedIn, lastLoginName and storedContacts are shared by these steps, and the nudge,
 * sign-in and sign-out commands are recreated whenever the localizer asks for a refresh.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreException;

/**
 * MSN service: sign in, contact list handling and chat messaging.
 */
public final class MsnService implements MessageListener, ConnectionListener, GService, Refreshable {

    private final ServiceFactory serviceFactory = ServiceFactory.getInstance();
    private static MsnService instance;
    /**
     * Replaced by setupCommands, so chat forms have to drop the old object before a new one is
     * made, as refresh does.
     */
    public Command nudgeCommand;
    /**
     * Roster form that owns the sign-in ticker and holds the sign-in and sign-out commands.
     */
    private AccountEditForm msnRoster = new AccountEditForm("msn");
    /**
     * Class instance logger.
     */
    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Handlers for Buffers received from server.
     */
    private final Hashtable handlers = new Hashtable();
    private Command signInCommand, signOutCommand;
    /**
     * Address of the last login request, used by signIn to send a logout for that roster before
     * signing in again.
     */
    private String lastLoginName;
    /**
     * Id of the ContactBatcher, which signIn looks up so it can deactivate it before each login.
     */
    private short firstHandlerId;
    public boolean signedIn;
    /**
     * Stored contact list loaded once from DocumentStore; it is set back to null when it belongs
     * to a different address.
     */
    private XmlDocument storedContacts;

    /**
     * Registers the listeners and the message handlers.
     */
    private MsnService() {
        Application.getInstance().addListener(this);
        ConnectionManager.getInstance().addListener(this);
        Localizer.getInstance().addListener(this);
        MessageHandler contactBatch = new ContactBatcher();
        // The batcher's id is kept so signIn can find this handler in the table later.
        firstHandlerId = contactBatch.getMessageId();
        handlers.put(new Short(contactBatch.getMessageId()), contactBatch);
        MessageHandler buddyMessage = new BuddyMessageHandler();
        handlers.put(new Short(buddyMessage.getMessageId()), buddyMessage);
        MessageHandler typing = new TypingHandler();
        handlers.put(new Short(typing.getMessageId()), typing);
        MessageHandler presence = new PresenceHandler();
        handlers.put(new Short(presence.getMessageId()), presence);
        MessageHandler signedOut = new SignedOutHandler();
        handlers.put(new Short(signedOut.getMessageId()), signedOut);
        ContactListHandler c = new ContactListHandler();
        handlers.put(new Short(c.getMessageId()), c);
        MessageHandler nudgeHandler = new NudgeHandler();
        handlers.put(new Short(nudgeHandler.getMessageId()), nudgeHandler);
        MessageHandler addedMe = new AddedMeHandler();
        handlers.put(new Short(addedMe.getMessageId()), addedMe);
        // Runs last, when nudgeCommand is still null, so the removal loop in setupCommands has no
        // old command to remove.
        setupCommands();
    }

    public static synchronized MsnService getInstance() {
        if (instance == null) {
            instance = new MsnService();
        }
        return instance;
    }

    /**
     * Removes the current nudge command from every chat form and then creates all three commands
     * with the current localized labels; a null command or form on the first run is absorbed by
     * the catch.
     */
    private void setupCommands() {
        /*
         * Clear Nudge commands from all chat forms
         */
        Vector allForms = ChatFormRegistry.getInstance().getAllChatForms();
        Enumeration e = allForms.elements();
        while (e.hasMoreElements()) {
            try {
                ChatForm form = (ChatForm) e.nextElement();
                form.removeCommand(nudgeCommand);
            } catch (NullPointerException _e) {
            }
        }
        /*
         * Setup Nudge and sign in commands
         */
        nudgeCommand = new Command(Localizer.getInstance().get("GIM.nudge"), Command.ITEM, 5);
        signInCommand = new Command(Localizer.getInstance().get("sign_in"), Command.OK, 1);
        // Registers the new sign-in command on the roster with this service as handler, so
        // onCommand receives it.
        msnRoster.setSuccessHandler(signInCommand, this);
        signOutCommand = new Command(Localizer.getInstance().get("sign_in"), Command.OK, 1);
    }

    /*
     * Sends add contact packet
     */
    public final String addContact(String contact) throws LookupException {
        if (contact == null) {
            throw new LookupException(contact + " is null");
        }
        String login = contact.trim();
        if (NameFormatter.isValidEmail(login) == false) {
            throw new LookupException(login + " is not a valid email address");
        }
        XmlDocument addRequest = ServiceFactory.getInstance().createContext();
        // Element 99 with the address in attribute 77 is the add request; no reply is awaited
        // here.
        Element elem = addRequest.createElement((short) 99);
        addRequest.setRoot(elem);
        elem.setAttribute((short) 77, login);
        sendPacket(addRequest);
        return login;
    }

    /*
     * Sends remove packet
     */
    public final String removeContact(String contact, boolean immediate) throws LookupException {
        if (contact == null) {
            throw new LookupException(contact + " is null");
        }
        String login = contact.trim();
        if (NameFormatter.isValidEmail(login) == false) {
            throw new LookupException(login + " is not a valid email address");
        }
        XmlDocument removeRequest = ServiceFactory.getInstance().createContext();
        Element elem = removeRequest.createElement((short) 101);
        removeRequest.setRoot(elem);
        elem.setAttribute((short) 77, login);
        if (immediate) {
            // With immediate set, attribute 103 carries 102.
            elem.setAttribute((short) 103, 102);
        }
        sendPacket(removeRequest);
        /*
         * Remove from contact store until the server answers
         */
        Buddy known = ContactStore.getInstance().findByKey(login);
        if (known != null) {
            ContactStore.getInstance().remove(known);
        }
        return login;
    }

    /*
     * Sends change privacy packet
     */
    public final String setContactBlocked(String contact, boolean blocked) throws IllegalArgumentException {
        // Unlike add and remove, bad input here raises IllegalArgumentException instead of
        // LookupException.
        if (contact == null) {
            throw new IllegalArgumentException(contact + " is null");
        }
        String login = contact.trim();
        if (NameFormatter.isValidEmail(login) == false) {
            throw new IllegalArgumentException(login + " is not a valid email address");
        }
        XmlDocument privacyRequest = ServiceFactory.getInstance().createContext();
        Element elem = privacyRequest.createElement((short) 104);
        privacyRequest.setRoot(elem);
        elem.setAttribute((short) 77, login);
        // Attribute 103 is 102 when blocking and 105 when unblocking.
        if (blocked) {
            elem.setAttribute((short) 103, 102);
        } else {
            elem.setAttribute((short) 103, 105);
        }
        sendPacket(privacyRequest);
        return login;
    }

    public final void updateContact(Buddy contact) {
        // contact is dereferenced without a check, so a null contact throws NullPointerException.
        XmlDocument updateRequest = ServiceFactory.getInstance().createContext();
        Element elem = updateRequest.createElement((short) 106);
        updateRequest.setRoot(elem);
        elem.setAttribute((short) 77, contact.id);
        elem.setAttribute((short) 84, contact.displayName);
        sendPacket(updateRequest);
        /*
         *  Update stored contacts to contain information about contact update
         */
        try {
            XmlDocument contactsInStorage = DocumentStore.get("gim_c_list");
            if (contactsInStorage != null) {
                Element root = contactsInStorage.getRoot();
                ElementList childElems = root.getElementsByType((short) 78);
                boolean found = false;
                // The search stops at the first child whose attribute 77 matches, and the list is
                // saved only if a match was found.
                for (int i = 0; found == false && i < childElems.size(); i++) {
                    Element child = (Element) childElems.get(i);
                    DataElement id = child.getAttribute((short) 77);
                    if (id != null && id.readString().equals(contact.id)) {
                        child.setAttribute((short) 84, contact.displayName);
                        found = true;
                    }
                }
                if (found) {
                    DocumentStore.save("gim_c_list", contactsInStorage);
                }
            }
        } catch (Exception _ex) {
        }
    }

    public final void setSignedIn(boolean loggedIn) {
        signedIn = loggedIn;
        if (loggedIn) {
            /*
             * Remove sign out from MSN list.
             */
            msnRoster.removeCommand(signOutCommand);
        } else {
            msnRoster.addHandledCommand(signOutCommand, this);
        }
    }

    /**
     * The same string is used as the account key in getAccount calls throughout this class.
     */
    public final String getName() {
        return "msn";
    }

    public final PendingMessage getSubscription() {
        PendingMessage subscription = new PendingMessage();
        Application session = Application.getInstance();
        if (session.user != null) {
            AccountSettings user = session.user;
            if (user.getAccount("msn") != null) {
                Account loginInfo = user.getAccount("msn");
                // Same completeness test as signIn: enabled, with a non-empty password and
                // address; otherwise the subscription is marked acked.
                if (loginInfo.enabled && loginInfo.password != null && loginInfo.password.length() > 0 && loginInfo.address != null && loginInfo.address.length() > 0) {
                    XmlDocument loginRequest = ServiceFactory.getInstance().createContext();
                    Element elem = loginRequest.createElement((short) 70);
                    loginRequest.setRoot(elem);
                    // The password is passed through KeyHolder's encode before it goes into the
                    // request.
                    elem.setAttribute((short) 73, KeyHolder.getInstance().encode(loginInfo.password));
                    elem.setAttribute((short) 72, loginInfo.address);
                    elem.setAttribute((short) 71, "msn");
                    subscription.type = getMessageType();
                    subscription.message = elem;
                } else {
                    subscription.acked = true;
                }
            } else {
                subscription.acked = true;
            }
        } else {
            subscription.acked = true;
        }
        return null;
    }

    public final ListItemSource getDefaultResult() {
        return msnRoster;
    }

    public final ListItemSource process(PendingMessage request, Packet packetIn) {
        ListItemSource error = null;
        try {
            // An error item results when the request was already acked or attribute 87 is not 88.
            if (request.acked || packetIn.element.getAttribute((short) 87).readInt() != 88) {
                error = new ServiceItem(Localizer.getInstance().get("GIM.wrong_data"));
            }
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loginResponse: elem: " + packetIn.element, e);
            }
        }
        return error;
    }

    public final void signIn(AccountSettings account, boolean paused) {
        /*
         * Clear all previous contacts
         */
        ContactStore.getInstance().removeByType((byte) 34);
        DisplayController.getInstance().getMainController();
        if (account != null && account.getAccount("msn") != null) {
            /*
             * If user logged in before, then logout existing roster before trying
             * to authenticate again.
             */
            if (signedIn && lastLoginName != null && !paused) {
                XmlDocument removeRosterRequest = ServiceFactory.getInstance().createContext();
                Element elem = removeRosterRequest.createElement((short) 95);
                removeRosterRequest.setRoot(elem);
                elem.setAttribute((short) 72, lastLoginName);
                sendPacket(removeRosterRequest);
                setSignedIn(false);
            }
            Account loginInfo = account.getAccount("msn");
            /*
             * Do not attempt MSN connection if no account settings were filled.
             */
            if (loginInfo.enabled && loginInfo.password != null && loginInfo.password.length() > 0 && loginInfo.address != null && loginInfo.address.length() > 0) {
                /*
                 * Show sign in ticker
                 */
                String msg = Localizer.getInstance().get("GIM.sign_in_1") + " " + loginInfo.address;
                String statusMsg = Application.getInstance().user.getStatus().text;
                if (statusMsg != null && statusMsg.length() > 0) {
                    msg += " " + Localizer.getInstance().get("GIM.sign_in_2") + statusMsg + "\"";
                }
                DisplayController.getInstance().showTicker(msnRoster, msg, -1);
                DisplayController.getInstance().storeItem(null, null);
                // Loaded only once; if the load fails, the field stays null and the load is tried
                // again on the next sign in.
                if (storedContacts == null) {
                    try {
                        storedContacts = DocumentStore.get("gim_c_list");
                    } catch (RecordStoreException _e) {
                    }
                }
                /*
                 * If contact list was persisted
                 */
                if (storedContacts != null) {
                    try {
                        if (log.fineEnabled) {
                            log.fine("Buddy list stored in phone: " + storedContacts);
                        }
                        /*
                         * Communicate with contact list handler
                         */
                        if (storedContacts != null && storedContacts.getRoot().getAttribute((short) 72) != null && storedContacts.getRoot().getAttribute((short) 72).readString().equals(loginInfo.address)) {
                            ContactListHandler listHandler = new ContactListHandler();
                            listHandler.dispatchContacts(this, storedContacts.getRoot(), true);
                        } else {
                            /*
                             * Remove stored contacts for other address.
                             */
                            ContactStore.getInstance().removeByType((byte) 34);
                            try {
                                DocumentStore.delete("gim_c_list");
                            } catch (RecordStoreException _e) {
                                log.warningError(_e.getMessage(), _e);
                            }
                            storedContacts = null;
                        }
                    } catch (ProtocolException _ex) {
                    }
                }
                XmlDocument loginRequest = ServiceFactory.getInstance().createContext();
                Element elem = loginRequest.createElement((short) 70);
                loginRequest.setRoot(elem);
                elem.setAttribute((short) 84, account.name);
                elem.setAttribute((short) 73, KeyHolder.getInstance().encode(loginInfo.password));
                elem.setAttribute((short) 72, loginInfo.address);
                // Recorded before sending, so the next signIn can log this address out even if no
                // reply arrives.
                lastLoginName = loginInfo.address;
                elem.setAttribute((short) 71, "msn");
                /*
                 * If stored contacts were fetched, then send their latest version
                 */
                if (storedContacts != null) {
                    try {
                        // The stored root's attribute 76 is copied into the login; if it is
                        // missing, the request is sent without it.
                        elem.setAttribute((short) 76, storedContacts.getRoot().getAttribute((short) 76).readString());
                    } catch (Exception _e) {
                        /*
                         * storedContacts attribute is missing, most likely stored contacts were corrupted
                         */
                        if (log.warningEnabled) {
                            log.warningError("Unable to retrieve contact list version from stored contacts. " + storedContacts, _e);
                        }
                    }
                }
                /*
                 * Disable batching mechanism
                 */
                ContactBatcher batchHandler = (ContactBatcher) handlers.get(new Short(firstHandlerId));
                batchHandler.deactivate();
                sendPacket(loginRequest);
            } else {
                // An incomplete account goes to handleSignInFailure instead of sending a login.
                handleSignInFailure();
            }
        } else {
            handleSignInFailure();
        }
    }

    public final void retrySignIn() {
        // A retry always uses the current user and is never paused, so a logout for the previous
        // roster may be sent first.
        signIn(Application.getInstance().user, false);
    }

    public final void onAdded(AccountSettings user) {
        if (log.fineEnabled) {
            log.fine("userLoggedIn: " + user.name);
        }
        // Adding a user runs a full sign in; removal below runs a paused one.
        signIn(user, false);
    }

    public final void onRemoved(AccountSettings user) {
        if (log.fineEnabled) {
            log.fine("userSoftLoggedIn: " + user.name);
        }
        signIn(user, true);
    }

    public final void onChanged(AccountSettings user) {
        // Changes are sent only while signed in; each field is included only if it changed or is
        // non-empty.
        if (signedIn) {
            XmlDocument modifyStatusReq = serviceFactory.createContext();
            Element elem = modifyStatusReq.createElement((short) 89);
            modifyStatusReq.setRoot(elem);
            /*
             * Set status.
             */
            if (user.mode != user.previousMode) {
                // The mode is included only when it differs from previousMode.
                elem.setAttribute((short) 85, user.mode);
            }
            // The status text is included only when it is non-empty and differs from the previous
            // text.
            if (user.stats.latest != null && user.stats.latest.text.equals(user.stats.previous.text) == false && user.stats.latest.text.length() > 0) {
                elem.setAttribute((short) 83, user.stats.latest.text);
            }
            if (user.name != null && user.name.length() > 0) {
                elem.setAttribute((short) 84, user.name);
            }
            // The request is sent even when none of the attributes above were set.
            sendPacket(modifyStatusReq);
        }
    }

    public final void messageSent(Message msg) {
        if (log.fineEnabled) {
            log.fine("ack: " + msg.payload);
        }
    }

    public final void onConnected() {
    }

    public final void onDisconnected() {
        // Signed-in state and type 34 contacts are dropped together, so a later reconnect starts
        // from an empty list.
        setSignedIn(false);
        /*
         * Clear old contacts
         */
        ContactStore.getInstance().removeByType((byte) 34);
    }

    public final byte getMessageType() {
        // The same type is stamped on every outgoing message in sendPacket.
        return 69;
    }

    public final void handleEvent(MessageEnvelope be) {
        if (log.infoEnabled) {
            log.info("newData: \n" + be.body);
        }
        if (be.body.getRoot().getType() == 75) {
            /*
             * Clear ticker
             */
            if (DisplayController.getInstance().getTickerOwner() == msnRoster) {
                DisplayController.getInstance().removeTicker(msnRoster);
            }
            try {
                // When attribute 87 is 88, sign in succeeded; 111 shows a firewall progress
                // screen, and any other value is handled as a failed sign in.
                if (be.body.getRoot().getAttribute((short) 87).readInt() == 88) {
                    /*
                     * Set signed in and post status if available
                     */
                    setSignedIn(true);
                    /*
                     * Save name if it is available and signed as OK
                     */
                    if (be.body.getRoot().getAttribute((short) 84) != null) {
                        // A name returned by the server replaces the local user name.
                        Application.getInstance().user.name = be.body.getRoot().getAttribute((short) 84).readString();
                    }
                    /*
                     * Post initial blog
                     */
                    TimestampedString status = Application.getInstance().user.getStatus();
                    if (status != null) {
                        if (status.text != null && status.text.length() > 0) {
                            Account msn = Application.getInstance().user.getAccount("msn");
                            BlogService.getInstance().postEntry(msn.address, status);
                        }
                    }
                } else {
                    if (be.body.getRoot().getAttribute((short) 87).readInt() == 111) {
                        setSignedIn(false);
                        new ConnectionProgress(this, Localizer.getInstance().getString("GIM.firewall"));
                    } else {
                        setSignedIn(false);
                        handleSignInFailure();
                    }
                }
            } catch (Exception e) {
                if (log.warningEnabled) {
                    log.warningError("newData: Unable to retrieve sign in result: " + be.body, e);
                }
            }
        } else {
            try {
                // Any other type goes to the handler registered for it; unknown types are ignored,
                // and any Throwable from a handler is logged rather than passed on.
                MessageHandler handler = (MessageHandler) handlers.get(new Short(be.body.getRoot().getType()));
                if (handler != null) {
                    handler.dispatch(this, be.body.getRoot());
                }
            } catch (Throwable _e) {
                if (log.warningEnabled) {
                    log.warningError("newData: In callback." + be.body, _e);
                }
            }
        }
    }

    /**
     * Deletes the stored list, clears type 34 contacts, then shows the item list screen with an
     * error entry and this service as login handler.
     */
    private void handleSignInFailure() {
        /*
         * Wipe stored contacts
         */
        try {
            DocumentStore.delete("gim_c_list");
        } catch (RecordStoreException _e) {
            if (log.warningEnabled) {
                log.warningError("handlerFailure: Unable to delete contact list from storage", _e);
            }
        }
        ContactStore.getInstance().removeByType((byte) 34);
        ItemListScreen.getInstance().clearItems();
        ItemListScreen.getInstance().addItem(new ServiceItem(Localizer.getInstance().get("GIM.wrong_data")));
        ItemListScreen.getInstance().setLoginHandler(this);
        ItemListScreen.getInstance().pushScreen(DisplayController.getInstance().getMainController(), null);
    }

    public final void receiveFailed() {
        if (log.warningEnabled) {
            log.warning("recFailed:");
        }
    }

    public final void sendFailed(Message msg) {
        if (log.warningEnabled) {
            log.warning("sendFailed:" + msg.payload);
        }
    }

    /**
     * Contacts in states 36, 37 or 38 move to 39; all changed contacts are written back in one
     * updateAll call, and none are written when nothing changed.
     */
    public static void setContactsOffline() {
        /*
         * Change contacts in states 36 to 38 to status 39 and store them
         */
        Vector contacts = ContactStore.getInstance().findByType((byte) 34);
        Vector updated = new Vector();
        Enumeration values = contacts.elements();
        while (values.hasMoreElements()) {
            Buddy b = (Buddy) values.nextElement();
            byte status = b.status;
            switch (status) {
                case 36:
                case 37:
                case 38:
                    b.setStatus((byte) 39);
                    updated.addElement(b);
                    break;
                default:
                    break;
            }
        }
        if (updated.size() > 0) {
            ContactStore.getInstance().updateAll(updated);
        }
    }

    public final void stateChanged(int status) {
        // Only status 6011 is acted on: signed-in state is cleared and contacts are set offline.
        if (status == 6011) {
            setSignedIn(false);
            setContactsOffline();
        }
    }

    public final void onUserJoined(ChatForm form) {
        XmlDocument joinReq = serviceFactory.createContext();
        // Element 97 announces that the chat with this contact was opened; leaving uses element 90
        // in the same way.
        Element elem = joinReq.createElement((short) 97);
        joinReq.setRoot(elem);
        elem.setAttribute((short) 77, form.buddy.id);
        sendPacket(joinReq);
    }

    public final void onUserLeft(ChatForm form) {
        XmlDocument leaveReq = serviceFactory.createContext();
        Element elem = leaveReq.createElement((short) 90);
        leaveReq.setRoot(elem);
        elem.setAttribute((short) 77, form.buddy.id);
        sendPacket(leaveReq);
    }

    public final void sendContactMessage(ChatForm form, String text) {
        XmlDocument message = serviceFactory.createContext();
        // Element 92 carries the contact in attribute 77 and the text in attribute 93.
        Element elem = message.createElement((short) 92);
        message.setRoot(elem);
        elem.setAttribute((short) 77, form.buddy.id);
        elem.setAttribute((short) 93, text);
        sendPacket(message);
    }

    /**
     * Wraps structured data into message packet and sends to server.
     *
     * @param elem to put into packet and send.
     */
    private void sendPacket(XmlDocument elem) {
        Message byteMessage = new Message();
        byteMessage.payload = elem;
        // Every packet uses message type 69, the value getMessageType returns.
        byteMessage.type = 69;
        if (log.fineEnabled) {
            /*
             * Login requests carry the account password and are not logged in full
             */
            if (elem.getRoot().getType() == 70) {
                log.fine("send: login request");
            } else {
                log.fine("send: \n" + elem);
            }
        }
        // This service is passed as the listener, so messageSent and sendFailed report on this
        // packet.
        ConnectionManager.getInstance().send(byteMessage, this);
    }

    public final void select(ScreenData convo) {
        Buddy buddy = (Buddy) convo.data;
        ChatForm form = ChatFormRegistry.getInstance().getChatForm(buddy);
        // For status 39 only an existing form is reopened and no new form is made; for status 40
        // nothing happens.
        if (buddy.status == 39 || buddy.status == 40) {
            if (form == null || buddy.status != 39) {
            } else {
                form.pushScreen(convo.owner, null);
            }
            return;
        }
        if (form == null) {
            // A new form gets the nudge command with this service as handler before it is shown.
            form = ChatFormRegistry.getInstance().createChatForm(this, Application.getInstance().user, buddy);
            form.addCommandHandler(nudgeCommand, this);
            form.pushScreen(convo.owner, null);
        } else {
            form.pushScreen(convo.owner, null);
        }
    }

    public final void onCommand(Command c, ScreenController form) {
        // A nudge shows a local note, plays the nudge sound and alert, then sends element 91 to
        // the contact.
        if (c == nudgeCommand && form instanceof ChatForm) {
            ChatForm nudgeForm = (ChatForm) form;
            nudgeForm.showOwnMessage(Localizer.getInstance().get("GIM.sent_nudge"));
            AlertManager.getInstance().playSoundType("nudge");
            AlertManager.getInstance().nudge();
            XmlDocument nudgeReq = serviceFactory.createContext();
            Element elem = nudgeReq.createElement((short) 91);
            nudgeReq.setRoot(elem);
            elem.setAttribute((short) 77, nudgeForm.buddy.id);
            sendPacket(nudgeReq);
        } else if (c == signInCommand && form == msnRoster) {
            /*
             * Clear existing roster before trying to reconnect
             */
            ContactStore.getInstance().removeAll(ContactStore.getInstance().all());
            try {
                DocumentStore.delete("gim_c_list");
            } catch (RecordStoreException _e) {
            }
            new ConfirmAlert(this, Localizer.getInstance().get("GIM.sign_in_3"));
        } else if (c == signOutCommand && form == msnRoster) {
            // The sign-out command runs a fresh sign in with the current user.
            retrySignIn();
        }
    }

    /**
     * Order matters: the old nudge command is removed from the forms before setupCommands replaces
     * it, and the new one is then added to each form.
     */
    public final void refresh() {
        /*
         * Remove nudge command from chat forms
         */
        Vector allForms = ChatFormRegistry.getInstance().getAllChatForms();
        Enumeration e = allForms.elements();
        while (e.hasMoreElements()) {
            ChatForm form = (ChatForm) e.nextElement();
            if (form != null) {
                try {
                    form.removeCommand(nudgeCommand);
                } catch (Exception _e) {
                }
            }
        }
        /*
         * Recreate commands
         */
        setupCommands();
        /*
         * Add nudge command to chat forms
         */
        Enumeration enumera = ChatFormRegistry.getInstance().getAllChatForms().elements();
        while (enumera.hasMoreElements()) {
            ChatForm form = (ChatForm) enumera.nextElement();
            if (form != null) {
                form.addCommand(nudgeCommand);
            }
        }
    }
}
