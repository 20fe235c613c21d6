/*
 * Shows an implicit list whose first row adds a subscription. The other rows are the named
 * provider entries of a Category passed in as state. pushScreen rebuilds the list, keeps the state
 * and return screen, and shows the list. The add row either opens SubscriptionDialogs, when
 * useCode is set, or shows an info alert and sends the subscription through Roster at once. Any
 * other row asks for confirmation, and yes removes the row and sends an unsubscription.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Provider list
 */
public final class EntryListScreen extends BaseListForm {
    /**
     * Created only through getInstance, since the constructor is private.
     */
    private static EntryListScreen instance;

    /**
     * Recreated by every showRemoveConfirm call and matched by identity in commandAction.
     */
    private Command yesCommand;
    private Command noCommand;

    private Roster store;
    /**
     * State from the last pushScreen. A Category or GEchoContentProvider drives the add and remove
     * branches; any other object leaves them doing nothing.
     */
    private Object currentItem;

    private EntryListScreen() {
        super("", List.IMPLICIT);
        store = Roster.getInstance();
        log.setLevel(Logger.INFO);
        // The WIDE_FIT setting turns text wrapping off; otherwise long rows wrap.
        if (Config.getInstance().isEnabled(Config.WIDE_FIT)) {
            setFitPolicy(TEXT_WRAP_OFF);
        } else {
            setFitPolicy(TEXT_WRAP_ON);
        }
        Localizer.getInstance().addListener(this);
        DisplayController.getInstance().addListener(this);
        setCommandListener(this);

        refresh();
    }

    public static synchronized EntryListScreen getInstance() {
        if (instance == null) {
            instance = new EntryListScreen();
        }
        return instance;
    }

    /**
     * Retitles the list, clears every row, adds back only the add row, and replaces the back
     * command with a newly localized one. A NullPointerException from removing the old back
     * command is ignored.
     */
    public void refresh() {
        Localizer local = Localizer.getInstance();
        setTitle(local.get("GEchoEditProviderL.edit"));

        try {
            removeCommand(backCommand);
        } catch (NullPointerException npe) {
        }
        // Removes entries from earlier pushes, so callers must re-append any entry rows after
        // refresh.
        deleteAll();
        setSelectCommand(SELECT_COMMAND);

        // The add row is always index 0 after refresh, but commandAction recognizes it by its text
        // rather than its position.
        append(local.get("GEchoEditProviderL.add"), null);

        backCommand = local.getCommand(Command.BACK);
        addCommand(backCommand);
    }

