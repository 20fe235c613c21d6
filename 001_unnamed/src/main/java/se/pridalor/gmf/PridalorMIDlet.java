package se.pridalor.gmf;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppConfig;
import unnamed.Application;
import unnamed.ConnectivityWatcher;
import unnamed.Deferred;
import unnamed.Encoder;
import unnamed.LoginListener;
import unnamed.Logger;
import unnamed.MidletHost;
import unnamed.ScreenManager;
import unnamed.User;

public class PridalorMIDlet extends MIDlet implements Deferred {

    private boolean started;

    public PridalorMIDlet() {
        ConnectivityWatcher.getInstance().midlet = this;
        Logger.setPrefix(AppConfig.getAppVersion());
        try {
            String vendor = System.getProperty("microedition.platform");
            // emulator builds log everything, devices log nothing
            if (vendor.indexOf("SDK") != -1) {
                Logger.setGlobalLevel((byte) 7);
            } else {
                try {
                    Logger.setGlobalLevel((byte) 0);
                } catch (Exception e) {}
            }
        } catch (Throwable th) {}
        Encoder.initialize(" ?www.messenger.example2007-04_01 ");
    }

    public void destroyApp(boolean arg0) throws MIDletStateChangeException {}

    public final void exit() {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException e) {}
        notifyDestroyed();
    }

    public void pauseApp() {
        try {
            ConnectivityWatcher.getInstance().notifyEvent((byte) 124, this);
        } catch (Throwable th) {}
    }

    public void startApp() throws MIDletStateChangeException {
        try {
            ConnectivityWatcher.getInstance().notifyEvent((byte) 125, this);

            User user = Application.getInstance().user;
            if (!started || !user.dirty) {
                MidletHost.init();
                MidletHost.getHost().display = Display.getDisplay(this);

                LoginListener login = LoginListener.getInstance();
                login.refresh();
                started = true;
                return;
            }
            ScreenManager.getInstance().reset();
        } catch (Throwable th) {}
    }

    public final void resolve(Object ignored) {
        User user = Application.getInstance().user;
        user.setMode((byte) 38);
        Application.getInstance().updateUser(this, user);
    }
}
