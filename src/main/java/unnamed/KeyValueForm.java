/*
 * Screen that shows a Hashtable as label and value pairs. The constructor wires listeners and
 * calls buildForm, which sets the title, replaces the back command and empties the form.
 * pushScreen appends one label item and one value item per table key, then displays the form.
 * commandAction handles back and pending-notice commands itself and forwards any other command to
 * the optional listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Displays the keys and values of a Hashtable
 * in a form.
 */
public final class KeyValueForm extends BaseForm {

    /**
     * Optional receiver for commands this form does not handle itself; null when built with the
     * no-arg constructor.
     */
    private CommandListener commandListener;

    public KeyValueForm() {
        this(null);
    }

    public KeyValueForm(CommandListener listener) {
        super("");

        commandListener = listener;

        // The form also registers itself with its context and with DisplayController, so it can be
        // called back from both.
        context.addListener(this);

       setCommandListener(this);

        DisplayController.getInstance().addListener(this);

        // buildForm sets the title from the context and re-adds the back command.
        buildForm();
    }

    public final void buildForm() {

        Config.getInstance();

        setTitle(context.getString("EF.title"));

        // Preventing the Null pointer exceptions here
        try {
            // Removing the old back command before adding a new one keeps one back command on the
            // form when buildForm runs again.
            removeCommand(backCommand);
        } catch (NullPointerException ne) {
            ;
        }

        backCommand = context.getCommand(Command.BACK);
        addCommand(backCommand);

        // Only buildForm empties the form; pushScreen appends to whatever items are already there.
        deleteAll();

        AccountSettings user = Application.getInstance().user;

        Account gaia = user.getAccount("gip");

        if (gaia == null) {
            gaia = new Account();
            gaia.enabled = true;
        }

    }

    public final void pushScreen(ScreenController controller, Object message) {
        this.parentScreen = controller;

        // Any message that is not a Hashtable leaves the form untouched and not shown.
        if (message instanceof Hashtable) {
            Hashtable table = (Hashtable)message;
            Enumeration enu = table.keys();

            // Hashtable key order is not defined, so pairs can appear in any order. Each value is
            // cast to String.
            while (enu.hasMoreElements()) {
                String key = (String)enu.nextElement();

                // Append the label
                append(Localizer.labelItem(key, false));

                // Append the value
                append(Localizer.plainItem((String)table.get(key), true));
            }

            // Show the screen, passing in a reference to itself
            DisplayController.getInstance().requestDisplay(this, this, true);
        }

    }

    public final void commandAction(Command cmd, Displayable disp) {
        // Every command restarts the display timer before it is handled.
        DisplayController.getInstance().resetTimer();

        // Back with no parent screen falls through and does nothing.
        if (cmd == backCommand) {
            if (parentScreen != null) {
                parentScreen.popScreen(this, null);
                return;
            }

        } else if (pendingMessage != null && cmd == pendingMessage.command) {
            // The notice's own screen is opened with this form as its caller, then the notice is
            // cleared.
            pendingMessage.command.screen.pushScreen(this, pendingMessage);

            clearPendingMessage();

            return;
        } else if (commandListener != null) {
            commandListener.commandAction(cmd, disp);
        }



    }

}
