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
  public MsnUser user;
  private final Vector listeners = new Vector();
  private final Logger log = Logger.getLogger(this.getClass().getName());

  private Application() {
    try {
    
      Packet store = RecordStore2.get("user");
      if (store != null) {
        user = MsnUser.fromDocument(store);
      }
      
    } catch (RecordStoreException e) {
      
    } catch (MdomException e) {
    
    }
    if (user == null) user = new MsnUser();
  }

  public static synchronized Application getInstance() {
    if (instance == null) instance = new Application();
    
    return instance;
  }
    
  public void addListener(ConnectionListener conn) {
    listeners.addElement(conn);
  }
 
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
 
  public void updateUser(final Object source, final MsnUser user) {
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
  
  private void saveUser(MsnUser user) {
    try {
      Packet info = user.buildSnapshot();
      RecordStore2.save("user", info);
        
    } catch (Exception e) {
      log.severeError("Unable to store userinformation in the phone memory", e);
    }
  }

  public void requestAccount() {
    Message2 request = new Message2();
    request.type = 51;
    try {
      request.payload = user.buildProfile();
    
      Network net = Network.getInstance();
      net.send2(request, this);
    } catch (MdomException e) {
      log.warningError("", e);
    }
  }
  
  public void addBuddy(Message2 m) {
    
  }

  public void handleEvent(Connection2 connection) {
    
  }

  public void pause() {
    
  }

  public void removeBuddy(Message2 m) {
    
  }

  public void resume() {
    
  }

  public void setStatus(int status) {
    
  }

  public byte getStatus() {
      return 51;
  }
  
  public void show() {
    
  }

}
