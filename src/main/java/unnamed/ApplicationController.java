package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Holds the running MIDlet, reports the application events
 * (123 closed, 124 paused, 125 resumed) to its listeners and exits.
 */
public final class ApplicationController {

    private static ApplicationController instance;

    public MIDlet midlet;

    private final Vector listeners = new Vector();

    private byte lastEvent;

    public static synchronized ApplicationController getInstance() {
        if (instance == null) {
            instance = new ApplicationController();
        }
        return instance;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final void register(ResultListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Reports the event with the previous one to every listener. On pause a
     * signed in user goes away: the source is run as a deferred task.
     */
    public final void notifyEvent(byte event, Object source) {
        // Each listener gets its own StatusEvent holding this event and the previous one.
        // Exceptions from a listener are swallowed so the others still get it.
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            try {
                ((ResultListener) e.nextElement()).onResult(new StatusEvent(event, lastEvent, source));
            } catch (Throwable t) {
            }
        }
        // Updated only after every listener has run, so all of them see the same previous event.
        lastEvent = event;
        if (event == 124 && source instanceof Deferred) {
            AccountSettings user = Application.getInstance().user;
            // On pause, the deferred source is posted only when the user is flagged and in mode
            // 36.
            if (user.dirty && user.mode == 36) {
                AsyncDispatcher.getInstance().post((Deferred) source);
            }
        }
    }

    /** Closes the connection and ends the MIDlet */
    public final void exit() {
        // Listeners hear the close event before the MIDlet is destroyed. midlet must be set by
        // then.
        notifyEvent((byte) 123, this);
        midlet.notifyDestroyed();
    }

    /** The user's MSN account */
    public final Account getCredentials() {
        return Application.getInstance().user.getAccount("msn");
    }

    public final String getDeviceId() {
        String id = System.getProperty("microedition.platform");
        // The property may be absent, so an empty string is returned instead of null.
        return id == null ? "" : id;
    }
}
