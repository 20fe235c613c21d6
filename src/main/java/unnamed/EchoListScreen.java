package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Lists the stored echoes, newest first.
 */
public final class EchoListScreen extends BaseListForm implements ConnectionListener, SchedulerHandler
{
    /** 
     * Used to track indexes with IDs. 
     */
    private Hashtable indexMap = new Hashtable();
    
    /*
     * Commands.
     */
    private Command deleteCommand;
    private Command miniCommand;

    /**
     * Used to indicate the list is empty.
     */
    private String emptyText;
    
    /*
     * Data model for echo listings.
     */
    private Roster roster;
    
    private boolean indexLocked = false;
    
    private static EchoListScreen instance;

    /**
     * refresh appends the empty placeholder as row 0 while there are no entries.
     */
    private EchoListScreen()
    {
        super("", Choice.IMPLICIT);
        this.roster = Roster.getInstance();
        this.emptyText = this.strings.getString("GEchoL.list_empty");

        this.log.setLevel(Logger.INFO);
        if (Config.getInstance().isEnabled(Config.WIDE_FIT))
        {
            this.setFitPolicy(Choice.TEXT_WRAP_OFF);
        }
        else
        {
            this.setFitPolicy(Choice.TEXT_WRAP_ON);            
        }
        Localizer.getInstance().addListener(this);
        DisplayController.getInstance().addListener(this);
        Application.getInstance().addListener(this);
        this.setCommandListener(this);
        this.refresh();
    }

    public static synchronized EchoListScreen getInstance()
    {
        if (instance == null)
        {
            instance = new EchoListScreen();
        }
        return instance;
    }    

    /**
     * Rebuilds commands and labels from the current strings. The catch covers the first call, when
     * the commands are still null.
     */
    public final void refresh()
    {
        Localizer strings = Localizer.getInstance();

        this.setTitle(strings.getString("GEchoL.echoes"));

        // Remove components
        try
        {
            this.removeCommand(this.backCommand);
            this.removeCommand(this.deleteCommand);
            this.removeCommand(this.miniCommand);
        }
        catch (NullPointerException npe)
        {
        }

        // Add it.
        this.backCommand = new Command(strings.getString("back"), Command.BACK, 16);
        this.addCommand(this.backCommand);

        // Mini command.
        this.miniCommand = new Command(strings.getString("mini"), Command.ITEM, 4);
        if (!Config.getInstance().isEnabled(Config.HIDE_MINI))
        {
            this.addCommand(this.miniCommand);
        }

        this.setSelectCommand(List.SELECT_COMMAND);

        // If the list has entries, then need a delete command.
        if (this.size() > 0)
        {
            // A placeholder row is replaced with text in the current language. The delete command
            // is offered only when row 0 is a real entry.
            if (this.getString(0).equals(this.emptyText))
            {
                this.delete(0);
                this.emptyText = strings.getString("GEchoL.list_empty");
                this.append(this.emptyText, null);
            }
            else
            {
                this.deleteCommand = new Command(strings.getString("GEchoL.delete"), Command.ITEM, 17);
                this.addCommand(this.deleteCommand);
            }
        }
        // Otherwise, use the default label.
        else
        {
            this.emptyText = strings.getString("GEchoL.list_empty");
            this.append(this.emptyText, null);
        }
    }

    /**
     * Handles commands.
     */
    public final void commandAction(Command c, Displayable s)
    {
        if (c == List.SELECT_COMMAND)
        {
            int index;
            String id;
            // Pending message.
            if ((index = this.getSelectedIndex()) != -1 && (id = (String) this.indexMap.get(String.valueOf(index))) != null)
            {
                MessageRecord record;
                // Pass the cached record first.
                if ((record = (MessageRecord) this.roster.feeds.get(id)) != null && record.isCopy == false)
                {
                    EchoForm.getInstance().pushScreen(this, record);
                }
                else if (record != null)
                {
                    // Otherwise load up.
                    EchoForm.getInstance().pushScreen(this, record);
                    // For a copy, the form shows a loading text until the requested feed arrives.
                    this.roster.requestFeed(record.version, record);
                }
            }
        }
        // Back command.
        else if (c == this.backCommand)
        {
            // If calling from a screen in the browser stack.
            if (this.returnTo != null)
            {
                this.returnTo.popScreen(this, null);
            }
            // If calling from a subnavigator stack.
            else
            {
                DisplayController.getInstance().storeItem(this, null);
            }
        }
        // Minimize command.
        else if (c == this.miniCommand)
        {
            DisplayController display = DisplayController.getInstance();
            display.hideDisplay();
        }
        else if (c == this.deleteCommand)
        {
            int index;
            // Get the selected item. Returns -1 if nothing is selected.
            if ((index = this.getSelectedIndex()) != -1)
            {
                String id = (String) this.indexMap.get(String.valueOf(index));
                if (id != null)
                {
                    // Fetched before removal so that an unread feed can still lower the count.
                    MessageRecord record = (MessageRecord) this.roster.feeds.get(id);
                    this.roster.removeFeedById(id);
                    // Release if the removed feed was unread.
                    if (record != null && record.state == 2)
                    {
                        this.roster.decrementEchoCount();
                    }
                    this.roster.syncFeeds();
                }
                // The last index of the list before delete, which the index shift needs. For 5
                // rows this is 4.
                int lastSize = this.size() - 1;
                this.delete(index);
                // Shift indexes.
                this.shiftIndexesAfterRemoval(index, lastSize);

                this.updateDeleteCommand();
                // Removing the last entry brings the placeholder back.
                this.updateEmptyPlaceholder(false);
            }
        }
        // Handle deterministic actions.
        else if (this.currentMessage != null && c == this.currentMessage.command)
        {
            this.currentMessage.command.screen.pushScreen(this, this.currentMessage);
            this.clearMessage();
        }
    }
    
