/*
 * Shows the contacts from ContactStore as an LCDUI List and keeps it in step with contact, roster,
 * display and language events. Bulk events rebuild the whole List. Single add, update and remove
 * events patch individual rows through placeBuddy and removeBuddyEntry. The buddies table keeps a
 * snapshot of each listed contact keyed by id, and list rows are matched back to contacts by their
 * display string. Whether offline contacts appear is a flag that is saved under the Config key
 * "BuL.offline". commandAction sends each menu command to its screen or action.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Main screen with buddy list
 */

public final class BuddyListScreen implements ContactListener, CommandListener,
        ScreenController, Refreshable {
    private int onlineCount = 0;
    /**
     * Maps each contact id to a clone that holds the display string and status the row was drawn
     * with. updateBuddyEntry and removeBuddyEntry use the old display string to find the row.
     * getSelectedBuddy uses it to go from a row to an id.
     */
    private final Hashtable buddies = new Hashtable();
    private Command exitCommand;
    private Command blockCommand;
    private Command prefsCommand;
    private Command blogCommand;
    private Command myBlogCommand;
    private Command handleBuddyCommand;
    private Command handleBuddiesCommand;
    private Command deleteBuddyCommand;
    private Command toggleOfflineCommand;
    private Command miniCommand;
    private Command funCommand;
    /**
     * Commands added from outside through addCommand, mapped to their listeners. They are re-added
     * on every rebuild and serve as the last step of dispatch in commandAction.
     */
    private final Hashtable commandActions = new Hashtable();
    private final Localizer strings = Localizer.getInstance();
    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * The notice set by setMenu, kept only when it has a command. Its command is re-added on
     * rebuild.
     */
    private Notice notice;
    /**
     * True means offline contacts (status 39) are listed. False hides them unless a chat form is
     * open for them.
     */
    private boolean offline = false;
    private String offlineMessage;
    public List buddyList;
    private String title;
    private String tickerText;
    private Command helpCommand;
    private Command aboutCommand;
    /**
     * Tracks whether the blog and handle-buddy commands are currently on the List, so
     * updateCommands adds them only once.
     */
    private boolean commandsAdded;
    private Command yesCommand;
    private Command noCommand;
    private Command echoesCommand;
    /**
     * Cached gender of the current user. onPresenceChanged rebuilds the list only when this
     * changes.
     */
    private byte gender;

    /**
     * Registers with four event sources before building, so events that arrive later reach this
     * screen.
     */
    public BuddyListScreen(String title) {
        this.title = title;

        ContactStore.getInstance().addListener(this);

        strings.addListener(this);
        gender = Application.getInstance().user.serverInfo.gender;

        DisplayController.getInstance().addListener(this);

        Roster.getInstance().addListener(this);

        String s;

        // With no saved value the list starts hiding offline contacts. "off" keeps them hidden,
        // and any other saved value shows them.
        if ((s = Config.getInstance().getValue("BuL.offline")) != null) {
            if (s.equals("off")) {
                offline = false;
            } else {
                offline = true;
            }
        }

        rebuildBuddyList();
    }

    public final void refresh() {
        rebuildBuddyList();
    }

    /**
     * Replaces the List with a new object each time. The ticker text, the notice command and the
     * extra commands are carried over. The screen is displayed again only when it currently owns
     * the display.
     */
    private synchronized void rebuildBuddyList() {
        // The ticker is read before the old List is dropped so that it can be restored on the new
        // one.
        if (buddyList != null && buddyList.getTicker() != null) {
            tickerText = buddyList.getTicker().getString();
        } else {
            tickerText = null;
        }

        final Vector sorted = filterAndSortBuddies(ContactStore.getInstance()
                .all());
        final Image[] images = new Image[sorted.size()];
        final String[] labels = new String[sorted.size()];

        // The snapshot is rebuilt to match the rows, so after this loop labels[i] and the clone
        // with that display string describe the same contact.
        buddies.clear();
        for (int i = 0; i < sorted.size(); i++) {
            Buddy buddy = (Buddy) sorted.elementAt(i);
            labels[i] = buddy.displayString;
            images[i] = buddy.getIcon();

            // The clone keeps the label and status as drawn. Because of that, updateBuddyEntry can
            // compare them with the contact's new status and find the old row text.
            Buddy clone = new Buddy();
            clone.displayString = buddy.displayString;
            clone.id = buddy.id;
            clone.setStatus(buddy.status);
            buddies.put(clone.id, clone);
        }

        buddyList = null;
        buddyList = new List(title, List.IMPLICIT, labels, images);

        if (tickerText != null) {
            buddyList.setTicker(new Ticker(tickerText));
        }

        if (notice != null && notice.command != null) {
            buddyList.addCommand(notice.command);
        }

        for (Enumeration e = commandActions.keys(); e.hasMoreElements();) {
            buddyList.addCommand((Command) e.nextElement());
        }

        if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
            buddyList.setFitPolicy(Choice.TEXT_WRAP_OFF);
        } else {
            buddyList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        buddyList.setCommandListener(this);
        buddyList.setSelectCommand(List.SELECT_COMMAND);
        blogCommand = new Command(strings.getString("blog"), Command.ITEM, 7);
        handleBuddyCommand = new Command(strings.getString("handle_buddy"),
                Command.ITEM, 10);
        // A fresh List has no blog or handle-buddy commands yet, so the flag is reset and
        // updateCommands adds them if there are any buddies.
        commandsAdded = false;

        updateCommands();

        prefsCommand = strings.getCommand(4504);
        buddyList.addCommand(prefsCommand);
        exitCommand = strings.getCommand(Command.EXIT);
        buddyList.addCommand(exitCommand);
        myBlogCommand = new Command(strings.getString("my_blog"),
                Command.ITEM, 8);
        buddyList.addCommand(myBlogCommand);
        handleBuddiesCommand = new Command(strings.getString("handle_buddies"),
                Command.ITEM, 10);
        buddyList.addCommand(handleBuddiesCommand);
        miniCommand = new Command(strings.getString("mini"), Command.ITEM, 4);

        if (!Config.getInstance().isEnabled(Config.HIDE_MINI)) {
            buddyList.addCommand(miniCommand);
        }

        helpCommand = new Command(HelpScreen.getInstance().getName(),
                Command.ITEM, 18);
        buddyList.addCommand(helpCommand);
        aboutCommand = new Command(AboutScreen.getInstance().getName(),
                Command.ITEM, 19);
        buddyList.addCommand(aboutCommand);

        int echoCount = Roster.getInstance().echoCount;

        // With a count of 3 the label gets "(3)" appended directly. setEchoCount appends " (3)"
        // with a leading space.
        if (echoCount > 0) {
            String s = "(" + echoCount + ")";

            echoesCommand = new Command((new StringBuffer()).append(
                    strings.getString("echoes")).append(s).toString(),
                    Command.ITEM, 5);
        } else {
            echoesCommand = new Command(strings.getString("echoes"),
                    Command.ITEM, 5);
        }

        buddyList.addCommand(echoesCommand);

        funCommand = new Command(strings.getString("funstuff"),
                Command.ITEM, 6);
        buddyList.addCommand(funCommand);

        // The label comes from "BuL.hide" when offline contacts are shown and from "BuL.show" when
        // they are hidden.
        String s = strings.getString("BuL.hide");

        if (!offline) {
            s = strings.getString("BuL.show");
        }

        toggleOfflineCommand = new Command(s, Command.ITEM, 12);
        buddyList.addCommand(toggleOfflineCommand);
        offlineMessage = strings.getString("BuL.offline_msg");
        // Runs after the rows are set, so the hint only appears when filtering left the list
        // empty.
        showOfflineHint();

        // A screen that doesn't own the display is not brought forward by a rebuild. When the
        // display is inactive the List is set directly instead of through requestDisplay.
        if (DisplayController.getInstance().owner == this) {
            if (DisplayController.getInstance().isDisplayInactive()) {
                DisplayController.getInstance().display.setCurrent(buddyList);
            } else {
                DisplayController.getInstance().requestDisplay(this, buddyList,
                        true);
            }
        }

        System.gc();
    }

    private void updateCommands() {
        // Adds the commands once when buddies become non-empty and removes them when none are
        // left. Removal errors, for example when the commands are null on the first call, are
        // swallowed.
        if (!commandsAdded && buddies.size() > 0) {
            commandsAdded = true;
            buddyList.addCommand(blogCommand);
            buddyList.addCommand(handleBuddyCommand);
        } else if (buddies.size() == 0) {
            commandsAdded = false;

            try {
                buddyList.removeCommand(blogCommand);
                buddyList.removeCommand(handleBuddyCommand);
            } catch (Exception ignored) {
            }
        }
    }

    // Status 39 marks an offline buddy, 40 a blocked one
    private Vector filterAndSortBuddies(Vector buddies) {
        // Statuses 36, 37 and 38 are always kept. Status 39 is kept when offline contacts are
        // shown or a chat form exists for the contact. All other statuses, such as 40, are
        // dropped.
        final Vector sorted = new Vector();

        for (int i = 0; i < buddies.size(); i++) {
            final Buddy entry = (Buddy) buddies.elementAt(i);

            if ((entry.status == 36)
                    || (entry.status == 38)
                    || (entry.status == 37)) {
                sorted.addElement(entry);
            } else if (offline && (entry.status == 39)) {
                sorted.addElement(entry);
            } else if (!offline && (entry.status == 39)) {
                ChatForm chatForm = ChatFormRegistry.getInstance().getChatForm(
                        entry);

                if (chatForm != null) {
                    sorted.addElement(entry);
                }
            }
        }

        // A bubble sort into ascending status that repeats passes until one pass makes no swap.
        // Because equal neighbours also swap, the shrinking bound j < size - i is what finally
        // ends it, after at most size passes. For example, [38,36,37] becomes [36,38,37] and then
        // [36,37,38] in the first pass, and the second pass makes no swap.
        for (long i = 0L, nc = 0L; nc == 0L; i++) {
            nc = 1L;

            for (int j = 1; j < sorted.size() - i; j++) {
                Buddy before = (Buddy) sorted.elementAt(j);
                Buddy after = (Buddy) sorted.elementAt(j - 1);

                if (before.status <= after.status) {
                    Object temp = sorted.elementAt(j);
                    sorted.setElementAt(sorted.elementAt(j - 1), j);
                    sorted.setElementAt(temp, j - 1);
                    nc = 0L;
                }
            }
        }

        return sorted;
    }

    private void setOffline(boolean offline) {
        // Only a real change saves "on" or "off" and rebuilds, so repeated calls with the same
        // value do nothing.
        if (this.offline != offline) {
            this.offline = offline;

            if (offline) {
                Config.getInstance().setValue("BuL.offline", "on");
            } else {
                Config.getInstance().setValue("BuL.offline", "off");
            }

            rebuildBuddyList();
        }
    }

    private void showOfflineHint() {
        // The hint row has no icon and no buddies entry. commandAction recognises it through
        // startsWith(offlineMessage) and switches to showing offline contacts.
        if (!offline && buddyList.size() == 0) {
            buddyList.append(offlineMessage, null);
        }
    }

    /**
     * Recorded in commandActions so that the command survives the List being replaced on rebuild.
     */
    public final void addCommand(Command cmd, CommandListener action) {
        commandActions.put(cmd, action);
        buddyList.addCommand(cmd);
    }

    public final void removeCommand(Command cmd) {
        commandActions.remove(cmd);
        buddyList.removeCommand(cmd);
    }

    /**
     * Rebuilds before alerting, so the new list is in place when the sound and vibration fire.
     */
    public final void onContactsStored(Vector blogs) {
        rebuildBuddyList();
        notifyNewUsers(blogs);
    }

    public final void onChanged() {
        rebuildBuddyList();
    }

    public final void onContactsUpdated(Vector blogs) {
        rebuildBuddyList();
        notifyNewUsers(blogs);
    }

    public final void onContactAdded(Buddy buddy) {
        notifyNewUser(buddy);

        if (log.finestEnabled) {
            log.finest("buddyAdded: " + buddy.displayString);
        }

        placeBuddy(buddy, -1);
    }

    /**
     * Alerts at most once per batch, for the first contact whose status moved from 39 or 40 to
     * some other value. The loop stops once an alert has fired.
     */
    private static void notifyNewUsers(Vector blogs) {
        Enumeration blogsEnum = blogs.elements();
        boolean imageShown = false;

        while (!imageShown && blogsEnum.hasMoreElements()) {
            Buddy blog = (Buddy) blogsEnum.nextElement();

            if ((blog.status != 39)
                    && (blog.status != 40)
                    && ((blog.previousStatus == 39) || (blog.previousStatus == 40))) {
                ServiceRegistry.getInstance().getAlertManager().playSoundType(
                        "new_user");
                ServiceRegistry.getInstance().getAlertManager()
                        .flashBacklightDefault();
                ServiceRegistry.getInstance().getAlertManager().vibrateShort();
                imageShown = true;
            }
        }
    }

    private void notifyNewUser(Buddy entry) {
        // Unlike the batch version, this also requires entry.changed. The 20000 ms ticker is shown
        // only while another screen owns the display.
        if (entry != null && entry.changed
                && entry.status != 39
                && entry.status != 40
                && (entry.previousStatus == 39 || entry.previousStatus == 40)) {
            ServiceRegistry.getInstance().getAlertManager().playSoundType("new_user");
            ServiceRegistry.getInstance().getAlertManager().flashBacklightDefault();
            ServiceRegistry.getInstance().getAlertManager().vibrateShort();

            if (DisplayController.getInstance().owner != this) {
                DisplayController.getInstance().showTicker(
                        this,
                        entry.displayName
                                + " "
                                + Localizer.getInstance()
                                        .getString("BuL.is_online"), 20000L);
            }
        }
    }

    public final void onContactRemoved(Buddy buddy) {
        if (log.finestEnabled) {
            log.finest("buddyRemoved: " + buddy.displayString);
        }

        removeBuddyEntry(buddy);
    }

    public final void onContactUpdated(Buddy buddy) {
        notifyNewUser(buddy);

        if (log.finestEnabled) {
            log.finest("buddyUpdated: " + buddy.displayString);
        }

        updateBuddyEntry(buddy);
    }

    private synchronized void placeBuddy(Buddy buddy, int currIndex) {
        // A contact with status 40 is removed instead of placed. Otherwise its clone is stored and
        // a row is set or added.
        if (buddy.status != 40) {
            Buddy clone = new Buddy();
            clone.displayString = buddy.displayString;
            clone.id = buddy.id;
            clone.setStatus(buddy.status);
            buddies.put(clone.id, clone);

            // A valid index replaces that row in place. With -1, contacts that are not offline are
            // inserted at the top, and offline ones are appended at the bottom only when offline
            // contacts are shown or a chat is open.
            if (currIndex != -1) {
                buddyList.set(currIndex, buddy.displayString, buddy.getIcon());
            } else {
                if (buddy.status != 39) {
                    buddyList.insert(0, buddy.displayString, buddy.getIcon());
                } else {
                    if (offline) {
                        buddyList.append(buddy.displayString, buddy.getIcon());
                    } else if (!offline) {
                        ChatForm chatForm = ChatFormRegistry.getInstance()
                                .getChatForm(buddy);

                        if (chatForm != null) {
                            buddyList.append(buddy.displayString,
                                    buddy.getIcon());
                        }
                    }
                }
            }

            updateCommands();
        } else {
            removeBuddyEntry(buddy);
        }
    }

    private synchronized void removeBuddyEntry(Buddy buddy) {
        Buddy oldEntry;

        // Rows are found by the old snapshot's display string, because the contact's current label
        // may already differ. Hint and command updates run even when the id is not listed.
        if ((oldEntry = (Buddy) buddies.get(buddy.id)) != null) {
            for (int i = 0; i < buddyList.size(); i++) {
                if (buddyList.getString(i).equals(oldEntry.displayString)) {
                    buddyList.delete(i);

                    if (oldEntry.status != 39) {
                        onlineCount--;
                    }
                }
            }

            buddies.remove(buddy.id);
        }

        showOfflineHint();
        updateCommands();
    }

    private synchronized void updateBuddyEntry(Buddy buddy) {
        // oldEntry is the snapshot from when the row was drawn and is null when the contact isn't
        // listed.
        Buddy oldEntry = (Buddy) buddies.get(buddy.id);

        // Coming back from offline (previous status 39 with a changed status) or going offline
        // (status 39) removes the row and places it again, so it moves to the top or bottom. Other
        // changes fall through and update the row where it is.
        if (buddy.status != 39 && oldEntry != null
                && oldEntry.status != buddy.status) {
            if (buddy.previousStatus == 39) {
                removeBuddyEntry(buddy);
                placeBuddy(buddy, -1);

                return;
            }
        } else if (buddy.status == 39) {
            removeBuddyEntry(buddy);
            placeBuddy(buddy, -1);

            return;
        }

        int currIndex = -1;
        boolean found = false;

        // Stops at the first row whose text equals the old label. If none is found, currIndex
        // stays -1 and placeBuddy adds a new row.
        for (int i = 0; i < buddyList.size() && !found; i++) {
            if ((oldEntry != null)
                    && oldEntry.displayString.equals(buddyList.getString(i))) {
                currIndex = i;
                found = true;
            }
        }

        placeBuddy(buddy, currIndex);
    }

    public final void commandAction(Command cmd, Displayable d) {
        // The display controller's timer is reset on every command before dispatch.
        DisplayController.getInstance().resetTimer();

        if (cmd == List.SELECT_COMMAND) {
            final Buddy selectedBuddy = getSelectedBuddy();

            // No contact matched the selected row, so it may be the offline hint. Selecting the
            // hint turns on the display of offline contacts.
            if (selectedBuddy == null) {
                int index = buddyList.getSelectedIndex();
                String s;

                if (index != -1
                        && (s = buddyList.getString(index)) != null
                        && s.startsWith(offlineMessage)
                        && !offline) {
                    setOffline(true);
                }
            } else {
                try {
                    // Selection is passed to the contact's own service. Any Throwable from it is
                    // only logged, so a failing service can't break the list.
                    selectedBuddy.service.select(new ScreenData(this, buddyList,
                            selectedBuddy));
                } catch (Throwable t) {
                    if (log.warningEnabled) {
                        log.warningError(
                                "itemSelected callback. Got exception when calling selectionlistnener on buddy: "
                                        + selectedBuddy, t);
                    }
                }
            }
        } else if (cmd == blockCommand) {
            final Buddy selectedBuddy = getSelectedBuddy();

            if (selectedBuddy != null) {
                // The status is set to 40 and stored before the server request, so the resulting
                // store update removes the row through placeBuddy.
                selectedBuddy.setStatus((byte) 40);
                ContactStore.getInstance().update(selectedBuddy);

                Alert alert = new Alert(strings.getString("BuL.block_title"),
                        selectedBuddy.displayName + " "
                                + strings.getString("BuL.block_msg"), null,
                        AlertType.CONFIRMATION);

                alert.setTimeout(1500);

                MsnService client = (MsnService) ServiceRegistry.getInstance()
                        .getService("msn");

                client.setContactBlocked(selectedBuddy.id, true);

                DisplayController.getInstance().requestAlert(this, alert,
                        buddyList, true);
            }
        } else if (cmd == blogCommand) {
            Buddy selectedBuddy = getSelectedBuddy();

            if (selectedBuddy != null) {
                BlogForm.getInstance().pushScreen(this, selectedBuddy);
            }
        } else if (cmd == myBlogCommand) {
            MyBlogForm.getInstance().pushScreen(this, null);
        } else if (cmd == exitCommand) {
            if (Config.getInstance().isEnabled(Config.CONFIRM_EXIT)) {
                // The yes and no commands are created with this alert and handled further down.
                // Yes exits, and no shows the list again.
                Alert confirm = new Alert(strings.getString("pridalor"),
                        strings.getString("exit_q"), null, AlertType.INFO);

                confirm.setCommandListener(this);
                yesCommand = new Command(strings.getString("yes"),
                        Command.OK, 1);
                confirm.addCommand(yesCommand);
                noCommand = new Command(strings.getString("no"),
                        Command.BACK, 16);
                confirm.addCommand(noCommand);
                DisplayController.getInstance().requestAlert(this, confirm,
                        buddyList, true);
            } else {
                ApplicationController.getInstance().exit();
            }
        } else if (cmd == echoesCommand) {
            // Without a subscription, an empty echo list sends the user to the provider list
            // instead.
            if (Roster.getInstance().hasSubscription) {
                EchoListScreen.getInstance().pushScreen(this,
                        null);
            } else {
                if (EchoListScreen.getInstance().isEmpty()) {
                    GEchoProviderList.getInstance()
                            .pushScreen(this, null);
                } else {
                    EchoListScreen.getInstance().pushScreen(
                            this, null);
                }
            }
        } else if (cmd == funCommand) {
            new ItemActionHandler().handleAction(new TextStringItem(
                    "http://www1.portal.example/mobile?lang="
                            + strings.getCurrentLanguage().value));
        } else if (cmd == yesCommand) {
            ApplicationController.getInstance().exit();
        } else if (cmd == noCommand) {
            DisplayController.getInstance().requestDisplay(this, buddyList, true);
        } else if (cmd == helpCommand) {
            HelpScreen.getInstance().pushScreen(this, null);
        } else if (cmd == aboutCommand) {
            AboutScreen.getInstance().pushScreen(this, null);
        } else if (cmd == prefsCommand) {
            SettingsMenu.getInstance().pushScreen(this, null);
        } else if (cmd == handleBuddyCommand) {
            Buddy selectedBuddy = getSelectedBuddy();

            if (selectedBuddy != null) {
                BuddyList.getInstance(true).pushScreen(this, selectedBuddy);
            }
        } else if (cmd == handleBuddiesCommand) {
            BuddyList.getInstance(false).pushScreen(this, null);
        } else if (cmd == toggleOfflineCommand) {
            if (offline) {
                setOffline(false);
            } else {
                setOffline(true);
            }
        } else if (cmd == deleteBuddyCommand) {
            Buddy buddy = getSelectedBuddy();

            // A failed service lookup is ignored, so the contact is still removed from the local
            // store.
            try {
                MsnService client = (MsnService) ServiceRegistry.getInstance()
                        .getService("msn");

                client.removeContact(buddy.id, false);
            } catch (LookupException ignored) {
            }

            ContactStore.getInstance().remove(buddy);
        } else if (cmd == miniCommand) {
            DisplayController.getInstance().hideDisplay();
        } else if (notice != null && cmd == notice.command) {
            notice.command.screen.pushScreen(this, notice);

            clearNotice();
        } else {
            // Commands not matched above go to the listener recorded by addCommand, if there is
            // one.
            CommandListener moreListener = (CommandListener) commandActions
                    .get(cmd);

            if (moreListener != null) {
                moreListener.commandAction(cmd, d);
            }
        }
    }

    /**
     * Finds the snapshot whose display string equals the selected row's text, then fetches the
     * current contact from ContactStore by id. Returns null with no selection, on the hint row, or
     * when no snapshot matches. If several snapshots share a label, the first one in Hashtable
     * order wins.
     */
    private Buddy getSelectedBuddy() {
        int buddyIndex;
        Buddy selectedBuddy = null;

        if ((buddyIndex = buddyList.getSelectedIndex()) != -1) {
            boolean found = false;
            String searchFor = buddyList.getString(buddyIndex);
            Enumeration buddiesEnum = buddies.elements();

            while (buddiesEnum.hasMoreElements() && !found) {
                Buddy entry = (Buddy) buddiesEnum.nextElement();

                if (entry.displayString.equals(searchFor)) {
                    found = true;
                    selectedBuddy = ContactStore.getInstance()
                            .findByKey(entry.id);
                }
            }
        }

        return selectedBuddy;
    }

    public final void pushScreen(ScreenController backTo, Object data) {
        // Drops a ticker this screen owns before showing the list again. popScreen does the same.
        if (DisplayController.getInstance().getTickerOwner() == this) {
            DisplayController.getInstance().removeTicker(this);
        }

        updateCommands();
        DisplayController.getInstance().requestDisplay(this, buddyList, true);
    }

    public final void popScreen(ScreenController screenTo, Object data) {
        if (DisplayController.getInstance().getTickerOwner() == this) {
            DisplayController.getInstance().removeTicker(this);
        }

        updateCommands();
        DisplayController.getInstance().requestDisplay(this, buddyList, true);
    }

    public final void setMenu(Notice message) {
        // Any earlier notice command is removed first, so at most one notice command is on the
        // List. Only type 111 shows a ticker, and any other type clears it.
        clearNotice();

        if (message.type == 111) {
            buddyList.setTicker(new Ticker(message.text));

            if (message.command != null) {
                buddyList.addCommand(message.command);
                notice = message;
            }
        } else {
            buddyList.setTicker(null);
        }
    }

    private void clearNotice() {
        if (notice != null) {
            try {
                // Swallows the NullPointerException raised when the notice has no command.
                buddyList.removeCommand(notice.command);
            } catch (NullPointerException ignored) {
            }
        }

        notice = null;
    }

    public final boolean setBusy(boolean active) {
        // Accepts any busy state by returning the argument unchanged.
        return active;
    }

    public final Displayable getDisplayable() {
        return buddyList;
    }

    public final void onShown() {
        rebuildBuddyList();
    }

    public final void onPresenceChanged(AccountSettings owner) {
        if (gender != owner.serverInfo.gender) {
            gender = owner.serverInfo.gender;
            rebuildBuddyList();
        }
    }

    /**
     * The old echoes command is removed through removeCommand, which also drops it from
     * commandActions. The NullPointerException is swallowed when there is none. The new command is
     * added to the List directly, and the next rebuild creates it again from Roster.echoCount.
     */
    public final void setEchoCount(int count) {
        try {
            removeCommand(echoesCommand);
        } catch (NullPointerException ignored) {
        }

        if (count > 0) {
            String s = " (" + count + ")";
            echoesCommand = new Command((new StringBuffer()).append(
                    strings.getString("echoes")).append(s).toString(),
                    Command.ITEM, 5);
            buddyList.addCommand(echoesCommand);
        } else {
            echoesCommand = new Command(strings.getString("echoes"),
                    Command.ITEM, 5);
            buddyList.addCommand(echoesCommand);
        }
    }
}
