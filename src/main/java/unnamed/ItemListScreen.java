/*
 * Shared implicit list of the entries that can be opened, each entry a ListItemSource. The
 * constructor adds each registered service's default result and then SignOutAlert. Each change
 * rebuilds the visible list in ascending getOrder. Choosing a row finds the entry by its displayed
 * name and pushes that entry's action screen. The list is itself a ListItemSource with order 2. It
 * also shows a ticker and an optional command for type-111 notices, and once a login handler is
 * set it offers a sign-in command.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * A list of the available entries, ordered by their type.
 */
public final class ItemListScreen extends List implements ScreenController, ListItemSource, CommandListener, Refreshable {
    private final Localizer resources = Localizer.getInstance();

    /** Screen that opened this one. */
    private ScreenController parent;
    private Command backCommand;
    private static ItemListScreen instance;
    /**
     * Entries kept in the order they were added. The display uses a sorted copy, so this order
     * stays intact.
     */
    private final Vector items;
    private Notice pendingMessage;
    /** MSN service that signs in again from this list after a failed sign-in. */
    private MsnService loginHandler;
    private Command retryCommand;

    /**
     * Private, so getInstance is the only way to build the list.
     */
    private ItemListScreen() {
        super("", Choice.IMPLICIT);
        Logger.getLogger(this.getClass().getName());

        this.items = new Vector();

        // The FIT_POLICY setting turns text wrapping off; without it, wrapping is on.
        if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
            this.setFitPolicy(Choice.TEXT_WRAP_OFF);
        } else {
            this.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        this.setCommandListener(this);
        resources.addListener(this);
        DisplayController.getInstance().addListener(this);
        // rebuild runs while items is still empty. Each later addItem call redraws the whole list.
        rebuild();
        final Enumeration e = ServiceRegistry.getInstance().services.elements();
        while (e.hasMoreElements()) {
            // addItem ignores null, so a service without a default result adds no row.
            addItem(((GService) e.nextElement()).getDefaultResult());
        }
        addItem(SignOutAlert.getInstance());
    }

    public static synchronized ItemListScreen getInstance() {
        if (instance == null) {
            instance = new ItemListScreen();
        }
        return instance;
    }

    /**
     * Reapplies the localized title, the rows and the Back command. refresh calls it when the
     * locale listener fires.
     */
    private void rebuild() {
        this.setTitle(getName());
        refreshItems();
        try {
            this.removeCommand(backCommand);
        } catch (NullPointerException npe) {
        }
        this.setSelectCommand(SELECT_COMMAND);
        backCommand = resources.getCommand(Command.BACK);
        this.addCommand(backCommand);
    }

    /**
     * Null is ignored. Each accepted entry redraws all rows.
     */
    public final synchronized void addItem(final ListItemSource item) {
        if (item != null) {
            this.items.addElement(item);
            refreshItems();
        }
    }

    public final synchronized void clearItems() {
        this.items.removeAllElements();
        refreshItems();
    }

    /**
     * The sign-in command is added only on the first call. Later calls replace only the handler
     * that the command calls.
     */
    public final void setLoginHandler(final MsnService handler) {
        loginHandler = handler;
        if (retryCommand == null) {
            retryCommand = new Command(resources.getString("sign_in"), Command.SCREEN, 2);
            this.addCommand(retryCommand);
        }
    }

    public final String getName() {
        return resources.getString("AccS.title");
    }

    public final Image getImage() {
        return null;
    }

    /**
     * Entries are shown in ascending order value, so this list sorts after entries with lower
     * values such as 0.
     */
    public final int getOrder() {
        return 2;
    }

    public final ScreenController getAction() {
        return this;
    }

    /**
     * Each command resets the display timer. A selection is then resolved by comparing the row
     * text with each entry's getName.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        DisplayController.getInstance().resetTimer();
        if (command == SELECT_COMMAND) {
            final int selected = this.getSelectedIndex();

            if (selected != -1) {
                final Enumeration items = this.items.elements();
                boolean done = false;
                final String name = this.getString(selected);
                // Entries are searched in insertion order and the search stops at the first name
                // match. If two entries share a name, the earlier one always wins.
                while (items.hasMoreElements() && !done) {
                    final ListItemSource current = (ListItemSource) items.nextElement();
                    if (name.equals(current.getName())) {
                        current.getAction().pushScreen(this, null);
                        done = true;
                    }
                }
            }
        } else if (command == retryCommand) {
            loginHandler.retrySignIn();
        } else if (command == backCommand) {
            if (parent != null) {
                parent.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if ((pendingMessage != null) && (command == pendingMessage.command)) {
            pendingMessage.command.screen.pushScreen(this, pendingMessage);
            this.clearPending();
        }
    }

    /**
     * Remembers the caller so that Back can return to it.
     */
    public final void pushScreen(final ScreenController controller, final Object context) {
        parent = controller;
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    /**
     * Returning from a child just re-displays this list.
     */
    public final void popScreen(final ScreenController caller, final Object context) {
        DisplayController.getInstance().requestDisplay(this, this, true);

    }

    /**
     * Any earlier notice command is removed first, so at most one is attached at a time. A non-111
     * notice only clears the ticker.
     */
    public final void setMenu(final Notice message) {
        this.clearPending();

        if (message.type == 111) {
            this.setTicker(new Ticker(message.text));
            if (message.command != null) {
                pendingMessage = message;
                this.addCommand(pendingMessage.command);
            }
        } else {
            this.setTicker(null);
        }
    }

    private void clearPending() {
        if ((pendingMessage != null) && (pendingMessage.command != null)) {
            this.removeCommand(pendingMessage.command);
        }
        pendingMessage = null;
    }

    /**
     * Has no busy state of its own and just returns the requested value.
     */
    public final boolean setBusy(final boolean state) {
        return state;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public final void refresh() {
        rebuild();
    }

    /**
     * Removes every row and re-appends from the sorted copy. Selection indexes are therefore those
     * of the sorted order.
     */
    private void refreshItems() {
        this.deleteAll();
        final Vector vItems = sortedItems();
        final Enumeration items = vItems.elements();
        while (items.hasMoreElements()) {
            final ListItemSource current = (ListItemSource) items.nextElement();
            this.append(current.getName(), current.getImage());
        }
    }
    /**
     * Bubble sort on a copy. num shortens each pass, and only strictly smaller orders swap, so
     * equal orders keep their insertion order. For orders [7,2,0]: the first pass gives [2,0,7],
     * the second gives [0,2,7], and the third makes no swap and stops.
     */
    private Vector sortedItems() {
        final Vector v = new Vector();
        final Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }

        long num = 0;
        boolean sorted;
        do {
            sorted = true;
            for (int i = 1; i < (v.size() - num); i++) {
                if ((((ListItemSource) v.elementAt(i)).getOrder()) < (((ListItemSource) v.elementAt(i - 1)).getOrder())) {
                    final Object temp = v.elementAt(i);
                    v.setElementAt(v.elementAt(i - 1), i);
                    v.setElementAt(temp, i - 1);
                    sorted = false;
                }
            }
            num++;
        } while (!sorted);

        return v;
    }
}