    public final void popScreen(ScreenController source, Object item)
    {
        int index;
        
        // If returning from the echo form, update the echo's label.
        if (source instanceof EchoForm)
        {
            // Uses the current selection as the row that was opened, and redraws its label and
            // icon after any state change the form made.
            if ((index = this.getSelectedIndex()) != -1)
            {
                String timestamp = (String) this.indexMap.get(String.valueOf(index));
                MessageRecord feed = (MessageRecord) this.roster.feeds.get(timestamp);
                if (feed != null)
                {
                    Image image = iconFor(feed);
                    this.set(index, feed.displayName, image);
                }
            }
        }
        
        // Display myself and claim the screen.
        DisplayController.getInstance().requestDisplay(this, this, true);
    }
    
    private static Image iconFor(final MessageRecord feed)
    {
        // Set the appropriate icon depending on whether the feed is unread,
        // read, or saved.
        Image image;
        // State 2 is unread and 1 is read; any other value counts as saved.
        if (feed.state == 2)
        {
            // New. The latest update in the thread is unread.
            image = SmileyCache.getInstance().getImage(Config.getInstance().getValue("new_msg"));
        }
        else if (feed.state == 1)
        {
            // Read. The latest update in the thread is read.
            image = SmileyCache.getInstance().getImage(Config.getInstance().getValue("read_msg"));
        }
        else
        {
            // Saved.
            image = SmileyCache.getInstance().getImage(Config.getInstance().getValue("saved_msg"));
        }
        return image;
    }

    /**
     * Insert threads in reverse order, newest at top.
     */
    public final void insertEcho(MessageRecord feed)
    {
        String label = feed.displayName;
        Image image = iconFor(feed);

        // Remove the empty placeholder entry if present.
        this.updateEmptyPlaceholder(true);
        // Trimming before the insert keeps the list at 50 rows or fewer.
        this.trimToLimit();

        // Insert the thread.
        this.insert(0, label, image);
        // Shift indexes.
        this.shiftIndexesUp();
        try
        {
            // Key 0 now maps to the new feed's timestamp, which is the key into roster.feeds.
            this.indexMap.put(String.valueOf(0), String.valueOf(feed.timestamp));
        }
        catch (NullPointerException e)
        {
        }

        this.updateDeleteCommand();
        this.roster.syncFeeds();
    }
    
    public final void updateEcho(MessageRecord feed)
    {
        String key;
        String timestamp;
        for (Enumeration en = this.indexMap.keys(); en.hasMoreElements(); )
        {
            key = (String) en.nextElement();
            timestamp = (String) this.indexMap.get(key);
            // Every stored value is a timestamp string. The first match wins and updates that row
            // only.
            if (feed.timestamp == Long.parseLong(timestamp))
            {
                Image image = iconFor(feed);
                this.set(Integer.parseInt(key), feed.displayName, image);
                break;
            }
        }
    }

    /**
     * Shift all echo threads by one, for insertion.
     */
    private void shiftIndexesUp()
    {
        try
        {
            String timestamp;
            Hashtable temp;
            // Lock.
            this.lockIndexes();

            temp = new Hashtable();
            // Indexes with no id return null. Hashtable.put throws on a null value, so the catch
            // skips them.
            for (int i = 0; i < (this.size() - 1); i++)
            {
                timestamp = (String) this.indexMap.get(String.valueOf(i));
                try
                {
                    temp.put(String.valueOf(i+1), timestamp);
                }
                catch (NullPointerException e)
                {
                }
            }
            // Clear the old and then reassign.
            this.indexMap.clear();
            this.indexMap = temp;
        }
        finally
        {
            this.unlockIndexes();
        }
    }

