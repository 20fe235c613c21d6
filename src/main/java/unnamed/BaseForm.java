package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

/**
 * Base class for form screens.
 */
public abstract class BaseForm extends Form implements ScreenController,
                CommandListener, Refreshable {
    public final Logger log = Logger.getLogger(getClass().getName());
    public Localizer context = Localizer.getInstance();
    public ScreenController parentScreen;
    public Command backCommand;

    // temp storage for ticker message
    public Notice pendingMessage;

    /**
     * Constructor.
     * @param name
     */
    public BaseForm(String name) {
        super(name);
    }

    /**
     * For callback.
     * @param busy
     * @return the given value
     */
    public boolean setBusy(boolean busy) {
        // Only echoes the argument. Subclasses override it to react.
        return busy;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    /**
     * Remembers the caller so that the back command can return to it.
     */
    public void pushScreen(ScreenController screen, Object data) {
        this.parentScreen = screen;
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    /**
     * Only redisplays the form. parentScreen is kept from the push.
     */
    public void popScreen(ScreenController screen, Object data) {
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    /**
     * Insert a ticker message for a while.
     * @param notice
     */
    public void setMenu(Notice notice) {
        // The previous notice's command is removed first, so the form carries at most one notice
        // command.
        clearPendingMessage();
        if (notice.type == 111) {
            setTicker(new Ticker(notice.text));
            if (notice.command != null) {
                // Only a notice with a command is kept, since only that needs removing later.
                this.pendingMessage = notice;
                addCommand(this.pendingMessage.command);
            }
        } else {
            // Any type other than 111 just removes the ticker.
            setTicker(null);
        }
    }

    public void refresh() {
        // rebuild the whole form
        buildForm();
    }

    /**
     * Cancel pending menu.
     */
    public final void clearPendingMessage() {
        if ((this.pendingMessage != null)
                && (this.pendingMessage.command != null)) {
            removeCommand(this.pendingMessage.command);
        }
        // Cleared even when the notice had no command.
        this.pendingMessage = null;
    }

    public ScreenController getAction() {
        return this;
    }

    /**
     * Distribute the commandAction() call to concrete screens.
     * @param command
     * @param displayable
     */
    public abstract void commandAction(Command command, Displayable displayable);

    /**
     * Build the content.
     */
    public abstract void buildForm();
}
