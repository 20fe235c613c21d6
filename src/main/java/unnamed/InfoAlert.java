package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Info alert that shuts the application down when dismissed
 */
public final class InfoAlert extends Alert implements CommandListener{
    /**
     * @param msg message shown
     */
    public InfoAlert(final String msg) {
        super("", msg, null, AlertType.INFO);
        addCommand(Localizer.getInstance().getCommand(Command.EXIT));
        setCommandListener(this);

        // Requested through a new StubFormListener rather than one of the app's screens.
        DisplayController.getInstance().requestDisplay(new StubFormListener(), this, true);
        setTimeout(Alert.FOREVER);
    }

    /**
     * Dismissing the alert shuts the application down
     */
    public void commandAction(final Command command, final Displayable displayable){
        // Any command on the alert exits the application, not only EXIT.
        ApplicationController.getInstance().exit();
    }
}