    /**
     * The order matters: refresh clears the list first, and only then are the current Category's
     * entries appended.
     */
    public void pushScreen(ScreenController returnTo, Object state) {
        refresh();
        currentItem = state;
        this.returnTo = returnTo;

        if (currentItem != null && currentItem instanceof Category) {

            Enumeration entries = ((Category) currentItem).entries.
                                  elements();

            while (entries.hasMoreElements()) {
                ProviderEntry entry = (ProviderEntry) entries.
                                      nextElement();
                // Unnamed entries get no row, so row positions need not match positions in
                // entries.
                if (entry.name != null) {
                    append(entry.name, null);
                }
            }
        }
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public void commandAction(Command c, Displayable d) {
        DisplayController.getInstance().resetTimer();
        Localizer local = strings;
        if (c == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            if (index != -1) {
                String item = getString(index);
                // Any row whose text equals the localized add label takes this branch.
                if (item.equals(local.get("GEchoEditProviderL.add"))) {
                    // Both state types follow the same rule: useCode opens SubscriptionDialogs for
                    // a code; otherwise the add alert is shown before the subscription request is
                    // sent.
                    if (currentItem instanceof GEchoContentProvider) {
                        if (((GEchoContentProvider) currentItem).useCode) {
                            SubscriptionDialogs.getInstance().show(this, (GEchoContentProvider) currentItem);
                        } else {
                            showAddAlert();
                            store.sendProviderSubscription((GEchoContentProvider) currentItem);
                        }
                    } else if (currentItem instanceof Category) {
                        if (((Category) currentItem).useCode) {
                            SubscriptionDialogs.getInstance().show(this, (Category) currentItem);
                        } else {
                            showAddAlert();
                            store.sendFeedSubscription((Category) currentItem);
                        }
                    }
                } else {
                    // The chosen row is not stored; the yes branch reads getSelectedIndex again
                    // when the confirmation is answered.
                    showRemoveConfirm();
                }
            }
        } else if (c == backCommand) {
            if (returnTo != null) {
                returnTo.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (currentMessage != null && c == currentMessage.command) {
            currentMessage.command.screen.pushScreen(this, currentMessage);
            clearMessage();
        } else if (c == yesCommand) {
            // Shows the list again first, replacing the confirmation alert, and then reads the
            // still-selected row.
            DisplayController.getInstance().requestDisplay(this, this, true);
            int index = getSelectedIndex();
            String toRemove = getString(index);
            
            // These defaults mean nothing is sent unless one of the branches below finds a match.
            int id = -1;
            boolean remove = false;
            int source = -1;

            // Provider state: a match on contentProvider clears that field and sends source 1 with
            // the id parsed from providerId. contentProvider must be non-null here, and providerId
            // must parse as an int, or an exception ends the handling.
            if (currentItem instanceof GEchoContentProvider) {
                String contentProvider = ((GEchoContentProvider) currentItem).
                                         contentProvider;

                if (contentProvider.equals(toRemove)) {
                    ((GEchoContentProvider) currentItem).contentProvider = null;
                    source = 1;
                    id = Integer.parseInt(((GEchoContentProvider) currentItem).
                                          providerId);
                    remove = true;
                }
            }
            else if (currentItem instanceof Category) {
                // Category state: walks entries in order and takes the first whose name equals the
                // selected row's text, with source 3 and the id parsed from entry.id. For example,
                // with rows [add, "A", "B"], selecting row 2 matches the entry named "B" wherever
                // it sits in entries.
                Vector entries = ((Category) currentItem).entries;
                Enumeration providers = entries.elements();

                boolean found = false;
                while (providers.hasMoreElements()) {
                    ProviderEntry entry = (ProviderEntry) providers.nextElement();
                    if (entry.name != null) {
                        for (int i = 0; i < instance.size(); i++) {
                            if (entry.name.equals(getString(index))) {
                                source = 3;
                                id = Integer.parseInt(entry.id);
                                found = true;
                                break;
                            }
                        }
                    }
                    // The first match stops the walk, so duplicate names resolve to the earliest
                    // entry.
                    if (found) {
                        remove = true;
                        break;
                    }
                }
            }
            // On a match the row is deleted locally before the unsubscription is sent, followed by
            // setConnectionState(2).
            if (remove) {
                delete(getSelectedIndex());
                showRemoveAlert();
                store.sendUnsubscription(id, source);
                store.setConnectionState(2);
            }

        } else if (c == noCommand) {
            DisplayController.getInstance().requestDisplay(this, this, true);
        }
    }

    /**
     * FOREVER keeps the alert up until the user dismisses it.
     */
    public void showAddAlert() {
        Alert alert = new Alert(strings.get("GEchoEditProviderL.search"),
                                strings.get("GEchoEditProviderL.add_sub"), 
                                null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        DisplayController.getInstance().requestDisplay(this, alert, true);
    }

    /**
     * Shown through requestAlert on behalf of GEchoProviderList, passing that list's displayable
     * rather than this screen.
     */
    private void showRemoveAlert() {
        Alert alert = new Alert(strings.get("GEchoEditProviderL.remove"),
                                strings.get("GEchoEditProviderL.removing_sub"), 
                                null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        DisplayController.getInstance().requestAlert(GEchoProviderList.getInstance(), alert,
                             GEchoProviderList.getInstance().getDisplayable(),
                             true);
    }

    /**
     * Each call builds new yes and no commands with this screen as the alert's listener, so the
     * answer comes back to commandAction; the alert timeout is 1500 ms.
     */
    private void showRemoveConfirm() {
        Alert alert = new Alert(strings.get("GEchoEditProviderL.remove"),
                                strings.get("GEchoEditProviderL.remove_sub"), 
                                null, 
                                AlertType.CONFIRMATION);
        alert.setCommandListener(this);
        yesCommand = new Command(strings.get("yes"), Command.OK, 1);
        alert.addCommand(yesCommand);
        noCommand = new Command(strings.get("no"),
                                     Command.BACK, 16);
        alert.addCommand(noCommand);
        alert.setTimeout(1500);
        DisplayController.getInstance().requestDisplay(this, alert, true);
    }
}
