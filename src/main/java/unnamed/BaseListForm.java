/*
 * Base for list screens that handle their own commands. pushScreen records the caller in returnTo
 * and puts this list on the display through DisplayController. popScreen shows this list again
 * when a screen it opened returns. setMenu and clearMessage keep at most one notice command
 * attached at a time, tracked in currentMessage. onRefresh hands off to the subclass's refresh.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Encapsulates and implements common functionality
 * of several forms.
 */
public abstract class BaseListForm extends List implements ScreenController, CommandListener, Refreshable {

    public final Logger            log = Logger.getLogger(getClass().getName());
    public final Localizer          strings = Localizer.getInstance();
    /**
     * The notice whose command is attached to this list; null when no notice command is attached.
     */
    public       Notice          currentMessage;
    /**
     * Set by pushScreen to the controller that opened this list.
     */
    public       ScreenController   returnTo;
    /**
     * Left for subclasses to create and attach.
     */
    public       Command          backCommand;

    public BaseListForm(String title, int listType) {
        super(title, listType);
    }

    public abstract void commandAction(Command cmd, Displayable disp);

    /**
     * Returns its argument unchanged.
     */
    public final boolean setBusy(boolean enable) {
        return enable;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public void pushScreen(ScreenController controller, Object message) {
        returnTo = controller;

        // Passing this list as both controller and displayable makes it the active screen.
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public void popScreen(ScreenController controller, Object message) {
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public void setMenu(Notice message) {
        // Clearing first removes the previous notice's command, so commands never pile up across
        // calls.
        clearMessage();

        // Only type 111 notices become a ticker; any other type removes the current ticker.
        if (message.type == 111) {
            setTicker(new Ticker(message.text));

            if (message.command != null) {
                // A type 111 notice with no command leaves currentMessage null after the clear
                // above.
                currentMessage = message;

                addCommand(message.command);
            }

        } else {
            setTicker(null);
        }
    }

    public final void clearMessage() {
        if (currentMessage != null) {
            if (currentMessage.command != null) {
                removeCommand(currentMessage.command);
            }
        }

        currentMessage = null;
    }

    public void onRefresh() {
        // Keeps the refresh hook separate from its implementation, which each subclass must
        // supply.
        refresh();
    }

    public abstract void refresh();

    public final ScreenController getAction() {
        return this;
    }

}
