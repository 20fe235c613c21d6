/*
 * Shows a yes/no alert over the current screen and acts on the answer. Yes asks the given
 * MsnService to retry sign-in and returns to the screen that was showing when the alert was built.
 * Any other command exits the application. The constructor records that screen from
 * DisplayController.owner, resets the display controller when it reports inactive, and then
 * requests its own display. commandAction marks the alert answered, which setBusy reports.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmAlert extends Alert
implements ScreenController, CommandListener {
    private Command yesCommand;
    private Command noCommand;
    private MsnService service;
    private ScreenController returnTo;
    private boolean answered;

    public ConfirmAlert(final MsnService service, final String message) {
        super(Localizer.getInstance().getString("GIM.title"), message, null,
              AlertType.INFO);
        this.service = service;
        setCommandListener(this);
        yesCommand = new Command(Localizer.getInstance().getString("yes"),
                                 Command.OK,1);
        addCommand(yesCommand);
        noCommand = new Command(Localizer.getInstance().getString("no"),
                                 Command.BACK,16);
        addCommand(noCommand);
        // Establecer correctamente el componente que invoco a esta alerta
        returnTo = DisplayController.getInstance().owner;
        // When the display reports inactive, the controller is reset and the screen read above is
        // stored back into it before this alert asks to be shown.
        if (DisplayController.getInstance().isDisplayInactive()) {
            // Reiniciar el controlador de pantalla
            DisplayController.getInstance().reset();
            DisplayController.getInstance().storeItem(returnTo, null);
        }
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public void commandAction(final Command cmd, final Displayable disp) {
        DisplayController.getInstance().resetTimer();
        // Marcar el estado de esta clase
        answered = true;
        if (cmd == yesCommand) {
            // With no service there is nothing to retry, so the controller is handed null instead
            // of the recorded screen.
            if (service != null) {
                service.retrySignIn();
                DisplayController.getInstance().storeItem(returnTo, null);
            } else {
                DisplayController.getInstance().storeItem(null, null);
            }
            return;
        } else {
            // Salir de la aplicacion
            ApplicationController.getInstance().exit();
            DisplayController.getInstance().storeItem(null, null);
        }
    }

    /**
     * Ignores its argument and reports whether the user has answered yet.
     */
    public boolean setBusy(final boolean val) {
        return answered;
    }

    public Displayable getDisplayable() {
        return this;
    }

    public void pushScreen(final ScreenController controller, final Object item) {
        returnTo = controller;
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public void popScreen(final ScreenController controller, final Object item) {
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public void setMenu(final Notice notice) {
    }

}
