/*
 * Lets the user enter the alias, user name and password for one named account and writes them into
 * the shared user settings. buildForm creates the commands and the three text fields, and
 * pushScreen refills those fields from the current settings before showing the form. commandAction
 * saves, goes back, or hands a command to a registered MsnService. After a save that changed the
 * user name or password, the success handler runs if one is set. Otherwise the form returns to its
 * parent screen, or to DisplayController when no parent was recorded.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Add/Edit account form.
 */
public final class AccountEditForm extends BaseForm implements ListItemSource {

    private Command saveCommand;
    private TextField aliasField;
    private TextField userNameField;
    private TextField passwordField;
    private String accountName;
    /**
     * Maps commands added through addHandledCommand to the service that handles them;
     * commandAction checks it first, and removeCommand deletes the entry for a command.
     */
    private final Hashtable commandHandlers = new Hashtable();
    private MsnService successHandler;
    private Command successCommand;

    /**
     * Construct a form for the given account.
     * @param account
     */
    public AccountEditForm(String account) {
        super("");
        this.accountName = account;
        context.addListener(this);
        setCommandListener(this);
        DisplayController.getInstance().addListener(this);
        buildForm();
    }

    public final void buildForm() {
        Config.getInstance();
        setTitle(getName());

        try {
            // Removes the previous commands so a rebuild does not add them twice; on the first
            // build both are still null, and the NullPointerException that follows is absorbed
            // below.
            removeCommand(this.backCommand);
            removeCommand(this.saveCommand);
        } catch (NullPointerException npe) {
            // commands not created yet
        }

        this.saveCommand = context.getCommand(4503);
        addCommand(this.saveCommand);
        this.backCommand = context.getCommand(Command.BACK);
        addCommand(this.backCommand);

        // Clears the old fields so a refresh rebuilds the form instead of appending a second set.
        deleteAll();

        // <build form>
        AccountSettings settings = Application.getInstance().user;
        Account account = settings.getAccount(this.accountName);
        // An unknown account gets an enabled placeholder so the fields start from its defaults;
        // the placeholder is not stored here.
        if (account == null) {
            account = new Account();
            account.enabled = true;
        }
        // The alias is the user-wide settings name, not a field of the account.
        this.aliasField = new TextField(context.getString("AF.alias"), settings.name,
                255, TextField.ANY);
        append(this.aliasField);
        this.userNameField = new TextField(context.getString("AF.user_name"), account.address,
                255, TextField.EMAILADDR);
        append(this.userNameField);
        this.passwordField = new TextField(context.getString("AF.password"), account.password,
                255, TextField.PASSWORD);
        append(this.passwordField);
        // </build form>
    }

    /**
     * Make command handled by element.
     * Add command as a regular listener.
     * @param c
     * @param element
     */
    public final void addHandledCommand(Command c, MsnService element) {
        this.commandHandlers.put(c, element);
        addCommand(c);
    }

    /**
     * Set the success handler (a non null command).
     * @param c
     * @param handler
     */
    public final void setSuccessHandler(Command c, MsnService handler) {
        this.successCommand = c;
        this.successHandler = handler;
    }

    /**
     * Remove handler.
     * @param c
     */
    public final void removeCommand(Command c) {
        this.commandHandlers.remove(c);
        try {
            super.removeCommand(c);
        } catch (NullPointerException npe) {}
    }

    public final void pushScreen(ScreenController parent, Object data) {
        this.parentScreen = parent;
        AccountSettings settings = Application.getInstance().user;
        Account account = settings.getAccount(this.accountName);
        if (account == null) {
            account = new Account();
            account.enabled = true;
        }
        // Refills the fields from the stored settings, so edits left unsaved when the user went
        // back are discarded on the next visit.
        this.aliasField.setString(settings.name);
        this.userNameField.setString(account.address);
        this.passwordField.setString(account.password);
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final String getName() {
        // For example, an account named msn is looked up under the key msn.account_name.
        return context.getString(this.accountName + "." + "account_name");
    }

    public final Image getImage() {
        return null;
    }

    public final int getOrder() {
        return 4;
    }

    public final ScreenController getAction() {
        return this;
    }

    public final void commandAction(Command command, Displayable displayable) {
        DisplayController.getInstance().resetTimer();
        // A registered handler takes the command and nothing below runs.
        MsnService handler = (MsnService) this.commandHandlers.get(command);
        if (handler != null) {
            handler.onCommand(command, this);
            return;
        }
        if (command == this.saveCommand) {
            boolean changed = false;
            boolean crendentialsChanged = false;
            AccountSettings settings = Application.getInstance().user;
            Account account = settings.getAccount(this.accountName);
            // Saving for an account that does not exist yet creates it under this form's account
            // name and stores it, which alone marks the settings changed.
            if (account == null) {
                account = new Account();
                account.title = this.accountName;
                settings.addAccount(account);
                changed = true;
            }
            String value = this.userNameField.getString();
            // Empty fields are ignored, so clearing a field keeps the stored value; for example,
            // an empty password leaves account.password unchanged and sets no flag.
            if ((value != null) && (value.length() > 0) && !value.equals(account.address)) {
                account.address = value;
                changed = true;
                crendentialsChanged = true;
            }
            value = this.passwordField.getString();
            if ((value != null) && (value.length() > 0) && !value.equals(account.password)) {
                account.password = value;
                changed = true;
                crendentialsChanged = true;
            }
            value = this.aliasField.getString();
            if ((value != null) && (value.length() > 0) && !value.equals(settings.name)) {
                settings.name = value;
                changed = true;
            }
            // updateUser is called only when something differed; for example, changing only the
            // alias updates the user, then returns to the parent instead of calling the success
            // handler.
            if (changed) {
                Application.getInstance().updateUser(this, settings);
            }
            // When the success handler runs, the form does not leave the screen itself.
            if (crendentialsChanged && (this.successHandler != null)) {
                this.successHandler.onCommand(this.successCommand, this);
            } else {
                if (this.parentScreen == null) {
                    DisplayController.getInstance().storeItem(this, null);
                } else {
                    this.parentScreen.popScreen(this, null);
                }
            }
        } else if (command == this.backCommand) {
            if (this.parentScreen == null) {
                DisplayController.getInstance().storeItem(this, null);
            } else {
                this.parentScreen.popScreen(this, null);
            }
        } else {
            // The ticker command added by setMenu opens its notice's screen with this form as
            // parent, and is then removed.
            if ((this.pendingMessage != null) && (command == this.pendingMessage.command)) {
                this.pendingMessage.command.screen.pushScreen(this, this.pendingMessage);
                clearPendingMessage();
            }
        }
    }
}
