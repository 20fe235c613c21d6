/*
 * Shows a form with a localized heading and body text and lets the user accept or decline.
 * pushScreen builds a fresh form on each call and asks the display controller to show it.
 * popScreen shows the existing form again, if one has been built. Accept calls showProfileStep on
 * the LoginController, and the exit command exits the application. Item commands from the text
 * inserted by FormTextConverter go to ItemActionHandler.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class EulaForm
        implements ScreenController, CommandListener, ItemCommandListener {

    private final Localizer localizer = Localizer.getInstance();

    private Command declineCommand;
    private Command acceptCommand;

    /**
     * Set once in the constructor and used only when accept is chosen.
     */
    private LoginController callback;

    private String name;
    private Form form;

    public EulaForm(LoginController callback, String name) {
        Logger.getLogger(getClass().getName());
        this.name = name;
        this.callback = callback;
    }

    private void buildForm() {
        // The title is the "WF.title" text, a space, then the name given to the constructor.
        form = new Form(localizer.get("WF.title") + " " + name);
        form.setCommandListener(this);

        acceptCommand = new Command(localizer.get("WF.accept"),
                                               Command.OK, 4);
        form.addCommand(acceptCommand);
        // The decline command is the localizer's EXIT command, and commandAction matches it by
        // identity.
        declineCommand = localizer.getCommand(Command.EXIT);
        form.addCommand(declineCommand);

        form.append(Localizer.labelItem(localizer.get(
                "WF.eula_h"), true));

        final FormTextConverter converter = FormTextConverter.getInstance();
        // This form is passed as the item command listener, so commands on the inserted items
        // reach commandAction(Command, Item).
        converter.insertText(localizer.get("WF.eula_t"), form, 1, this);

    }

    public void pushScreen(ScreenController returnTo, Object ob) {
        buildForm();
        DisplayController.getInstance().requestDisplay(this, form, true);
    }

    public void popScreen(ScreenController previous, Object obj) {
        if (form != null) {
            DisplayController.getInstance().requestDisplay(this, form, true);
        }
    }

    public void setMenu(Notice menu) {
    }

    /**
     * Changes nothing and returns its argument unchanged.
     */
    public boolean setBusy(boolean busy) {
        return busy;
    }

    /**
     * Null until pushScreen has built the form.
     */
    public Displayable getDisplayable() {
        return form;
    }

    public void commandAction(Command c, Displayable s) {
        DisplayController.getInstance().resetTimer();
        if (c == acceptCommand) {
            callback.showProfileStep();
        } else if (c == declineCommand) {
            ApplicationController.getInstance().exit();
        }
    }

    /**
     * Each item command resets the timer and is handled by a new ItemActionHandler.
     */
    public void commandAction(Command c, Item item) {
        DisplayController.getInstance().resetTimer();
        new ItemActionHandler().handleAction(item);
    }

}
