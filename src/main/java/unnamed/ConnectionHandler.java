/*
 * Shows and hides a localized "reconnect" ticker as the connection state changes. Building an
 * instance registers it with ConnectionManager, which then delivers connection callbacks to it.
 * Status 6011 puts up the ticker, owned by offlineScreen. onConnected and statuses 6004 and 6010
 * take the ticker down, but only when offlineScreen still owns it. The other message callbacks do
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows and hides the reconnect ticker as the connection state changes.
 */
public final class ConnectionHandler implements MessageListener, CommandListener {
    /**
     * Created on first getInstance call. The constructor is public, so a direct new also builds an
     * instance, and that instance registers its own listener.
     */
    private static ConnectionHandler instance;

    private Command exitCommand;
    private Command retryCommand;

    /* UI flow control */
    private ScreenController offlineScreen;
    private ScreenController fallbackScreen;

    public ConnectionHandler() {
        Logger.getLogger(this.getClass().getName());
        // Ownership is checked by reference, so this same object must own the ticker both when it
        // is shown and when it is removed.
        offlineScreen = new StubFormListener();
        ConnectionManager.getInstance().addListener(this);
    }

    public static synchronized ConnectionHandler getInstance() {
        if (instance == null) {
            instance = new ConnectionHandler();
        }

        return instance;
    }

    public final void messageSent(final Message message) {
    }

    public final void onConnected() {
        // The owner check leaves a ticker that another screen put up in place.
        if (DisplayController.getInstance().getTickerOwner() == offlineScreen) {
            DisplayController.getInstance().removeTicker(offlineScreen);
        }
    }

    public final void onDisconnected() {
    }

    public final byte getMessageType() {
        return 0;
    }

    public final void handleEvent(final MessageEnvelope event) {
    }

    public final void receiveFailed() {
    }

    public final void sendFailed(final Message message) {
    }

    /**
     * Only the three listed codes act; every other status falls through the switch without
     * touching the ticker.
     */
    public final void stateChanged(final int status) {
        switch (status) {
            case 6004:
            case 6010:
                if (DisplayController.getInstance().getTickerOwner() == offlineScreen) {
                    DisplayController.getInstance().removeTicker(offlineScreen);
                }
                break;
            case 6011:
                // Skips showTicker when the reconnect ticker is already up, so repeated 6011
                // events make no new call.
                if (DisplayController.getInstance().getTickerOwner() != offlineScreen) {
                    DisplayController.getInstance().showTicker(offlineScreen,
                            Localizer.getInstance().getString("reconnect"), -1L);
                }
                break;
        }

    }

    /**
     * Exit ends the application. Retry goes back through fallbackScreen when one is set, and
     * otherwise through storeItem with no caller.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == exitCommand) {
            ApplicationController.getInstance().exit();
        } else if (command == retryCommand) {
            if (fallbackScreen != null) {
                fallbackScreen.popScreen(null, null);
            } else {
                DisplayController.getInstance().storeItem(null, null);
            }
        }

    }
}
