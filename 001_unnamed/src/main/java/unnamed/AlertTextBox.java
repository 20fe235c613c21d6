package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

/**
 * Text box for writing messages to a contact, showing alerts as a ticker
 */
public final class AlertTextBox extends TextBox implements Screen, CommandListener {
    /**
     * Screen manager singleton
     */
    private final ScreenManager screenManager;

    /**
     * Contact the messages are written to
     */
    private Contact owner;

    /**
     * Back command
     */
    private Command backCommand;
    
    /**
     * Send command
     */
    private Command sendCommand;
    
    /**
     * Keeps track of the current visible alert
     */
    private Dialog currentAlert;
    
    /**
     * Screen which pushed the chat box
     */
    private Screen parentScreen;
    
    /**
     * Default constructor
     * @param title       title of the text box
     * @param okString    initial text
     * @param type        maximum number of characters
     * @param constraints combination of constraints
     */
    public AlertTextBox(Contact owner, String title, String okString, int type, int constraints) {
        super(title, okString, type, constraints);
        this.screenManager = ScreenManager.getInstance();
        this.owner = owner;
        this.screenManager.addListener(this);
        super.setCommandListener(this);
        this.updateCommands();
    }
    
    private void updateCommands() {
        /* Make sure we dont duplicate command buttons */
        try {
            super.removeCommand(this.backCommand);
            super.removeCommand(this.sendCommand);
        } catch (NullPointerException e) {
            /* Commands may not have been created yet */
        }
        this.backCommand = Localizer.getInstance().getString(2);
        this.sendCommand = Localizer.getInstance().getString(4502);
        super.addCommand(this.sendCommand);
        super.addCommand(this.backCommand);
    }
    
    /**
     * Handles all key events through the soft buttons
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command command, Displayable d) {
        /* Reset timout timer */
        ScreenManager.getInstance().resetTimer();
        /* Send command */
        if (command == this.sendCommand) {
            /* Send text message */
            if (super.getString().length() > 0) {
                this.owner.sendMessage(super.getString());
                super.setString("");
            } else if (this.owner.awaitingReply) {
                /* Cancel pending handshake */
                this.owner.listener.onUserLeft(this.owner);
                ContactRegistry.getInstance().removeContact(this.owner.buddy);
                this.screenManager.storeItem(this, null);
            } else if (this.parentScreen != null) {
                this.parentScreen.popScreen(this, null);
            } else {
                this.owner.pushScreen(this, null);
            }
        } /* Back command */
        else if (command == this.backCommand) {
            if (this.owner.awaitingReply) {
                /* Cancel pending handshake */
                ContactRegistry.getInstance().removeContact(this.owner.buddy);
                this.owner.listener.onUserLeft(this.owner);
                this.screenManager.storeItem(this, null);
            } else if (this.parentScreen != null) {
                this.parentScreen.popScreen(this, null);
            } else {
                this.owner.pushScreen(this, null);
            }
        } /* Alert command */
        else if (this.currentAlert != null && command == this.currentAlert.command) {
            this.currentAlert.command.target.pushScreen(this, this.currentAlert);
            this.clearAlertCommand();
        }
    }
    
    public final boolean setBusy(boolean busy) {
        return busy;
    }
    
    public final void pushScreen(Screen parent, Object obj) {
        boolean unsecure = false;
        if (obj instanceof Boolean) {
            unsecure = ((Boolean) obj).booleanValue();
        }
        this.parentScreen = parent;
        this.screenManager.requestDisplay(this, this, true);
    }
    
    public final void popScreen(Screen parent, Object obj) {
        this.screenManager.requestDisplay(this, this, true);
    }
    
    public final void setMenu(Dialog alert) {
        this.clearAlertCommand();
        if (alert.type == 111) {
            /* Set ticker */
            if (!Config.getInstance().isEnabled(Config.HIDE_TICKER)) {
                super.setTicker(new Ticker(alert.text));
            }
            if (alert.command != null) {
                super.addCommand(alert.command);
                this.currentAlert = alert;
            }
        } else {
            /* Clear ticker */
            if (!Config.getInstance().isEnabled(Config.HIDE_TICKER)) {
                super.setTicker(null);
            }
        }
    }
    
    private void clearAlertCommand() {
        if (this.currentAlert != null) {
            try {
                super.removeCommand(this.currentAlert.command);
            } catch (NullPointerException e) {
                /* The alert may carry no command */
            }
        }
        this.currentAlert = null;
    }
    
    public final Displayable getDisplayable() {
        return this;
    }
}
