/*
 * Shows a contact's or the user's own timestamped entries as a single shared form. pushScreen
 * takes the owner address and entry cache from a Buddy or AccountSettings, shows a loading line
 * and asks BlogService for a page of 10 entries. onData later redraws the form, putting a
 * relative-date header before each queue's texts. It adds the more command only when exactly 10
 * entries came back, and that command asks for entries older than the last one shown. clearItems
 * keeps the optional top spacer, and ownerEmail decides which replies are accepted.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * BlogForm shows MSN/Live blog entries.
 */
public final class BlogForm extends BaseForm implements ItemCommandListener, DataListener {

    /**
     * Created lazily by getInstance; every caller shares this one form and its state.
     */
    private static BlogForm instance;
    private Command moreCommand;
    /**
     * Cache of the current owner's entries; null when pushScreen got neither a Buddy nor
     * AccountSettings, which stops both loading and the more command.
     */
    private MessageCache blogPosts;
    /**
     * Key that onData compares replies against; while null, every reply only adds the error text.
     */
    private String ownerEmail;

    /**
     * Constructs the BlogForm.
     */
    private BlogForm() {
        super("");
        super.context.addListener(this);
        setCommandListener(this);
        DisplayController.getInstance().addListener(this);
        buildForm();
    }

    public static synchronized BlogForm getInstance() {
        if (instance == null) {
            instance = new BlogForm();
        }
        return instance;
    }

    public final void buildForm() {
        if (Config.getInstance().isEnabled(Config.TOP_SPACER) == true) {
            append(" ");
        }
        Config.getInstance();
        // On the first call moreCommand is still null, and the catch lets that removal fail
        // without stopping the rebuild.
        try {
            removeCommand(super.backCommand);
            removeCommand(moreCommand);
        } catch (NullPointerException _e) {
        }
        super.backCommand = super.context.getCommand(Command.BACK);
        addCommand(super.backCommand);
        // Only created here; onData adds it to the form once a full page has arrived.
        moreCommand = new Command(super.context.get("Blog.more"), Command.OK, 4);
    }

    /**
     * Handles commands of the form's items.
     */
    public final void commandAction(Command c, Item item) {
        // Every item command resets the display controller's timer before the item is handled.
        DisplayController.getInstance().resetTimer();
        new ItemActionHandler().handleAction(item);
    }

