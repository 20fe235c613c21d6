/*
 * Singleton form that shows the user's current status in an editable field, followed by the
 * entries of the user's blog. pushScreen resets the form, shows a loading note and asks
 * BlogService for entries. The answer arrives through onData, which lays the entries out with
 * FormTextConverter. The save command stores and posts a changed status, shows a confirmation
 * alert and starts a Scheduler whose handle call closes the form after 1.5 seconds. The name field
 * must stay at index 0, since clearing removes everything from index 1 on.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class MyBlogForm
    extends BaseForm
    implements ItemCommandListener,
    DataListener,
    SchedulerHandler {

    private static MyBlogForm instance;

    private Command saveCommand;

    private MessageCache blog;

    private String blogName;

    private TextField nameField;

    /**
     * Constructor.
     */
    private MyBlogForm() {
        super("");
        // Registering with the context and DisplayController lets them call back into this form.
        super.context.addListener(this);
        setCommandListener(this);
        DisplayController.getInstance().addListener(this);
        this.buildForm();
    }


    /**
     * Singleton. Instantiates a new MyBlogForm
     * if not currently instantiated, else
     * returns the current one.
     * @return MyBlogForm
     */
    public static synchronized MyBlogForm getInstance() {
        if (instance == null) {
            instance = new MyBlogForm();
        }
        return instance;
    }


    public final void buildForm() {
        this.setTitle(super.context.getString("Blog.my_title"));

        try {
            // Old commands are removed first so a repeated buildForm doesn't leave duplicates; on
            // the first call the catch lets the build go on.
            this.removeCommand(super.backCommand);
            this.removeCommand(saveCommand);
        }
        catch (NullPointerException npe) {
        }
        super.backCommand = super.context.getCommand(Command.BACK);
        this.addCommand(super.backCommand);

        saveCommand = super.context.getCommand(4503);
        this.addCommand(saveCommand);

        // deleteAll before appending leaves nameField as the only item, at index 0, which
        // clearBlogItems relies on.
        deleteAll();
        nameField = new TextField(
            super.context.getString("Blog.my_blog"),
            Application.getInstance().user.getStatus().text,
            200,
            0);
        append(nameField);
    }


    public final void commandAction(
        final Command cmd,
        final Item item) {

        // Any command counts as user activity and restarts the DisplayController timer.
        DisplayController.getInstance().resetTimer();

        // Item commands come from the link and number items that FormTextConverter created with
        // this form as listener.
        new ItemActionHandler().handleAction(item);
    }


    public final void commandAction(
        final Command cmd,
        final Displayable disp) {

        DisplayController.getInstance().resetTimer();

        if (cmd == saveCommand) {
            // Saving happens only when the text differs from the latest stored status; an
            // unchanged or null text falls out of the method with no effect.
            if (nameField.getString() != null
                && !nameField.getString().equals(
                Application.getInstance().user.stats.latest.text)) {

                TimestampedString newStatus = new TimestampedString();

                newStatus.text = nameField.getString();
                Application.getInstance().user.stats.store(newStatus);
                // The entry is posted to the blog named by the msn account address found in
                // pushScreen, which may be null.
                BlogService.getInstance().postEntry(blogName, newStatus);
                Application.getInstance();
                AccountSettings.saveStatus(newStatus);
                nameField.setString(newStatus.text);
                final Alert alert = new Alert(
                    super.context.getString("Blog.title"),
                    super.context.getString("Blog.updating"),
                    null,
                    AlertType.CONFIRMATION);

                alert.addCommand(Alert.DISMISS_COMMAND);
                alert.setCommandListener(this);
                // FOREVER means the alert never times out by itself; the Scheduler below is what
                // ends the screen.
                alert.setTimeout(Alert.FOREVER);
                //close the screen after 1.5 seconds
                new Scheduler(this).schedule(1500L);
                DisplayController.getInstance().requestAlert(
                    this,
                    alert,
                    this,
                    true);
                return;
            }
        }
        else if (cmd == super.backCommand || cmd == Alert.DISMISS_COMMAND) {
            // Returns to the screen that pushed this one, or, when there is no parent, hands the
            // form to storeItem.
            if (super.parentScreen != null) {
                super.parentScreen.popScreen(this, null);
            }
            else {
                DisplayController.getInstance().storeItem(this, null);
            }
            return;
        }
        else if (super.pendingMessage != null
            && cmd == super.pendingMessage.command) {
            // Opens the screen attached to the pending notice's command, then drops the notice.
            super.pendingMessage.command.screen.pushScreen(this, super.pendingMessage);
            this.clearPendingMessage();
            return;
        }
    }


    private void clearBlogItems() {
        // The size is taken once because each delete(1) shifts later items down; e.g. with 4
        // items, three deletes at index 1 leave only the name field.
        final int oSize = size();

        if (oSize > 1) {
            for (int i = 1; i < oSize; ++i) {
                delete(1);
            }
        }
    }


    public final void pushScreen(
        final ScreenController parent,
        final Object param) {

        super.parentScreen = parent;

        clearBlogItems();
        // MicroEmulator 2.0.4 throws on setString(null), which MIDP defines as emptying the field
        final String status = Application.getInstance().user.getStatus().text;
        nameField.setString(status == null ? "" : status);
        for (int i = 0; i < this.size(); ++i) {
            // Clears item listeners on whatever items remain after clearing.
            this.get(i).setItemCommandListener(null);
        }

        final Account msn = Application.getInstance().user.getAccount("msn");
        // Without an msn account blogName is null, and onData then shows the error message
        // whatever arrives.
        blogName = msn == null ? null : msn.address;
        blog = Application.getInstance().user.stats;
        // Entries are requested only when stats exists; otherwise the form shows just the field.
        if (blog != null) {
            this.appendMessage(
                super.context.getString("Blog.loading"));
            BlogService.getInstance().requestEntries(this, blogName);
        }
        DisplayController.getInstance().requestDisplay(this, this, true);
    }


    private void appendMessage(final String msg) {
        this.append(Localizer.infoItem(msg));
    }

    public final void onData(
        final String blogNameKey,
        final MessageCache items) {

        TimestampedQueue queue;
        TimestampedString entry;
        final Enumeration queues;
        // Data for another blog name, or any data while blogName is null, shows the error message
        // instead.
        if (blogName != null && blogNameKey.equals(blogName)) {
            this.clearBlogItems();
            // A null or empty cache shows the empty note; clearing first removes the loading
            // message.
            if (items == null || items.getAll().size() == 0) {
                this.appendMessage(super.context.getString("Blog.empty"));
                return;
            }
            else if (items.getAll().size() > 0) {
                for (queues = items.getAll().elements();
                    queues.hasMoreElements();
                    ) {

                    queue = (TimestampedQueue) queues.nextElement();

                    // Each queue gets a heading with its first timestamp in relative form,
                    // followed by its entries.
                    this.appendMessage(
                        DateFormatter.formatRelative(
                            queue.firstTimestamp));

                    for (Enumeration entries = queue.items.elements();
                        entries.hasMoreElements();
                        ) {

                        entry = (TimestampedString) entries.nextElement();

                        // Inserting at size() appends each entry at the end, and this form
                        // receives the commands of the created items.
                        FormTextConverter.getInstance().insertText(
                            entry.text,
                            this,
                            this.size(),
                            this);
                    }
                }
                return;
            }
            
        }
        else {
            this.appendMessage(
                super.context.getString("Blog.error"));
        }
    }


    public final void onClose() {
        // Rebuilds the form with only the field, reset to the latest stored status, followed by
        // the error message.
        this.deleteAll();
        nameField.setString(Application.getInstance().user.stats.latest.text);
        this.append(nameField);
        this.appendMessage(
            super.context.getString("Blog.error"));
    }

    public final void setMenu(final Notice aMenuMessage) {

        this.clearPendingMessage();
        // Notice type 111 is the only one that sets a ticker or a command; any other type removes
        // the ticker unless HIDE_TICKER is set.
        if (aMenuMessage.type == 111) {
            if (!Config.getInstance().isEnabled(Config.HIDE_TICKER)) {
                this.setTicker(new Ticker(aMenuMessage.text));
            }
            if (aMenuMessage.command != null) {
                this.addCommand(aMenuMessage.command);
                // The notice is kept so commandAction can match its command later.
                super.pendingMessage = aMenuMessage;
                return;
            }
        }
        else if (!Config.getInstance().isEnabled(Config.HIDE_TICKER)) {
            this.setTicker(null);
        }
    }

    public final void handle(final Scheduler scheduler) {
        // Cancelled at once so the close runs only once.
        scheduler.cancel();
        // Closes only if this form still owns the display, so nothing happens if the user has
        // already moved to another screen.
        if (DisplayController.getInstance().owner == this) {
            if (super.parentScreen != null) {
                super.parentScreen.popScreen(this, null);
                return;
            }
            DisplayController.getInstance().storeItem(this, null);
        }
    }
}
