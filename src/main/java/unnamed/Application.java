/*
 * Keeps one shared AccountSettings for the running program, loading it from DocumentStore under
 * the key "user" when first requested and falling back to fresh settings if nothing is stored or
 * loading fails. Changes reach registered ConnectionListeners. The login and logout calls notify
 * them only when the flag passed is true, and updateUser replaces, saves and then announces the
 * user. requestAccount sends a type 51 message carrying the user's profile, with this object as
 * the MessageListener, and its callbacks do nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Holds the current user, persists it and notifies registered listeners
 * about changes.
 */
public final class Application implements MessageListener {

  private static Application instance;
  public AccountSettings user;
  private final Vector listeners = new Vector();
  private final Logger log = Logger.getLogger(this.getClass().getName());

  private Application() {
    try {
    
      XmlDocument store = DocumentStore.get("user");
      if (store != null) {
        user = AccountSettings.fromDocument(store);
      }
      
    } catch (RecordStoreException e) {
      log.warningError("Unable to load the stored user", e);
    } catch (ProtocolException e) {
      log.warningError("Unable to read the stored user", e);
    }
    // The user is non-null after construction, whether the store held nothing or loading or
    // parsing failed.
    if (user == null) user = new AccountSettings();
  }

  /**
   * Synchronized so that concurrent first calls cannot build two instances.
   */
  public static synchronized Application getInstance() {
    if (instance == null) instance = new Application();
    
    return instance;
  }
    
  public void addListener(ConnectionListener conn) {
    listeners.addElement(conn);
  }
 
  /**
   * Only a true argument notifies listeners via onAdded, while false just clears the flag. Each
   * callback runs in its own try, so one throwing listener cannot stop the rest.
   */
  public void setLoggedIn(boolean dirty) {
    user.dirty = dirty;
    if (dirty) {
      Enumeration elements = listeners.elements();
      while (elements.hasMoreElements()) {
        try {
            ConnectionListener conn = (ConnectionListener)elements.nextElement();
            conn.onAdded(user);
        } catch (Throwable t) {
            if (log.warningEnabled) {
              log.warningError("setUserLoggedIn: Got exception in call-back", t);
            }
        }
      }
    }
  }

  /**
   * Mirrors setLoggedIn but calls onRemoved instead.
   */
  public void setLoggedOut(boolean dirty) {
    user.dirty = dirty;
    if (dirty) {
        Enumeration elements = listeners.elements();
        while (elements.hasMoreElements()) {
            try {
                ConnectionListener conn = (ConnectionListener)elements.nextElement();
                conn.onRemoved(user);
            } catch (Throwable t) {
                if (log.warningEnabled) {
                  log.warningError("setUserLoggedIn: Got exception in call-back", t);
                }
            }
        }
    }
  }
 
  public void updateUser(final Object source, final AccountSettings user) {
    // The user is stored before listeners run, so their onChanged callbacks see settings that are
    // already saved.
    this.user = user;
    saveUser(user);
    Enumeration elements = listeners.elements();
    while (elements.hasMoreElements()) {
        try {
            ConnectionListener conn = (ConnectionListener)elements.nextElement();
            conn.onChanged(user);
        } catch (Throwable t) {
            if (log.warningEnabled) {
              log.warningError("updateUser: Got exception in call-back", t);
            }
        }
    }
  }
  
  private void saveUser(AccountSettings user) {
    try {
      XmlDocument info = user.buildSnapshot();
      DocumentStore.save("user", info);
        
    } catch (Exception e) {
      log.severeError("Unable to store userinformation in the phone memory", e);
    }
  }

  public void requestAccount() {
    Message request = new Message();
    request.type = 51;
    try {
      request.payload = user.buildProfile();
    
      ConnectionManager net = ConnectionManager.getInstance();
      net.send(request, this);
    } catch (ProtocolException e) {
      log.warningError("", e);
    }
  }
  
  public void messageSent(Message m) {
    
  }

  public void handleEvent(MessageEnvelope connection) {
    
  }

  public void onConnected() {
    
  }

  public void sendFailed(Message m) {
    
  }

  public void onDisconnected() {
    
  }

  public void stateChanged(int status) {
    
  }

  /**
   * Matches the type set on the request in requestAccount.
   */
  public byte getMessageType() {
      return 51;
  }
  
  public void receiveFailed() {
    
  }

}
