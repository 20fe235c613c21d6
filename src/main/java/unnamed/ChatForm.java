package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Chat screen for one contact: shows the conversation and opens
 * AlertTextBox to write.
 */
public final class ChatForm extends BaseForm implements ItemCommandListener, SchedulerHandler {

    /** Contact of the conversation */
    public Buddy buddy;

    /** Service the messages go through */
    public MsnService service;

    /** True until something is sent or received */
    public boolean awaitingReply;

    private final AccountSettings user;

    /** Commands handled by the service (nudge) */
    private final Hashtable commandHandlers = new Hashtable();

    private Command writeCommand;

    private Command closeCommand;

    /** Puts the title back after the typing notice */
    private final Scheduler typingTimer = new Scheduler(this);

    public ChatForm(MsnService service, AccountSettings user, Buddy buddy) {
        super(buddy.displayName);
        this.service = service;
        this.user = user;
        this.buddy = buddy;
        this.awaitingReply = true;
        setCommandListener(this);
        // Both listeners are removed only by the close command; a form left any other way stays
        // registered.
        context.addListener(this);
        DisplayController.getInstance().addListener(this);
        buildForm();
        service.onUserJoined(this);
    }

    /**
     * Sets the commands in the current language; the history stays.
     */
    public final void buildForm() {
        // On the first call the command fields are still null. A NullPointerException from
        // removing them is ignored so the commands still get built.
        try {
            removeCommand(writeCommand);
            removeCommand(backCommand);
            removeCommand(closeCommand);
        } catch (NullPointerException e) {
        }
        // New Command objects are made on each call. commandAction compares against these fields,
        // so older instances no longer match.
        writeCommand = new Command(context.getString("GIM.write"), Command.OK, 1);
        backCommand = context.getCommand(Command.BACK);
        closeCommand = new Command(context.getString("GIM.close"), Command.STOP, 20);
        addCommand(writeCommand);
        addCommand(backCommand);
        addCommand(closeCommand);
    }

    /**
     * Adds a command whose selection is passed to the handler.
     */
    public final void addCommandHandler(Command c, MsnService handler) {
        // Keyed by the Command instance. If the service later adds a different instance,
        // commandAction passes it to service.onCommand through the last branch.
        commandHandlers.put(c, handler);
        addCommand(c);
    }

    /**
     * Sends the text to the contact and shows it.
     */
    public final void sendMessage(String text) {
        service.sendContactMessage(this, text);
        // Both sending and receiving clear awaitingReply.
        awaitingReply = false;
        showLine(user.name + ": " + text);
    }

    /**
     * Shows a message of the contact; notice lines (nudges) do not alert.
     */
    public final void receiveMessage(Buddy from, String text, boolean notice) {
        awaitingReply = false;
        // With name N and text hi, a notice shows "hi N" and a message shows "N: hi".
        showLine(notice ? text + " " + from.displayName : from.displayName + ": " + text);
        // Ticker, sound and vibration only happen when this chat is not the shown screen, and
        // never for notices. The ticker stays for 20000 ms.
        if (!notice && DisplayController.getInstance().owner != this) {
            DisplayController.getInstance().showTicker(this, from.displayName + ": " + text, 20000);
            AlertManager.getInstance().playSoundType("new_msg");
            AlertManager.getInstance().vibrateShort();
        }
    }

    /**
     * Shows a local status line.
     */
    public final void showOwnMessage(String text) {
        showLine(text);
    }

    /**
     * Shows that the contact is writing, in the title for a while.
     */
    public final void showTyping() {
        setTitle(buddy.displayName + " " + context.getString("GIM.typing"));
        // Cancelling first makes each typing notice restart the 5000 ms wait, so an older timer
        // cannot reset the title early.
        typingTimer.cancel();
        typingTimer.schedule(5000);
    }

    public final void handle(Scheduler s) {
        setTitle(buddy.displayName);
    }

    private void showLine(String line) {
        // insertText returns the item count after the insert. Focus moves to the last item only
        // when this form is shown; 0 leaves focus alone.
        int end = FormTextConverter.getInstance().insertText(line, this, size(), this);
        if (end > 0 && DisplayController.getInstance().owner == this) {
            DisplayController.getInstance().display.setCurrentItem(get(end - 1));
        }
    }

    /**
     * Another chat was opened.
     */
    public final void onUserJoined(ChatForm other) {
    }

    /**
     * Another chat was closed.
     */
    public final void onUserLeft(ChatForm other) {
    }

    public void pushScreen(ScreenController screen, Object data) {
        // Only a ticker owned by this chat is removed; tickers of other owners stay.
        if (DisplayController.getInstance().getTickerOwner() == this) {
            DisplayController.getInstance().removeTicker(this);
        }
        super.pushScreen(screen, data);
    }

    public final void commandAction(Command c, Displayable d) {
        DisplayController.getInstance().resetTimer();
        if (c == writeCommand) {
            // Text input is limited to 500 characters of any kind, and this form is the screen to
            // return to.
            new AlertTextBox(this, buddy.displayName, "", 500, TextField.ANY).pushScreen(this, null);
        } else if (c == backCommand) {
            DisplayController.getInstance().storeItem(this, null);
        } else if (c == closeCommand) {
            // The registry entry is dropped so the next message from this contact creates a new
            // form. The screen is left only after the listeners are removed.
            service.onUserLeft(this);
            ChatFormRegistry.getInstance().removeChatForm(buddy);
            context.removeListener(this);
            DisplayController.getInstance().removeListener(this);
            DisplayController.getInstance().storeItem(this, null);
        } else if (pendingMessage != null && c == pendingMessage.command) {
            // The pending message is checked before the handler table, so its command wins over a
            // handler for the same instance.
            pendingMessage.command.screen.pushScreen(this, pendingMessage);
            clearPendingMessage();
        } else if (commandHandlers.get(c) != null) {
            ((MsnService) commandHandlers.get(c)).onCommand(c, this);
        } else {
            // the nudge command the service adds again after a language change
            service.onCommand(c, this);
        }
    }

    public final void commandAction(Command c, Item item) {
        DisplayController.getInstance().resetTimer();
        new ItemActionHandler().handleAction(item);
    }
}
