/*
 * Singleton that routes incoming messages to handlers and builds outgoing requests for login,
 * subscriptions, unsubscriptions, the provider list and single feed entries. handleEvent picks a
 * handler by the root element type of each message, from the map filled in the constructor, and
 * every request goes out through sendRequest tagged with the same type getMessageType reports. It
 * holds the provider vector, the feeds keyed by timestamp and feeds awaiting a reply, and keeps
 * providers under store key "35" and feeds under "219". The echo count is pushed to registered
 * BuddyListScreen listeners whenever it changes. The static preference helpers read prefs, which
 * is only set in the constructor, so getInstance must run before them.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class Roster implements GService, MessageListener,
		ConnectionListener {
	/**
	 * Used only when no "gecho_user" preference is stored; sendLogin uses the account address only
	 * when this is "N".
	 */
	private static String userState = "Y";
	private String gipId;
	/**
	 * In-memory copy of the last stored timestamp, "0" until one is read or set.
	 */
	private static String lastMsgTimestamp = "0";
	/**
	 * Subscription id sent at login when the user state is not "N".
	 */
	private String fallbackSubscriptionId = "0";
	private static Roster instance;
	private static Config prefs;
	private ConnectionManager connectionManager;

	// incoming message handlers
	private final Hashtable messageHandlers = new Hashtable();
	public final Vector providers = new Vector();

	/**
	 * MessageRecords keyed by the decimal string of their timestamp, as putFeed stores them.
	 */
	public final Hashtable feeds = new Hashtable();

	private Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Starts at 4, the same value onRemoved sets and onAdded passes to setConnectionState.
	 */
	public int connectionState = 4;
	public boolean hasSubscription = false;
	public int echoCount = 0;
	private Vector listeners = new Vector();
	/**
	 * MessageRecords awaiting a server reply, keyed by the decimal string of their client id.
	 */
	private Hashtable pendingFeeds = new Hashtable();

	private Roster() {

		IncomingMessageHandler handler = new LoginReplyHandler(this);
		// Keys are Short objects, and Hashtable matches them by value, so handleEvent can look up
		// with a new Short; a later handler with the same id would replace an earlier one.
		messageHandlers.put(new Short(handler.getMessageId()), handler);

		handler = new FeedEntryHandler(this);
		messageHandlers.put(new Short(handler.getMessageId()), handler);

		handler = new ProviderListHandler(this);
		messageHandlers.put(new Short(handler.getMessageId()), handler);

		handler = new ProviderHandler();
		messageHandlers.put(new Short(handler.getMessageId()), handler);

		handler = new SubscribeErrorHandler();
		messageHandlers.put(new Short(handler.getMessageId()), handler);

		handler = new PushedEchoHandler(this);
		messageHandlers.put(new Short(handler.getMessageId()), handler);

		handler = new GEchoResponseHandler(this);

		messageHandlers.put(new Short(handler.getMessageId()), handler);

		prefs = Config.getInstance();
		connectionManager = ConnectionManager.getInstance();
		connectionManager.addListener(this);
		Application.getInstance().addListener(this);

	}

	/**
	 * This service keeps no subscription or default result and processes no replies here, so these
	 * return null.
	 */
	public final PendingMessage getSubscription() {
		return null;
	}

	public final ListItemSource getDefaultResult() {
		return null;
	}

	public final ListItemSource process(PendingMessage request,
			Packet response) {
		return null;
	}

	public static synchronized Roster getInstance() {
		if (instance == null) {
			instance = new Roster();
		}
		return instance;
	}

	public final String getName() {
		return "gecho";
	}

	public final void messageSent(Message message) {
	}

	public final void sendFailed(Message message) {
	}

	public final void stateChanged(int status) {
	}

	/**
	 * Matches the type set on every outgoing Message in sendRequest.
	 */
	public final byte getMessageType() {
		return 53;
	}

	public final void receiveFailed() {
	}

	public final void onConnected() {
	}

	public final void onDisconnected() {
	}

	/**
	 * Any exception from a handler is logged and not passed back to the caller; unknown types are
	 * only logged.
	 */
	public final void handleEvent(MessageEnvelope connection) {
		try {
			IncomingMessageHandler handler = null;
			short messageType = connection.body.getRoot().getType();
			handler = (IncomingMessageHandler) messageHandlers
					.get(new Short(messageType));
			if (handler != null) {
				handler.handle(connection);
			} else if (log.warningEnabled) {
				log.warning("Got unsupported message ID_" + messageType);
			}
		} catch (Exception e) {
			if (log.warningEnabled) {
				log.warningError("Got unexpected exception in call-back", e);
			}
		}
	}

	public final void onAdded(AccountSettings user) {
		/**
		 * Check to see if the proivder list is cached or not, in case the user
		 * has signed in with a different user.
		 */
		if (gipId != null) {
			if (!user.getAccount("gip").address.equals(gipId)) {
				gipId = user.getAccount("gip").address;
				providers.removeAllElements();
				GEchoProviderList.getInstance().reloadList();
				try {
					DocumentStore.delete(String.valueOf(35));
				} catch (RecordStoreException e) {
					// nothing to do in case of an error here
				}
			}
		} else {
			gipId = user.getAccount("gip").address;
			loadFeedsFromStore();
			loadProvidersFromStore();
		}
		sendLogin(user);

		XmlDocument older = null;
		try {
			older = DocumentStore.get(String.valueOf(35));
			// With no stored provider record, for example right after an account switch deleted
			// it, a fresh provider list is requested.
			if (older == null) {
				setConnectionState(4);

			}

		} catch (RecordStoreException e) {
			if (log.warningEnabled) {
				log.warning("Exception occured: " + e.getMessage());
			}
		}

	}

	public final void onRemoved(AccountSettings user) {
		// Sets the state directly, without the provider list request setConnectionState would
		// send.
		connectionState = 4;
		sendLogin(user);
	}

	public final void onChanged(AccountSettings user) {
	}

	private void sendLogin(AccountSettings user) {
		if (log.infoEnabled) {
			log.info("userLoggedIn: " + user.getAccount("gip").address);
		}
		ServiceFactory.getInstance();

		XmlDocument p = ServiceFactory.createContext();
		Element loginElement = p.createElement((short) 37);

		// User state "N" logs in with the account address; any other value uses
		// fallbackSubscriptionId, "0" unless changed. The stored timestamp is sent alongside.
		if (getUserState().equals("N")) {
			if (log.warningEnabled) {
				log.warning("logging in to GEcho with subsription id: "
						+ user.getAccount("gip").address);
			}
			loginElement.setAttribute((short) 70, user
					.getAccount("gip").address);
		} else {
			if (log.warningEnabled) {
				log.warning("logging in to GEcho with subsription id: "
						+ fallbackSubscriptionId);
			}
			loginElement.setAttribute((short) 70,
					fallbackSubscriptionId);
		}
		loginElement.setAttribute((short) 71,
				getTimestamp());
		p.setRoot(loginElement);
		sendRequest(p);
	}

	public final boolean sendProviderSubscription(
			GEchoContentProvider provider) {
		boolean subscribed = true;
		// A provider that needs a code but has none is not sent; the false result tells the caller
		// to obtain one first.
		if ((provider.useCode == true) && provider.code == null) {
			subscribed = false;
		} else {
			sendSubscription(provider);
		}
		return subscribed;
	}

	public final boolean sendFeedSubscription(Category feed) {
		boolean subscribed = true;
		// For feeds the description field plays the part of the code and is sent the same way.
		if (feed.useCode && feed.description == null) {
			subscribed = false;
		} else {
			sendSubscription(feed);
		}
		return subscribed;
	}

	/**
	 * Builds one request whose child element, chosen by the object's class, carries the id parsed
	 * as an int and the code when present. Parse or protocol failures are only logged, and
	 * sendRequest runs in every case.
	 */
	private void sendSubscription(Object obj) {
		ServiceFactory.getInstance();
		XmlDocument r = ServiceFactory.createContext();
		Element sub = r.createElement((short) 29);
		r.setRoot(sub);
		if (obj instanceof Category) {
			Category feed = (Category) obj;
			Element feedSubscription = r
					.createElement((short) 36);

			try {
				sub.setChild(feedSubscription);
				feedSubscription.setAttribute(
						(short) 66,
						Integer.parseInt(feed.categoryId));
				if (feed.description != null) {
					feedSubscription
							.setAttribute(
									(short) 72,
									feed.description);
				}
			} catch (NumberFormatException e) {
				if (log.warningEnabled) {
					log.warning("Exception occured: " + e.getMessage());
				}
			} catch (ProtocolException mdomException) {
				if (log.warningEnabled) {
					log.warning("Exception occured: "
							+ mdomException.getMessage());
				}
			}
		} else if (obj instanceof GEchoContentProvider) {
			GEchoContentProvider provider = (GEchoContentProvider) obj;
			Element providerSubscription = r
					.createElement((short) 34);

			try {
				sub.setChild(providerSubscription);
				providerSubscription
						.setAttribute(
								(short) 66,
								Integer.parseInt(provider.providerId));
				if (provider.code != null) {
					providerSubscription
							.setAttribute(
									(short) 72,
									provider.code);
				}
			} catch (NumberFormatException e) {
				if (log.warningEnabled) {
					log.warning("Exception occured: " + e.getMessage());
				}
			} catch (ProtocolException mdomException) {
				if (log.warningEnabled) {
					log.warning("Exception occured: "
							+ mdomException.getMessage());
				}
			}
		}

		sendRequest(r);
	}

	// load the time stamp from the preferences. defaults to "0"
	private static String getTimestamp() {
		// A stored preference wins and refreshes the cached copy; otherwise the cached value, "0"
		// at start, is returned.
		String timestamp = prefs.getValue("last_msg_timestamp");
		if (timestamp != null) {
			lastMsgTimestamp = timestamp;
		}
		return lastMsgTimestamp;
	}

	/**
	 * Writes both the preference and the cache so getTimestamp returns it at once.
	 */
	public static void setTimestamp(String timestamp) {
		prefs.setValue("last_msg_timestamp", timestamp);
		lastMsgTimestamp = timestamp;
	}

	public static void initUserState() {
		String userPref = prefs.getValue("gecho_user");
		// Only a missing preference is set, to "N", so an existing choice is kept.
		if (userPref == null) {
			userState = "N";
			prefs.setValue("gecho_user", userState);
		}
	}

	private static String getUserState() {
		String userPref = prefs.getValue("gecho_user");
		if (userPref != null) {
			userState = userPref;
		}
		return userState;
	}

	public final void addProvider(GEchoContentProvider p) {
		providers.addElement(p);
	}

	public final void putFeed(MessageRecord record) {
		// removeFeedById must be given this same string form; timestamp 1200 is stored under
		// "1200".
		feeds.put(String.valueOf(record.timestamp), record);
	}

	public final void removeFeedById(String feedId) {
		feeds.remove(feedId);
	}

	public final void requestFeed(int clientId, MessageRecord record) {
		// Stored before sending so a reply handler can find the record through getFeed by the same
		// client id.
		pendingFeeds.put(String.valueOf(clientId), record);

		ServiceFactory.getInstance();
		XmlDocument pk = ServiceFactory.createContext();
		Element entryStoreMessage = pk
				.createElement((short) 24);
		pk.setRoot(entryStoreMessage);
		entryStoreMessage.setAttribute(
				(short) 83, clientId);
		sendRequest(pk);

	}

	public final MessageRecord getFeed(int clientId) {
		return (MessageRecord) pendingFeeds.get(String.valueOf(clientId));
	}

	public final void removeFeed(int clientId) {
		pendingFeeds.remove(String.valueOf(clientId));
	}

	private void sendRequest(XmlDocument request) {
		Message message = new Message();
		message.type = 53;
		message.payload = request;
		ServiceRegistry.getInstance();
		ServiceRegistry.getNetwork().send(message, this);
	}

	public final void setConnectionState(int state) {
		connectionState = state;
		// The provider vector is emptied before the new list request goes out.
		providers.removeAllElements();
		// This is the part where it will retrieve the gecho source list.
		ServiceFactory.getInstance();
		XmlDocument p = ServiceFactory.createContext();
		Element m = p
				.createElement((short) 40);
		p.setRoot(m);
		sendRequest(p);
	}

	public final void setEchoCount(int count) {
		// Listeners are notified only when the value actually changes.
		if (echoCount != count) {
			echoCount = count;
			notifyListeners();
		}
	}

	public final void addListener(BuddyListScreen listener) {
		listeners.addElement(listener);
	}

	public final void decrementEchoCount() {
		// Never goes below 0; at 0 nothing changes and no one is notified.
		if (echoCount > 0) {
			echoCount--;
			notifyListeners();
		}
	}

	public final void incrementEchoCount() {
		echoCount++;
		notifyListeners();
	}

	/**
	 * Pushes the current count to each registered screen; addListener does not check for
	 * duplicates, so a screen added twice hears twice.
	 */
	private void notifyListeners() {
		Enumeration en = listeners.elements();
		BuddyListScreen listener;
		while (en.hasMoreElements()) {
			listener = (BuddyListScreen) en.nextElement();
			listener.setEchoCount(echoCount);
		}

	}

	public final void sendUnsubscription(int clientId, int type) {
		// send the flag set for the given id
		ServiceFactory.getInstance();
		XmlDocument packet = ServiceFactory.createContext();
		Element flagRequest = packet
				.createElement((short) 31);
		packet.setRoot(flagRequest);
		// Types 1, 2 and 3 choose different child elements with different id attributes; any other
		// type sends only the root element.
		switch (type) {
		case 1:
			Element highlight = packet
					.createElement((short) 34);

			try {
				flagRequest.setChild(highlight);
				highlight.setAttribute(
						(short) 65,
						clientId);
			} catch (NumberFormatException e) {
				if (log.warningEnabled) {
					log.warning("Exception occured: " + e.getMessage());
				}
			} catch (ProtocolException mdomException) {
				if (log.warningEnabled) {
					log.warning("Exception occured: "
							+ mdomException.getMessage());
				}
			}
			break;
		case 2:
			Element archive = packet
					.createElement((short) 36);

			try {
				flagRequest.setChild(archive);
				archive.setAttribute(
						(short) 66,
						clientId);
			} catch (NumberFormatException e) {
				if (log.warningEnabled) {
					log.warning("Exception occured: " + e.getMessage());
				}
			} catch (ProtocolException mdomException) {
				if (log.warningEnabled) {
					log.warning("Exception occured: "
							+ mdomException.getMessage());
				}
			}
			break;
		case 3:
			Element delete = packet
					.createElement((short) 41);
			try {
				flagRequest.setChild(delete);
				delete.setAttribute(
						(short) 81,
						clientId);
			} catch (NumberFormatException e) {
				if (log.warningEnabled) {
					log.warning("Exception occured: " + e.getMessage());
				}
			} catch (ProtocolException mdomException) {
				if (log.warningEnabled) {
					log.warning("Exception occured: "
							+ mdomException.getMessage());
				}
			}
			break;
		}
		sendRequest(packet);
	}

	private void loadFeedsFromStore() {
		XmlDocument packet = null;
		try {
			packet = DocumentStore.get(String.valueOf(219));
		} catch (RecordStoreException e) {
			return;
		}
		if (packet == null) {
			return;
		}

		Vector messages = new Vector();

		try {
			Element app = packet.getRoot();

			ElementList appNodes = app
					.getElementsByType((short) 20);
			FeedEntryHandler atomHandler = new FeedEntryHandler(this);

			MessageRecord record;
			int receivedCount = 0;
			// Each stored entry is parsed by a fresh FeedEntryHandler; entries that parse to null
			// are skipped. Example: five records, two in state 2, add 2 to echoCount.
			for (int i = 0; i < appNodes.size(); i++) {
				Element appNode = (Element) appNodes.get(i);
				record = atomHandler.parseRecord(appNode);
				if (record != null) {
					messages.addElement(record);
					if (record.state == 2) {
						receivedCount++;
					}
				}
			}

			if (messages.size() != 0) {
				MessageDispatcher.getInstance().storeEntries(messages);
				setEchoCount(echoCount + receivedCount);

			}

		} catch (Exception e) {
			if (log.warningEnabled) {
				log.warning(e.getMessage());
			}
		}

	}

	private static void clearFeedStore() {

		/* clear any existing messages records */

		try {
			DocumentStore.delete(String.valueOf(219));
		} catch (RecordStoreException e) {
		}

	}

	public final void syncFeeds() {
		/* clear any existing messages records */
		clearFeedStore();

		ServiceFactory.getInstance();
		XmlDocument p = ServiceFactory.createContext();
		Element element = p.createElement((short) 219);
		p.setRoot(element);

		boolean changes = false;
		try {
			Enumeration en = feeds.elements();
			MessageRecord record;
			while (en.hasMoreElements()) {
				record = (MessageRecord) en.nextElement();

				// Each feed is written from a copy made by MessageRecord.copyOf.
				MessageRecord storeRecord = MessageRecord.copyOf(record);

				Element item = p
						.createElement((short) 20);
				writeFeed(storeRecord, item);

				element.setChild(item);
				changes = true;
			}
			if (changes) {
				DocumentStore.save(String.valueOf(219), p);

			}
		} catch (RecordStoreException e) {
			log.warningError("Unable to store the echoes", e);
		} catch (NumberFormatException e) {
			if (log.warningEnabled) {
				log.warning("Exception occured: " + e.getMessage());
			}
		} catch (ProtocolException mdomException) {
			if (log.warningEnabled) {
				log.warning("Exception occured: " + mdomException.getMessage());
			}
		} catch (IOException e) {
			log.warningError("Unable to store the echoes", e);
		}
	}

	// FIXME a record should know how to write its own data
	private static void writeFeed(MessageRecord record, Element item) {
		// A null displayName is left out; isCopy is stored as 1 or 0 since attributes here carry
		// numbers or strings.
		if (record.displayName != null) {
			item.setAttribute(
					(short) 40,
					record.displayName);
		}
		item.setAttribute((short) 51,
				record.timestamp);
		item.setAttribute((short) 83,
				record.version);
		if (record.isCopy) {
			item.setAttribute((short) 84, 0x1);
		} else {
			item.setAttribute((short) 84, 0x0);
		}
		item.setAttribute((short) 220,
				record.state);
	}

	/**
	 * Writes under key "35", the record loadProvidersFromStore reads and onAdded checks and
	 * deletes.
	 */
	public final void saveStore(XmlDocument store) {
		try {
			DocumentStore.save(String.valueOf(35),
					store);

		} catch (ProtocolException mdomException) {
			if (log.warningEnabled) {
				log.warning("Exception occured: " + mdomException.getMessage());
			}
		} catch (RecordStoreException e) {
			if (log.warningEnabled) {
				log.warning("Exception occured: " + e.getMessage());
			}
		} catch (IOException e) {
			if (log.warningEnabled) {
				log.warning("Exception occured: " + e.getMessage());
			}
		}

	}

	private void loadProvidersFromStore() {
		XmlDocument stored = null;
		try {
			stored = DocumentStore.get(String.valueOf(35));
			if (stored == null) {
				return;
			}
			try {

				Element app = stored.getRoot();

				ElementList plugins = app
						.getElementsByType((short) 34);
				Element plugin;

				// Each stored provider element is handed to ProviderHandler.handleMessage, the
				// same static path used for provider elements.
				for (int i = 0; i < plugins.size(); i++) {
					plugin = (Element) plugins.get(i);

					ProviderHandler.handleMessage(plugin);

				}

			} catch (Exception e) {
				if (log.warningEnabled) {
					log.warning(e.getMessage());
				}
			}

		} catch (RecordStoreException e) {
			if (log.warningEnabled) {
				log.warning("Exception occured: " + e.getMessage());
			}
		}

	}

}
