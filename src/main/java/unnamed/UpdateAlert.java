/*
 * Shared alert that checks for an application update. pushScreen shows a "checking" alert with a
 * running gauge and registers with SessionDataClient. handleReply then shows a message: for code
 * 81 the "latest" notice, for code 82 a yes/no confirmation, and for any other code an error.
 * Choosing Yes posts this object to AsyncDispatcher. execute then opens the reply's message with
 * ItemActionHandler and exits unless AUTO_UPDATE is enabled. Stop sets a flag that drops any later
 * reply or error.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

/**
 * An alert that checks for an application update and offers to fetch it.
 */
public final class UpdateAlert extends Alert implements ScreenController, ListItemSource, CommandListener, Refreshable, Deferred {
    /**
     * Created on first getInstance call. The constructor is public, so a direct new also builds an
     * instance.
     */
    private static UpdateAlert instance;
    private final Localizer resources = Localizer.getInstance();
    private final Logger log = Logger.getLogger(this.getClass().getName());

    /** Screen that opened this one. */
    private ScreenController parent;
    private Command stopCommand;

    private Command noCommand;
    private Command yesCommand;
    /**
     * Set by Stop and cleared by pushScreen. While it is set, showError and handleReply show
     * nothing.
     */
    private boolean cancelled;
    /**
     * Stored only for code 82. Both the Yes branch and execute read its message.
     */
    private ServerReply reply;
    /**
     * Shares this object's command listener, so commandAction checks the displayable as well as
     * the command.
     */
    private Alert confirmAlert;

    public UpdateAlert() {
        super(null, null, null, AlertType.INFO);

        this.setCommandListener(this);
        resources.addListener(this);
        DisplayController.getInstance().addListener(this);
        initialize();
    }

    public static synchronized UpdateAlert getInstance() {
        if (instance == null) {
            instance = new UpdateAlert();
        }
        return instance;
    }

    /**
     * Also run by refresh, so the commands and the confirmation alert are rebuilt with the current
     * language.
     */
    private void initialize() {
        this.setTitle(getName());

        // On the first run stopCommand is still null, and the catch covers that case.
        try {
            this.removeCommand(stopCommand);
        } catch (NullPointerException npe) {
        }

        this.setTitle(resources.getString("UpA.title"));
        this.setString(resources.getString("UpA.chk_update"));
        // FOREVER keeps the checking alert up until Stop is chosen or another screen replaces it.
        this.setTimeout(Alert.FOREVER);
        try {
            this.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        } catch (final IllegalArgumentException exc) {
            // MicroEmulator 2.0.4 refuses every gauge as an alert indicator: the alert goes without it
        }
        stopCommand = resources.getCommand(Command.STOP);
        this.addCommand(stopCommand);

        // Its text is set in handleReply just before the alert is shown.
        confirmAlert = new Alert(resources.getString("UpA.title"), " ", null, AlertType.INFO);
        yesCommand = new Command(resources.getString("yes"), Command.OK, 1);
        confirmAlert.addCommand(yesCommand);
        noCommand = new Command(resources.getString("no"), Command.CANCEL, 16);
        confirmAlert.addCommand(noCommand);
        confirmAlert.setCommandListener(this);
    }

    public final String getName() {
        return resources.getString("UpA.title");
    }

    public final int getOrder() {
        return 7;
    }

    public final ScreenController getAction() {
        return this;
    }

    /**
     * Back goes through the parent when one is set, and otherwise through storeItem.
     */
    private void goBack() {
        if (parent != null) {
            parent.popScreen(null, null);
        } else {
            DisplayController.getInstance().storeItem(null, null);
        }
    }

    /**
     * Checking both the command and its displayable keeps commands on the two alerts apart.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        DisplayController.getInstance().resetTimer();
        if (command == stopCommand && displayable == this) {
            cancelled = true;
            goBack();
        } else if (command == yesCommand && displayable == confirmAlert) {
            // Posts only when the reply has a message. The alert closes in either case.
            if ((reply != null) && (reply.message != null)) {
                if (log.fineEnabled) {
                    log.fine("commandAction: link: " + reply.message);
                }
                AsyncDispatcher.getInstance().post(this);
            }
            goBack();
        } else if (command == noCommand && displayable == confirmAlert) {
            goBack();
        }
    }

    /**
     * Needs parent to be set, which pushScreen does before any check starts.
     */
    public final void showError() {
        if (!cancelled) {
            final Alert alert = new Alert(resources.getString("UpA.title"),
                    resources.getString("UpA.error"),
                    null,
                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            DisplayController.getInstance().requestAlert(parent, alert, parent.getDisplayable(), true);
        }
    }

    /**
     * Code 81 shows the "latest" notice. Code 82 saves the reply and asks for confirmation. Any
     * other code shows an error. All three use a FOREVER alert over the parent's displayable.
     */
    public final void handleReply(final ServerReply reply) {
        if (!cancelled) {
            switch (reply.code) {
                case 81:
                    {
                        final Alert alert = new Alert(resources.getString("UpA.title"),
                                resources.getString("UpA.latest"),
                                null,
                                AlertType.INFO);
                        alert.setTimeout(Alert.FOREVER);
                        DisplayController.getInstance().requestAlert(parent, alert, parent.getDisplayable(), true);
                    }
                    break;
                case 82:
                    this.reply = reply;
                    confirmAlert.setString(resources.getString("update_q"));
                    DisplayController.getInstance().requestAlert(parent, confirmAlert, parent.getDisplayable(), true);
                    break;
                default:
                    {
                        final Alert alert = new Alert(resources.getString("UpA.title"),
                                resources.getString("UpA.error"),
                                null,
                                AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        DisplayController.getInstance().requestAlert(parent, alert, parent.getDisplayable(), true);
                    }
            }
        }
    }

    public final boolean setBusy(final boolean state) {
        return state;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    /**
     * cancelled is cleared before register, so a Stop on an earlier check does not drop this
     * check's results.
     */
    public final void pushScreen(final ScreenController controller, final Object context) {
        parent = controller;
        cancelled = false;
        DisplayController.getInstance().requestAlert(parent, this, parent.getDisplayable(), true);
        SessionDataClient.getInstance().register(this);
    }

    /**
     * Returning from a child goes straight back to the parent's displayable.
     */
    public final void popScreen(final ScreenController caller, final Object context) {
        DisplayController.getInstance().requestDisplay(parent, parent.getDisplayable(), true);

    }

    public final void setMenu(final Notice message) {
    }

    /**
     * Rebuilds the commands and alerts, but keeps any reply already stored.
     */
    public final void refresh() {
        initialize();
    }

    /**
     * Relies on reply being set, which happens only on the code-82 path.
     */
    public final void execute(final Object action) {
        new ItemActionHandler().handleAction(new TextStringItem(reply.message));
        if (!Config.getInstance().isEnabled(Config.AUTO_UPDATE)) {
            ApplicationController.getInstance().exit();
        }
    }
}