    /**
     * @param threadsAvailable The last index in the list before the removal.
     */
    private void shiftIndexesAfterRemoval(int index, final int threadsAvailable)
    {
        String cachedId;
        Hashtable temp;
        try
        {
            this.lockIndexes();

            temp = new Hashtable();
            // Example with 5 rows and index 2 removed: keys 0 and 1 stay, 3 becomes 2, 4 becomes
            // 3, and the removed id is dropped.
            for (int i = 0; i <= threadsAvailable; i++)
            {
                cachedId = (String) this.indexMap.get(String.valueOf(i));
                try
                {
                    if (i < index)
                    {
                        temp.put(String.valueOf(i), cachedId);
                    }
                    else if (i > index)
                    {
                        temp.put(String.valueOf(i - 1), cachedId);
                    }
                }
                catch (NullPointerException e)
                {
                }
            }
            // Clear the old and assign new one.
            this.indexMap.clear();
            this.indexMap = temp;
        }
        finally
        {
            this.unlockIndexes();
        }
    }

    public final void onAdded(AccountSettings account)
    {
    }

    public final void onChanged(AccountSettings account)
    {
        Enumeration en = this.roster.feeds.elements();
        while (en.hasMoreElements())
        {
            MessageRecord feed = (MessageRecord) en.nextElement();
            this.updateEcho(feed);
        }
    }

    public final void handle(Scheduler scheduler)
    {
        // One-shot: the scheduler is cancelled before the list is brought forward.
        scheduler.cancel();
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    /**
     * Rebuilds the commands and the empty label from the current strings.
     */
    public final void reload()
    {
        this.refresh();
        // This sets the text for later placeholders. A placeholder row already shown keeps the
        // text that refresh gave it.
        this.emptyText = this.strings.getString("GEchoL.list_empty");
    }

    public final void onRemoved(AccountSettings account)
    {
    }

    public final void setMenu(Notice update)
    {
        // Clear any pending message unless this is a request to view the
        // message.
        if (!(update.screen instanceof EchoForm))
        {
            this.clearMessage();
        }
        // System notice.
        if (update.type == 111)
        {
            this.setTicker(new Ticker(update.text));
            // If there's a registered action, offer it as a command.
            if (update.command != null && !(update.screen instanceof EchoForm))
            {
                this.currentMessage = update;
                this.addCommand(update.command);
            }
        }
        else
        {
            this.setTicker(null);
        }
    }
    
    /**
     * Makes the default message when empty.
     */
    private void updateEmptyPlaceholder(final boolean isPending)
    {
        // True removes a leading placeholder before an insert. False adds the placeholder once the
        // list is empty.
        if (isPending == true)
        {
            if (this.size() > 0 && this.getString(0).equals(this.emptyText))
            {
                this.delete(0);
            }
        }
        else
        {
            if (this.size() == 0)
            {
                this.append(this.emptyText, null);
            }
        }
    }
    
    /**
     * Only enable the deleteCommand when the list isn't empty.
     */
    private void updateDeleteCommand()
    {
        if (this.size() > 0)
        {
            try
            {
                this.removeCommand(this.deleteCommand);
            }
            catch (NullPointerException npe)
            {
            }
            // The delete command is rebuilt so that only one instance, in the current language, is
            // attached.
            this.deleteCommand = new Command(this.strings.getString("GEchoL.delete"), Command.ITEM, 17);
            this.addCommand(this.deleteCommand);
        }
        // Otherwise, use the default label.
        else if (this.size() == 0)
        {
            try
            {
                this.removeCommand(this.deleteCommand);
            }
            catch (NullPointerException npe)
            {
            }
        }
    }

    private synchronized void lockIndexes()
    {
        this.indexLocked = true;
    }

    private synchronized void unlockIndexes()
    {
        this.indexLocked = false;
    }
    
    /**
     * Judged from indexMap rather than rows, so a list showing only the placeholder counts as
     * empty.
     */
    public final boolean isEmpty()
    {
        boolean empty = true;
        if (this.indexMap.size() > 0)
        {
            empty = false;
        }
        return empty;
    }

    /**
     * Remove feeds beyond the limit of 50 entries.
     */
    private void trimToLimit()
    {
        // Check if at the limit. Then remove the item at the end of the list.
        // Remove the feed from the roster and the UI.
        if (this.size() == 50)
        {
            int oldSize = this.size() - 1;

            String id = (String) this.indexMap.get(String.valueOf(oldSize));
            if (id != null)
            {
                MessageRecord record = (MessageRecord) this.roster.feeds.get(id);

                this.roster.removeFeedById(id);
                // Release if the removed feed was unread.
                if (record.state == 2)
                {
                    this.roster.decrementEchoCount();
                }
            }
            // Shift indexes.
            int threads = this.size() - 1;
            this.delete(oldSize);
            this.shiftIndexesAfterRemoval(oldSize, threads);
        }
    }
}
