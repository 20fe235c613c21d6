package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

/**
 * Text box for writing messages to a contact, showing alerts as a ticker
 */
public final class AlertTextBox extends TextBox implements ScreenController, CommandListener {
    /**
     * Screen manager singleton
     */
    private final DisplayController screenManager;

    /**
     * Contact the messages are written to
     */
    private ChatForm owner;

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
    private Notice currentAlert;
    
    /**
     * Screen which pushed the chat box
     */
    private ScreenController parentScreen;
    
    /**
     * Default constructor
     * @param title       title of the text box
     * @param text        initial text
     * @param maxSize     maximum number of characters
     * @param constraints combination of constraints
     */
    public AlertTextBox(ChatForm owner, String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
        this.screenManager = DisplayController.getInstance();
        this.owner = owner;
        this.screenManager.addListener(this);
        super.setCommandListener(this);
        this.updateCommands();
    }
    
    /**
     * Existing commands are removed before new ones are fetched, so repeated calls don't stack
     * duplicate soft keys.
     */
    private void updateCommands() {
        /* Make sure we dont duplicate command buttons */
        try {
            super.removeCommand(this.backCommand);
            super.removeCommand(this.sendCommand);
        } catch (NullPointerException e) {
            /* Commands may not have been created yet */
        }
        this.backCommand = Localizer.getInstance().getCommand(Command.BACK);
        this.sendCommand = Localizer.getInstance().getCommand(4502);
        super.addCommand(this.sendCommand);
        super.addCommand(this.backCommand);
    }
    
    /**
     * Handles all key events through the soft buttons
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command command, Displayable d) {
        /* Reset timout timer */
        DisplayController.getInstance().resetTimer();
        /* Send command */
        if (command == this.sendCommand) {
            /* Send text message */
            if (super.getString().length() > 0) {
                this.owner.sendMessage(super.getString());
                // The box is cleared after sending, so the next Send on an empty box navigates
                // instead of sending.
                super.setString("");
            } else if (this.owner.awaitingReply) {
                /* Cancel pending handshake */
                this.owner.service.onUserLeft(this.owner);
                ChatFormRegistry.getInstance().removeChatForm(this.owner.buddy);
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
                ChatFormRegistry.getInstance().removeChatForm(this.owner.buddy);
                this.owner.service.onUserLeft(this.owner);
                this.screenManager.storeItem(this, null);
            } else if (this.parentScreen != null) {
                this.parentScreen.popScreen(this, null);
            } else {
                this.owner.pushScreen(this, null);
            }
        } /* Alert command */
        else if (this.currentAlert != null && command == this.currentAlert.command) {
            // The alert's screen is opened with this box as parent and the alert as data. The
            // alert command is then removed.
            this.currentAlert.command.screen.pushScreen(this, this.currentAlert);
            this.clearAlertCommand();
        }
    }
    
    public final boolean setBusy(boolean busy) {
        return busy;
    }
    
    public final void pushScreen(ScreenController parent, Object obj) {
        boolean unsecure = false;
        if (obj instanceof Boolean) {
            unsecure = ((Boolean) obj).booleanValue();
        }
        this.parentScreen = parent;
        this.screenManager.requestDisplay(this, this, true);
    }
    
    public final void popScreen(ScreenController parent, Object obj) {
        // Redisplays this box whatever the caller or data.
        this.screenManager.requestDisplay(this, this, true);
    }
    
    public final void setMenu(Notice alert) {
        // Only one alert command is attached at a time. The previous one goes first.
        this.clearAlertCommand();
        // Only type 111 sets a ticker and adds the alert's command. Every other type clears the
        // ticker, unless tickers are hidden.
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
