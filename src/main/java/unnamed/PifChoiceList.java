/*
 * Implicit list that offers the keys of a choice table plus an other entry, in one of two modes,
 * and passes the pick to an SmsSendFlow. A ParamMap sets mode 56 and a BlogGroup sets mode 57.
 * commandAction maps the chosen text back to its table value and calls the flow method for the
 * current mode.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class PifChoiceList extends BaseListForm {
    private int mode;
    private Hashtable choices;
    private SmsSendFlow actions;

    public PifChoiceList(SmsSendFlow actions) {
        super("", List.IMPLICIT);

        if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
            setFitPolicy(TEXT_WRAP_OFF);
        } else {
            setFitPolicy(TEXT_WRAP_ON);
        }

        this.actions = actions;

        setCommandListener(this);
        strings.addListener(this);
        DisplayController.getInstance().addListener(this);
    }

    public final void refresh() {
        deleteAll();
        String title = "title";
        // Modes 56 and 57 pick their own title key; any other mode keeps PIF.title.
        switch (mode) {
            case 56:
                title = "title_country";
                break;
            case 57:
                title = "title_operator";
                break;
        }
        setTitle(strings.getString("PIF." + title));

        try {
            removeCommand(backCommand);
        } catch (NullPointerException e1) {
        }

        // Keys come out in table order, which is unspecified, with the other item appended last;
        // with no table the list stays empty and has no back command.
        if (null != choices) {
            Enumeration values = choices.keys();
            while (values.hasMoreElements()) {
                append((String) values.nextElement(), null);
            }

            append(strings.getString("PIF.other"), null);
            setSelectCommand(SELECT_COMMAND);

            backCommand = strings.getCommand(Command.BACK);
            addCommand(backCommand);
        }
    }

    public final void pushScreen(ScreenController prev, Object obj) {
        this.returnTo = prev;
        // Any other object keeps the previous mode and table.
        if (obj instanceof ParamMap) {
            mode = 56;
            choices = ((ParamMap) obj).entries;
        } else if (obj instanceof BlogGroup) {
            mode = 57;
            choices = ((BlogGroup) obj).entries;
        }
        refresh();
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (SELECT_COMMAND == command) {
            String value = null;

            if (null != (value = getString(getSelectedIndex()))) {
                // A key equal to the other label is also taken as the other entry.
                if (value.equals(strings.getString("PIF.other"))) {
                    switch (mode) {
                        case 56:
                            actions.onInfoOther();
                            break;
                        case 57:
                            actions.onOtherInfoRetry();
                            break;
                    }
                } else {
                    // Mode 56 expects BlogGroup values and mode 57 ListItemInfo; a name missing
                    // from the table just calls storeItem with this screen.
                    Object obj = choices.get(value);
                    if (null == obj) {
                        DisplayController.getInstance().storeItem(this, null);
                        return;
                    } else
                    switch (mode) {
                        case 56:
                            actions.onContactsLoaded((BlogGroup) obj);
                            break;
                        case 57:
                            actions.onConfigLoaded((ListItemInfo) obj);
                            break;
                    }
                }
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (backCommand == command) {
            // Back does not return to returnTo; it calls the flow's goNext.
            actions.goNext();
        }
    }
}
