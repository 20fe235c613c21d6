/*
 * One shared dialog asks for the code of a source, then subscribes to it. Either show records the
 * calling screen and the source (a provider or a category), builds a fresh box with OK and Back,
 * and displays it. On OK, commandAction stores the entered code in the source and has the roster
 * send the matching subscription. On Back it redisplays the calling screen. Screen and source are
 * kept in fields, so a second show before the first is answered replaces them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the code of a source that needs one, then subscribes to it.
 */
public final class SubscriptionDialogs implements CommandListener {
    private static SubscriptionDialogs instance;

    private TextBox codeBox;
    private Command okCommand;
    private Command backCommand;
    private EntryListScreen screen;
    private Object source;

    private SubscriptionDialogs() {
    }

    public static synchronized SubscriptionDialogs getInstance() {
        if (instance == null) {
            instance = new SubscriptionDialogs();
        }
        return instance;
    }

    public final void show(EntryListScreen screen, GEchoContentProvider provider) {
        showBox(screen, provider);
    }

    public final void show(EntryListScreen screen, Category group) {
        showBox(screen, group);
    }

    private void showBox(EntryListScreen screen, Object source) {
        this.screen = screen;
        this.source = source;
        Localizer strings = Localizer.getInstance();
        // The box is rebuilt on every show, so it opens empty and accepts at most 50 characters of
        // any kind.
        codeBox = new TextBox(strings.getString("GEchoEditProviderL.code"), "", 50, TextField.ANY);
        okCommand = strings.getCommand(Command.OK);
        backCommand = strings.getCommand(Command.BACK);
        codeBox.addCommand(okCommand);
        codeBox.addCommand(backCommand);
        codeBox.setCommandListener(this);
        DisplayController.getInstance().requestDisplay(screen, codeBox, true);
    }

    public final void commandAction(Command c, Displayable d) {
        DisplayController.getInstance().resetTimer();
        if (c == okCommand) {
            String code = codeBox.getString();
            if (source instanceof GEchoContentProvider) {
                ((GEchoContentProvider) source).code = code;
                Roster.getInstance().sendProviderSubscription((GEchoContentProvider) source);
            } else if (source instanceof Category) {
                ((Category) source).description = code;
                // For a category, the code goes into its description field, not a code field.
                Roster.getInstance().sendFeedSubscription((Category) source);
            }
            // The add alert follows either send. A null source matches neither instanceof test but
            // still reaches this call.
            screen.showAddAlert();
        } else if (c == backCommand) {
            DisplayController.getInstance().requestDisplay(screen, screen, true);
        }
    }
}
