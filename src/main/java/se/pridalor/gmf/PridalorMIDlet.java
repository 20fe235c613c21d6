/*
 * Serves as the MIDlet entry point. The constructor registers this MIDlet with
 * ApplicationController, sets the log prefix and level, and initialises KeyHolder before any
 * lifecycle call. startApp and pauseApp pass lifecycle events to ApplicationController. On first
 * start, or on a later start when the user settings are not dirty, startApp also sets up services,
 * the display and login; otherwise it only resets the display. execute, run as a Deferred, changes
 * the user's mode and hands the settings back to Application for updating.
 */
package se.pridalor.gmf;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppConfig;
import unnamed.Application;
import unnamed.AccountSettings;
import unnamed.ApplicationController;
import unnamed.Deferred;
import unnamed.DisplayController;
import unnamed.KeyHolder;
import unnamed.LoginController;
import unnamed.Logger;
import unnamed.ServiceRegistry;

public class PridalorMIDlet extends MIDlet implements Deferred {

    private boolean started;

    public PridalorMIDlet() {
        ApplicationController.getInstance().midlet = this;
        Logger.setPrefix(AppConfig.getAppVersion());
        // If the platform property is missing, indexOf throws; the outer catch swallows it and the
        // log level stays as it was.
        try {
            String vendor = System.getProperty("microedition.platform");
            // emulator builds log everything, devices log nothing
            if (vendor.indexOf("SDK") != -1) {
                Logger.setGlobalLevel(Logger.FINEST);
            } else {
                try {
                    Logger.setGlobalLevel((byte) 0);
                } catch (Exception e) {}
            }
        } catch (Throwable th) {}
        KeyHolder.initialize(" ?www.messenger.example2007-04_01 ");
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

    /**
     * A MIDletStateChangeException from destroyApp is ignored, so notifyDestroyed still runs.
     */
    public final void exit() {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException e) {}
        notifyDestroyed();
    }

    public void pauseApp() {
        try {
            ApplicationController.getInstance().notifyEvent((byte) 124, this);
        } catch (Throwable th) {}
    }

    public void startApp() throws MIDletStateChangeException {
        try {
            ApplicationController.getInstance().notifyEvent((byte) 125, this);

            AccountSettings user = Application.getInstance().user;
            // Example: started is false on the first call, so setup runs. On a resume where
            // user.dirty is true, only DisplayController.reset runs. On a resume where it is
            // false, full setup runs again.
            if (!started || !user.dirty) {
                ServiceRegistry.init();
                DisplayController.getInstance().display = Display.getDisplay(this);

                LoginController login = LoginController.getInstance();
                login.refresh();
                started = true;
                return;
            }
            DisplayController.getInstance().reset();
        } catch (Throwable th) {}
    }

    public final void execute(Object ignored) {
        AccountSettings user = Application.getInstance().user;
        user.setMode((byte) 38);
        Application.getInstance().updateUser(this, user);
    }
}
