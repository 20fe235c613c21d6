/*
 * Form that takes a contact address, asks the MsnService from ServiceRegistry to add it, records
 * the new contact in ContactStore and confirms with a short alert before returning to the screen
 * that opened it. One instance is made on the first getInstance call and registers with the
 * context and with DisplayController. buildForm lays out the commands and the address field,
 * pushScreen records the parent and can show a not-valid notice, and commandAction handles add,
 * back and a pending notice command.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class AddBuddyForm  extends BaseForm {
    private static AddBuddyForm instance;

    private Command addCommand;

    private TextField buddyIdField;

    private AddBuddyForm() {
        super("");
        new Command("", Command.HELP, 1);
        context.addListener(this);
        setCommandListener(this);
        DisplayController.getInstance().addListener(this);
        buildForm();
    }

    public static synchronized ScreenController getInstance() {
        if (null == instance) {
            instance = new AddBuddyForm();
        }
        return instance;
    }

    public final void buildForm() {
        setTitle(context.getString("AddB.title"));

        // Commands from an earlier build are removed first so a rebuild leaves one OK and one back
        // command; on the first build they are still null and the exception is ignored.
        try {
            removeCommand(backCommand);
            removeCommand(addCommand);
        } catch (NullPointerException e1) {
        }

        addCommand = context.getCommand(Command.OK);
        addCommand(addCommand);

        backCommand = context.getCommand(Command.BACK);
        addCommand(backCommand);

        deleteAll();

        // Address field of up to 255 characters with the email constraint, prefilled with a domain
        // suffix for the user to complete.
        buddyIdField = new TextField(context.getString("AddB.buddy_id"), "@hotmail.com", 255, TextField.EMAILADDR);
        append(buddyIdField);
    }

    public final void pushScreen(ScreenController prev, Object params) {
        parentScreen = prev;
        // Any Boolean, true or false, means the last add failed: the form is rebuilt with the
        // notice above the same field object, so the typed address is kept. The notice stays until
        // buildForm runs again.
        if (null != params && params instanceof Boolean) {
            deleteAll();
            append(context.getString("AddB.not_valid"));
            append(buddyIdField);
        }

        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void popScreen(ScreenController caller, Object params) {
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        DisplayController.getInstance().resetTimer();

        if (command == addCommand) {
            try {
                String buddy_id = ((MsnService)ServiceRegistry.getInstance().getService("msn")).addContact(buddyIdField.getString());
                final Buddy bddy = new Buddy();
                bddy.service = (MsnService)ServiceRegistry.getInstance().getService("msn");
                bddy.id = buddy_id;
                // These are the type and status ContactListHandler gives new contacts;
                // ContactStore.update below fills displayName, which the alert then shows.
                bddy.type = 34;
                bddy.setStatus((byte) 39);

                ContactStore.getInstance().update(bddy);

                Alert alert = new Alert(context.getString("AddB.title"),
                    bddy.displayName + " " + context.getString("AddB.added"), null, AlertType.CONFIRMATION);
                alert.setTimeout(1500);

                // After 1500 ms the alert gives way to the parent screen's displayable.
                DisplayController.getInstance().requestAlert(this, alert, parentScreen.getDisplayable(), true);

            } catch (LookupException e) {
                pushScreen(parentScreen, new Boolean(false));
            }
        } else if (command == backCommand) {
            if (null != parentScreen) {
                parentScreen.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (null != pendingMessage && command == pendingMessage.command) {
            pendingMessage.command.screen.pushScreen(this, pendingMessage);
            clearPendingMessage();
        }
    }
}
