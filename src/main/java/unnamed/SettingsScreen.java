/*
 * Edits the alert settings held by AlertManager through two exclusive choice groups. The mode
 * group is "off" followed by every level label, and the vibration group is off/on; both are
 * preselected from the stored state when buildForm runs. Save, or yes on the confirmation alert,
 * writes the selections back by matching the selected strings against the current localized texts
 * and level labels. Back compares the selections with the stored state and raises the yes/no
 * confirmation alert only if something differs; otherwise it returns to the parent screen. No
 * rebuilds the form from the stored values, which throws away unsaved choices, and then returns to
 * the parent.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class SettingsScreen extends BaseForm implements ListItemSource
{
    private ChoiceGroup vibrationChoice;
    /**
     * Index 0 is "off"; the following indexes follow the order of settings.levels.
     */
    private ChoiceGroup modeChoice;

    /**
     * Read when the form is built and written only on save or yes.
     */
    private final AlertManager settings = AlertManager.getInstance();

    /**
     * Replaced on every buildForm together with its yes and no commands.
     */
    private Alert confirmAlert;

    private Command saveCommand;
    private Command yesCommand;
    private Command noCommand;

    private static SettingsScreen instance;

    private SettingsScreen()
    {
        super("");
        this.setCommandListener(this);
        DisplayController.getInstance().addListener(this);
        this.context.addListener(this);
        this.buildForm();
    }
    
    public static synchronized SettingsScreen getInstance()
    {
        if (instance == null)
        {
            instance = new SettingsScreen();
        }
        return instance;
    }
    
    public final void buildForm()
    {
        // Clearing first lets buildForm run again, as it does on no, without appending duplicate
        // groups.
        this.deleteAll();
        this.setTitle(this.getName());
        
        IndexedString[] alerts = this.settings.levels;

        this.modeChoice = new ChoiceGroup(this.context.getString("AS.mode"), Choice.EXCLUSIVE);
        this.modeChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        int update = -1;

        // The mode group is new here, so "off" gets index 0.
        int off = this.modeChoice.append(this.context.getString("off"), null);

        // Alert labels.
        for (int i = 0; i < alerts.length; i++)
        {
            update = this.modeChoice.append(alerts[i].label, null);
            // Set current chosen alert.
            if (alerts[i].label.equals(this.settings.currentLevel.label))
            {
                this.modeChoice.setSelectedIndex(update, true);
            }
        }
        // If alert is disabled, set it off.
        if (this.settings.soundEnabled == false)
        {
            this.modeChoice.setSelectedIndex(off, true);
        }

        this.append(this.modeChoice);

        /*
         * Vibration selections.
         */

        // Create vibration selection.
        this.vibrationChoice = new ChoiceGroup(this.context.getString("AS.vibration"), Choice.EXCLUSIVE);
        vibrationChoice.setFitPolicy(Choice.TEXT_WRAP_ON);

        int vibrateOff = vibrationChoice.append(this.context.getString("off"), null);
        int vibrateOn = vibrationChoice.append(this.context.getString("on"), null);

        if (this.settings.vibrationEnabled == true)
        {
            vibrationChoice.setSelectedIndex(vibrateOn, true);
        }
        else
        {
            vibrationChoice.setSelectedIndex(vibrateOff, true);
        }

        this.append(vibrationChoice);

        // If commands already exist, then remove them.
        try
        {
            // saveCommand and the alert commands are null before the first build. The
            // NullPointerException that may cause is swallowed so the build goes on; later builds
            // remove the old commands before adding the new ones.
            this.removeCommand(this.backCommand);
            this.removeCommand(this.saveCommand);
            if (this.confirmAlert != null)
            {
                this.confirmAlert.removeCommand(this.noCommand);
                this.confirmAlert.removeCommand(this.yesCommand);
            }
        }
        catch (NullPointerException npe)
        {
        }

        // Save command.
        this.saveCommand = this.context.getCommand(4503);
        // commandAction recognises the save command only by this object reference.
        this.addCommand(this.saveCommand);

        // Back command.
        this.backCommand = this.context.getCommand(Command.BACK);
        this.addCommand(this.backCommand);
        
        // Alert.
        this.confirmAlert = new Alert(this.context.getString("AS.title"), this.context.getString("AS.save_q"), null, AlertType.INFO);
        // The alert's listener is this screen, so yes and no arrive in commandAction. Yes takes
        // the same path as save.
        this.confirmAlert.setCommandListener(this);
        this.yesCommand = new Command(this.context.getString("yes"), Command.OK, 1);
        this.confirmAlert.addCommand(this.yesCommand);
        this.noCommand = new Command(this.context.getString("no"), Command.BACK, 16);
        this.confirmAlert.addCommand(this.noCommand);
    }

    public final String getName()
    {
        // The same text serves as the form title and as the entry name given to ListItemSource
        // users.
        return this.context.getString("AS.title");
    }

    public final Image getImage()
    {
        return null;
    }

    public final int getOrder()
    {
        return 4;
    }

    public final ScreenController getAction()
    {
        return this;
    }

    /**
     * Every command first restarts DisplayController's elapsed-time clock.
     */
    public final void commandAction(Command c, Displayable s)
    {
        // Reset timer.
        DisplayController.getInstance().resetTimer();

        int selected;

        // Save alerts.
        if (c == this.saveCommand || c == this.yesCommand)
        {
            // Save anything previously changed.
            String choice;

            // Save vibration selection.
            if ((selected = this.vibrationChoice.getSelectedIndex()) != -1)
            {
                // Only the current localized "on" text enables vibration; any other selected
                // string disables it.
                if ((choice = this.vibrationChoice.getString(selected)) != null && choice.equals(this.context.getString("on")))
                {
                    this.settings.setVibrationEnabled(true);
                }
                else
                {
                    this.settings.setVibrationEnabled(false);
                }
            }

            // Save alert choice, if in fact an alert has been selected.
            if ((selected = this.modeChoice.getSelectedIndex()) != -1)
            {
                choice = this.modeChoice.getString(selected);
                // Selecting "off" only clears soundEnabled and leaves the stored level as it was.
                if (choice.equals(this.context.getString("off")))
                {
                    this.settings.setSoundEnabled(false);
                }
                else
                {
                    this.settings.setSoundEnabled(true);

                    // The first level whose label equals the choice is applied and the loop stops.
                    // If no label matches, sound is enabled and the old level is kept.
                    IndexedString[] labels = this.settings.levels;
                    boolean changed = false;
                    // Set the alert level by matching the label.
                    for (int i = 0; i < labels.length && changed == false; i++)
                    {
                        if (labels[i].label.equals(choice))
                        {
                            this.settings.setSoundLevel(labels[i]);
                            changed = true;
                        }
                    }
                }
            }

            // Brief confirmation alert.
            Alert temp = new Alert(this.context.getString("AS.title"), this.context.getString("AS.updating"), null, AlertType.CONFIRMATION);
            // 1500 ms shows the confirmation briefly before the device moves on.
            temp.setTimeout(1500);
            
            // Forced, so the alert replaces any owner. When it times out, the parent's displayable
            // is shown, which means saving also leaves this form; the parent's popScreen is not
            // called on this path.
            DisplayController.getInstance().requestAlert(this, temp, this.parentScreen.getDisplayable(), true);
        }
        // Back command.
        else if (c == this.backCommand)
        {
            // If calling from a screen in the browser stack.
            if (this.parentScreen != null)
            {
                // Back does nothing unless there is a parent screen to return to.
                boolean altered = false;
                String choice;

                // Test for changes.
                if ((selected = this.vibrationChoice.getSelectedIndex()) != -1)
                {
                    choice = this.vibrationChoice.getString(selected);
                    if (choice != null)
                    {
                        // A change is flagged only when the selected text disagrees with the
                        // stored flag. For example, stored on with "off" selected counts as a
                        // change.
                        if (this.settings.vibrationEnabled == true && choice.equals(this.context.getString("off")))
                        {
                            altered = true;
                        }
                        else if (this.settings.vibrationEnabled == false && choice.equals(this.context.getString("on")))
                        {
                            altered = true;
                        }
                    }
                }

                // Check the alert choice.
                if ((selected = this.modeChoice.getSelectedIndex()) != -1)
                {
                    choice = this.modeChoice.getString(selected);
                    if (choice != null)
                    {
                        if (this.settings.soundEnabled == true)
                        {
                            // With sound on, any selection other than the current level's label
                            // counts as a change, "off" included.
                            if (choice.equals(this.settings.currentLevel.label) == false || choice.equals(this.context.getString("off")))
                            {
                                altered = true;
                            }
                        }
                        else
                        {
                            // With sound off, selecting any level label counts as a change; "off"
                            // matches none, so it does not.
                            IndexedString[] labels = this.settings.levels;
                            for (int i = 0; i < labels.length; i++)
                            {
                                if (choice.equals(labels[i].label))
                                {
                                    altered = true;
                                }
                            }
                        }
                    }
                }

                // Display the save dialog.
                if (altered == true)
                {
                    // The alert carries yes and no commands, so it stays up until one of them is
                    // chosen, and then arrives here.
                    DisplayController.getInstance().requestAlert(this, this.confirmAlert, this, true);
                }
                // Otherwise simply go back.
                else
                {
                    // Set display.
                    if (this.parentScreen == null)
                    {
                        DisplayController.getInstance().storeItem(this, null);
                    }
                    else
                    {
                        // Nothing differs, so the parent takes the screen back directly.
                        this.parentScreen.popScreen(this, null);
                    }
                }
            }
        }
        // When back command on the confirmation alert.
        else if (c == this.noCommand)
        {
            if (this.parentScreen != null)
            {
                // Rebuilding from AlertManager resets both groups to the saved values before
                // leaving, so the next visit shows the stored state.
                this.buildForm();
                this.parentScreen.popScreen(this, null);
            }
        }
        // Handle prompted actions.
        else if (this.pendingMessage != null && c == this.pendingMessage.command)
        {
            // A command attached to a pending notice opens its target screen with that notice;
            // clearPendingMessage runs afterwards.
            this.pendingMessage.command.screen.pushScreen(this, this.pendingMessage);
            this.clearPendingMessage();
        }
    }
}
