/*
 * Shared implicit list for choosing the user's presence: online, away, busy or offline. rebuild
 * appends the four rows with icons from the config's image names and selects the row for the
 * current mode. Bytes 36, 38, 37 and 39 go with "online", "away", "busy" and "offline". Choosing a
 * row sets the new mode on the account and calls updateUser, but only when the mode actually
 * changes. With a parent screen, it then shows a timed confirmation that returns to that parent.
 * The list is also a ListItemSource with order 0.
 */
package unnamed;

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
 * Change presence states by browsing a list of states and seeing what the
 * currently selected one is.
 */
public final class StatusSelectList extends List implements ScreenController, ListItemSource, CommandListener, Refreshable {
    /**
     * The same Localizer supplies the row labels and the matching strings in commandAction, so the
     * two stay in step.
     */
    private final Localizer resources = Localizer.getInstance();

    /** Screen that opened this one. */
    private ScreenController parent;
    private Command backCommand;

    /**
     * A type-111 notice whose command is attached to this list, or null.
     */
    private Notice pendingMessage;

    private static StatusSelectList instance;

    /**
     * Private, so getInstance is the only way to build the list.
     */
    private StatusSelectList() {
        super("", Choice.IMPLICIT);
        Logger.getLogger(this.getClass().getName());
        if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
            this.setFitPolicy(Choice.TEXT_WRAP_OFF);
        } else {
            this.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        this.setCommandListener(this);
        resources.addListener(this);
        DisplayController.getInstance().addListener(this);
        // The rows are built immediately, so the user's mode must already be set when getInstance
        // is first called.
        rebuild();
    }

    public static synchronized StatusSelectList getInstance() {
        if (instance == null) {
            instance = new StatusSelectList();
        }
        return instance;
    }

    /**
     * Clears and re-appends all four rows. refresh also calls it, so a change of language relabels
     * the rows.
     */
    private void rebuild() {
        this.deleteAll();
        // The title joins the localized heading with the label for the current mode.
        this.setTitle(resources.getString("SS.title") + " " + PresenceLabels.getPresenceLabel(Application.getInstance().user.mode));
        final byte mode = Application.getInstance().user.mode;
        final Image iOnline = SmileyCache.getInstance().getImage(Config.getInstance().getValue("on_line"));
        final int iIndex = this.append(resources.getString("online"), iOnline);
        // A mode outside the four bytes leaves the list's default selection.
        if (mode == 36) {
            this.setSelectedIndex(iIndex, true);
        }
        final Image iAway = SmileyCache.getInstance().getImage(Config.getInstance().getValue("away"));
        final int aIndex = this.append(resources.getString("away"), iAway);
        if (mode == 38) {
            this.setSelectedIndex(aIndex, true);
        }
        final Image iBusy = SmileyCache.getInstance().getImage(Config.getInstance().getValue("busy"));
        final int bIndex = this.append(resources.getString("busy"), iBusy);
        if (mode == 37) {
            this.setSelectedIndex(bIndex, true);
        }
        final Image iOffline = SmileyCache.getInstance().getImage(Config.getInstance().getValue("off_line"));
        final int oIndex = this.append(resources.getString("offline"), iOffline);
        if (mode == 39) {
            this.setSelectedIndex(oIndex, true);
        }
        // On the first build backCommand is still null, and the catch covers that case.
        try {
            this.removeCommand(backCommand);
        } catch (NullPointerException npe) {
        }

        this.setSelectCommand(SELECT_COMMAND);
        backCommand = resources.getCommand(Command.BACK);
        this.addCommand(backCommand);
    }

    /**
     * Only the title is recomputed on entry. The rows and their selection stay as the last rebuild
     * left them.
     */
    public final void pushScreen(final ScreenController controller, final Object context) {
        this.setTitle(resources.getString("SS.title") + " " + PresenceLabels.getPresenceLabel(Application.getInstance().user.mode));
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
     * Any earlier notice command is removed first. A non-111 notice only clears the ticker.
     */
    public final void setMenu(final Notice message) {
        this.clearPending();

        if (message.type == 111) {
            this.setTicker(new Ticker(message.text));
            if (message.command != null) {
                this.addCommand(message.command);
                pendingMessage = message;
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

    public final String getName() {
        return resources.getString("SS.menu");
    }


    public final Image getImage() {
        return null;
    }

    /**
     * The lowest order value in these files, so sorting by getOrder puts this entry first.
     */
    public final int getOrder() {
        return 0;
    }

    public final ScreenController getAction() {
        return this;
    }

    /**
     * Each command resets the display timer before it is handled.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        DisplayController.getInstance().resetTimer();
        if (command == SELECT_COMMAND) {
            final int selected = this.getSelectedIndex();

            if (selected != -1) {
                // Matching uses the row text against the current localized labels, not the row
                // index.
                final String chosenText = this.getString(selected);
                final AccountSettings account = Application.getInstance().user;
                boolean updated = false;
                // For example, with mode 38, choosing "online" sets 36 and calls updateUser.
                // Choosing "away" again leaves updated false, so updateUser is not called.
                if (chosenText.equals(resources.getString("online")) && account.mode != 36) {
                    account.setMode((byte) 36);
                    updated = true;
                } else if (chosenText.equals(resources.getString("away")) && account.mode != 38) {
                    account.setMode((byte) 38);
                    updated = true;
                } else if (chosenText.equals(resources.getString("busy")) && account.mode != 37) {
                    account.setMode((byte) 37);
                    updated = true;
                } else if (chosenText.equals(resources.getString("offline")) && account.mode != 39) {
                    account.setMode((byte) 39);
                    updated = true;
                }
                if (updated) {
                    Application.getInstance().updateUser(this, account);
                }
                // The confirmation is shown after any selection, changed or not, and the display
                // returns to the parent after 1500 ms. With no parent, no alert is shown.
                if (parent != null) {
                    final Alert chgAlert = new Alert(resources.getString("SS.title"), resources.getString("SS.updating"), null, AlertType.CONFIRMATION);
                    chgAlert.setTimeout(1500);
                    DisplayController.getInstance().requestAlert(this, chgAlert, parent.getDisplayable(), true);
                }
            }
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

    public final void refresh() {
        rebuild();
    }
}
