/*
 * Lets the user block, unblock, remove or rename contacts, in one mode fixed at construction.
 * refresh rebuilds the visible list and the contacts vector together, so a selected index picks
 * the matching Buddy. A contact reaches act either from pushScreen data, which skips the list, or
 * from a list selection. act updates ContactStore and the contact's MsnService, then done returns
 * to the caller or shows the refreshed list. Renaming is split: act opens a TextBox, and
 * commandAction finishes it on save or back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Manages contacts: mode 1 blocks, 2 unblocks, 3 removes and 4 edits the
 * alias. Given a contact it acts on it; otherwise it lists the contacts to
 * choose from.
 */
public final class BlockListScreen extends BaseListForm {
    private final int mode;
    /**
     * Kept parallel to the List entries, so the two must only change together inside refresh.
     */
    private Vector contacts = new Vector();
    /** Contact given by the caller, or null when choosing from the list */
    private Buddy given;
    /**
     * The contact whose alias is being edited, and the TextBox and save command that belong to
     * that edit.
     */
    private Buddy editing;
    private TextBox aliasBox;
    private Command saveCommand;

    public BlockListScreen(int mode) {
        super("", List.IMPLICIT);
        this.mode = mode;
        setCommandListener(this);
        refresh();
    }

    public void refresh() {
        switch (mode) {
            case 1:
                setTitle(strings.getString("CoBuL.block_title"));
                break;
            case 2:
                setTitle(strings.getString("CoBuL.unblock_title"));
                break;
            case 3:
                setTitle(strings.getString("CoBuL.remove_title"));
                break;
            default:
                setTitle(strings.getString("CoBuL.edit_title"));
                break;
        }
        deleteAll();
        contacts.removeAllElements();
        // Mode 1 lists contacts not at status 40, the status act sets when blocking. Mode 2 lists
        // only those at 40, and modes 3 and 4 list every contact of the type.
        Vector all = ContactStore.getInstance().findByType((byte) 34);
        for (int i = 0; i < all.size(); i++) {
            Buddy b = (Buddy) all.elementAt(i);
            if ((mode == 1 && b.status != 40) || (mode == 2 && b.status == 40) || mode > 2) {
                contacts.addElement(b);
                append(b.displayName, b.getIcon());
            }
        }
        try {
            // The old back command is dropped before a new one is added, so repeated refreshes
            // leave a single back command.
            removeCommand(backCommand);
        } catch (NullPointerException e) {
        }
        setSelectCommand(List.SELECT_COMMAND);
        backCommand = strings.getCommand(Command.BACK);
        addCommand(backCommand);
    }

    public void pushScreen(ScreenController screen, Object data) {
        returnTo = screen;
        if (data instanceof Buddy) {
            given = (Buddy) data;
            // With a given contact, the action runs at once and the list is never shown.
            act(given);
        } else {
            given = null;
            refresh();
            DisplayController.getInstance().requestDisplay(this, this, true);
        }
    }

    public void popScreen(ScreenController screen, Object data) {
        refresh();
        super.popScreen(screen, data);
    }

    private void act(Buddy buddy) {
        MsnService msn = buddy.service;
        Alert alert = null;
        if (mode == 1) {
            // Status and store are updated before the service call. Unblocking reverses this: the
            // service first, then status 39.
            buddy.setStatus((byte) 40);
            ContactStore.getInstance().update(buddy);
            alert = new Alert(strings.getString("BuL.block_title"),
                    buddy.displayName + " " + strings.getString("BuL.block_msg"), null,
                    AlertType.CONFIRMATION);
            // The confirmation closes itself after 1500 ms.
            alert.setTimeout(1500);
            msn.setContactBlocked(buddy.id, true);
        } else if (mode == 2) {
            msn.setContactBlocked(buddy.id, false);
            buddy.setStatus((byte) 39);
            ContactStore.getInstance().update(buddy);
        } else if (mode == 3) {
            try {
                // A LookupException from the service is ignored, so the contact is still removed
                // from the local store.
                msn.removeContact(buddy.id, false);
            } catch (LookupException ignored) {
            }
            ContactStore.getInstance().remove(buddy);
        } else {
            editing = buddy;
            // The alias box starts with the current name, holds at most 100 characters, and sends
            // its commands back to commandAction.
            aliasBox = new TextBox(strings.getString("CoBuL.edit_title"), buddy.displayName, 100, TextField.ANY);
            saveCommand = strings.getCommand(4503);
            aliasBox.addCommand(saveCommand);
            aliasBox.addCommand(strings.getCommand(Command.BACK));
            aliasBox.setCommandListener(this);
            DisplayController.getInstance().requestDisplay(this, aliasBox, true);
            // Returns without done; done runs later from commandAction when the box is saved or
            // left.
            return;
        }
        done(alert);
    }

    /**
     * Back to the list, or to the caller when it gave the contact.
     */
    private void done(Alert alert) {
        // If the caller gave the contact, control goes back to returnTo; otherwise the list is
        // refreshed and shown again. An alert is shown first and then gives way to that screen.
        ScreenController next = this;
        if (given != null) {
            next = returnTo;
        } else {
            refresh();
        }
        if (alert != null) {
            DisplayController.getInstance().requestAlert(next, alert, next.getDisplayable(), true);
        } else if (next == this) {
            DisplayController.getInstance().requestDisplay(this, this, true);
        } else {
            next.popScreen(this, null);
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        DisplayController.getInstance().resetTimer();
        if (disp == aliasBox) {
            // Only a non-blank alias is saved, trimmed, as both alias and display name. Back or a
            // blank text just closes the box.
            if (cmd == saveCommand && aliasBox.getString().trim().length() > 0) {
                editing.alias = aliasBox.getString().trim();
                editing.displayName = editing.alias;
                ContactStore.getInstance().update(editing);
                editing.service.updateContact(editing);
            }
            aliasBox = null;
            done(null);
        } else if (cmd == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            if (index != -1) {
                act((Buddy) contacts.elementAt(index));
            }
        } else if (cmd == backCommand) {
            // Without a screen to return to, the list is handed to storeItem with null.
            if (returnTo != null) {
                returnTo.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (currentMessage != null && cmd == currentMessage.command) {
            currentMessage.command.screen.pushScreen(this, currentMessage);
            clearMessage();
        }
    }
}