    /**
     * Handles commands of the form.
     */
    public final void commandAction(Command c, Displayable d) {
        DisplayController.getInstance().resetTimer();
        if (c == super.backCommand) {
            // Without a parent screen the form is handed to storeItem with null data instead of
            // being popped.
            if (super.parentScreen != null) {
                super.parentScreen.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (c == moreCommand) {
            // Nothing is requested when there is no cache, the cache is empty or its last queue
            // has no items.
            if (blogPosts != null) {
                Vector texts = blogPosts.getAll();
                if (texts.size() > 0) {
                    TimestampedQueue last = (TimestampedQueue) texts.lastElement();
                    if (last.items.size() > 0) {
                        clearItems();
                        appendText(super.context.get("Blog.loading"));
                        // The final entry of the final queue gives the starting timestamp, so with
                        // entries at 500 and 300 in that order the request asks for entries since
                        // 300.
                        long oldestTimestamp = ((TimestampedString) last.items.lastElement()).timestamp;
                        BlogService.getInstance().requestEntriesSince(this, ownerEmail, oldestTimestamp);
                    }
                }
            }
        } else if ((super.pendingMessage != null) && (c == super.pendingMessage.command)) {
            // The pending message's screen is pushed first and the message is cleared afterwards,
            // so the pushed screen still receives it.
            super.pendingMessage.command.screen.pushScreen(this, super.pendingMessage);
            clearPendingMessage();
        }
    }

    private void appendText(String text) {
        append(Localizer.plainItem(text, true));
    }

    /**
     * Removes the more command from the screen.
     *
     * @param busy value to return.
     * @return the given value.
     */
    public final boolean setBusy(boolean busy) {
        // Whatever is passed, the more command is removed and the argument is returned unchanged.
        try {
            removeCommand(moreCommand);
        } catch (Exception e) {
        }
        return busy;
    }

    /**
     * Deletes at a fixed index so later items shift down: with a spacer and 5 items, skip is 1 and
     * index 1 is deleted 4 times, leaving only the spacer.
     */
    private void clearItems() {
        int skip = 0;
        if (Config.getInstance().isEnabled(Config.TOP_SPACER)) {
            skip = 1;
        }
        int max = size();
        if (max > skip) {
            for (int i = 0; i < max - skip; i++) {
                delete(skip);
            }
        }
    }

    /**
     * Shows the blog entries of the given contact or user.
     *
     * @param parentScreen screen to return to.
     * @param data contact or user whose entries are shown.
     */
    public final void pushScreen(ScreenController parentScreen, Object data) {
        super.parentScreen = parentScreen;
        clearItems();
        // After clearItems at most the spacer remains, and its command listener is cleared.
        for (int i = 0; i < size(); i++) {
            Item item = get(i);
            item.setItemCommandListener(null);
        }
        blogPosts = null;
        ownerEmail = null;
        if (data != null && data instanceof Buddy) {
            ownerEmail = ((Buddy) data).id;
            blogPosts = ((Buddy) data).messageQueue;
            setTitle(super.context.get("Blog.title") + " " + ((Buddy) data).displayName);
        } else if (data != null && data instanceof AccountSettings) {
            // Without an "msn" account ownerEmail stays null, so the reply to the request below is
            // shown as an error.
            Account cnnInfo = ((AccountSettings) data).getAccount("msn");
            if (cnnInfo != null) {
                ownerEmail = cnnInfo.address;
            }
            blogPosts = ((AccountSettings) data).stats;
            setTitle(super.context.get("Blog.title") + " " + ((AccountSettings) data).name);
        }
        if (blogPosts != null) {
            appendText(super.context.get("Blog.loading"));
            // The page size of 10 matches the blogCount == 10 check in onData.
            BlogService.getInstance().requestEntriesPage(this, ownerEmail, 10);
        }
        // The form is displayed even when nothing was requested.
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void onData(String key, MessageCache messages) {
        try {
            // The more command is removed on every reply and added back only for a full page.
            removeCommand(moreCommand);
        } catch (Exception e) {
        }
        // A reply for another key leaves the current items in place and adds the error text below
        // them.
        if (ownerEmail != null && key.equals(ownerEmail)) {
            if (messages != null) {
                clearItems();
                if (messages.getAll().size() > 0) {

                    int blogCount = 0;
                    Enumeration elems = messages.getAll().elements();
                    while (elems.hasMoreElements()) {
                        TimestampedQueue d = (TimestampedQueue) elems.nextElement();
                        blogCount += d.items.size();
                    }
                    if (log.finestEnabled) {
                        log.finest("BlogTexts count: " + blogCount);
                    }
                    // Exactly 10 entries is treated as a full page that may have older entries; 9
                    // or 11 show no more command.
                    if (blogCount == 10) {
                        addCommand(moreCommand);
                    }
                    Enumeration qs = messages.getAll().elements();
                    while (qs.hasMoreElements()) {
                        TimestampedQueue q = (TimestampedQueue) qs.nextElement();
                        String header = DateFormatter.formatRelative(q.firstTimestamp);
                        appendText(header);
                        Enumeration feeds = q.items.elements();
                        while (feeds.hasMoreElements()) {
                            TimestampedString ts = (TimestampedString) feeds.nextElement();
                            // Inserting at size() puts each text after the header just added.
                            FormTextConverter.getInstance().insertText(ts.text, this, size(), this);
                        }
                    }
                } else {
                    appendText(super.context.get("Blog.empty"));
                }
            } else {
                // A null cache for the right key is handled like a closed request.
                onClose();
            }
        } else {
            appendText(super.context.get("Blog.error"));
        }
    }

    public final void onClose() {
        clearItems();
        appendText(super.context.get("Blog.error"));
    }
}
