/*
 * Asks the user whether to add a contact who has added them, showing a Yes/No alert over the
 * current owner screen. Yes adds the contact through the service registered under yesHandlerName.
 * Every other command blocks the contact and removes it through the msn service. Either way, the
 * alert then returns to the owner screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Popup for telling the user that he has been added.
 */
public final class AddedMeAlert extends Alert implements CommandListener {

    private final Localizer context = Localizer.getInstance();
    private Command yesCommand;
    private Command noCommand;
    private String yesHandlerName;
    private String contact;

    /**
     * Construct an added me confirmation box with
     * handlers for both Yes and No.
     * @param contact
     * @param yesHandlerName
     */
    public AddedMeAlert(String contact, String yesHandlerName) {
        // title and add question string
        super(Localizer.getInstance().getString("AddedMe.title"),
                Localizer.getInstance().getString("AddedMe.add_q_1")
                        + " " + contact + " "
                        + Localizer.getInstance().getString("AddedMe.add_q_2"),
                null, AlertType.INFO);
        this.yesHandlerName = yesHandlerName;
        this.contact = contact;
        buildCommands();
    }

    /**
     * Build Yes and No commands.
     */
    private void buildCommands() {
        // Drops any earlier Yes/No commands before new ones are made; the catch covers a
        // NullPointerException while they are still null.
        try {
            removeCommand(this.noCommand);
            removeCommand(this.yesCommand);
        } catch (NullPointerException npe) {}
        // The alert handles its own commands, so commandAction below receives both Yes and No.
        setCommandListener(this);
        this.yesCommand = new Command(this.context.getString("yes"), Command.OK, 1);
        addCommand(this.yesCommand);
        this.noCommand = new Command(this.context.getString("no"), Command.BACK, 16);
        addCommand(this.noCommand);
    }

    /**
     * Handle yes or no.
     * @param command
     * @param displayable
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.yesCommand) {
            try {
                MsnService handler = (MsnService) ServiceRegistry
                    .getInstance().getService(this.yesHandlerName);
                // A lookup failure is swallowed, so nothing is added but the alert still closes.
                handler.addContact(this.contact);
            } catch (LookupException e) {}
        } else {
            // Rejecting blocks the contact before removing it; both calls use the msn service
            // whatever yesHandlerName is.
            try {
                ((MsnService) ServiceRegistry.getInstance().getService("msn")).setContactBlocked(this.contact, true);
                ((MsnService) ServiceRegistry.getInstance().getService("msn")).removeContact(this.contact, false);
            } catch (LookupException e) {}
        }

        // Returns by asking the owner to pop with itself as the screen; if that throws, for
        // instance with no owner, DisplayController.storeItem is used instead.
        try {
            // return
            DisplayController.getInstance().owner.popScreen(DisplayController.getInstance().owner, null);
        } catch (Exception npe) {
            DisplayController.getInstance().storeItem(null, null);
        }
    }

    /**
     * Show the alert.
     */
    public final void show() {
        DisplayController.getInstance().requestDisplay(DisplayController.getInstance().owner, this, true);
    }
}
