/*
 * Profile wizard form that shows the user's display name, birth year, sex, language, country and
 * tell-a-friend choice, prefilled from AccountSettings, the inherited context and TellAFriend.
 * buildForm rebuilds every item and command from current state, so both the constructor and
 * pushScreen call it. On Next, commandAction checks each field, writes accepted values back to the
 * account, context and TellAFriend, and collects failures in a table of label to message. If any
 * field failed, it shows the failures in a KeyValueForm that offers Skip; otherwise it passes the
 * account to the login callback's signup. Exit ends the application.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class ProfileWizardForm extends BaseForm {

    private Command nextCommand;
    private TextField yearField;
    private TextField nameField;
    private ChoiceGroup countryGroup;
    private ChoiceGroup sexGroup;
    private ChoiceGroup tellGroup;
    private ChoiceGroup langGroup;
    private Command exitCommand;
    private Command skipCommand;
    private String title;
    private LoginController callback;

    /**
     * Constructor for the ProfileWizardForm
     */
    public ProfileWizardForm(final LoginController loginTimer, final String buddyName) {
        // The title is empty here because buildForm sets the real one from the buddy name.
        super("");
        this.title = buddyName;
        this.callback = loginTimer;
        setCommandListener(this);
        buildForm();
    }

    public final void buildForm() {

        //build title
        setTitle(super.context.get("WF.title") + " " + title);

        // remove previous commands
        try {
            // On the first build both commands are still null. Any NullPointerException this
            // raises is ignored, so the same method serves both the first build and a rebuild.
            removeCommand(exitCommand);
            removeCommand(nextCommand);
        } catch (NullPointerException e) {
        }

        // create and add Next command
        nextCommand = new Command(super.context.get("WF.next"), Command.OK, 4);
        addCommand(nextCommand);

        exitCommand = super.context.getCommand(Command.EXIT);
        addCommand(exitCommand);

        // Skip is created here but not added to this form; commandAction attaches it to the error
        // form instead.
        skipCommand = new Command(super.context.get("skip"), Command.OK, 4);

        // Clears the items from a previous build so that rebuilding does not duplicate fields.
        deleteAll();

        AccountSettings account = Application.getInstance().user;

        //create the items on the form
        nameField = new TextField(super.context.get("WF.display_name"), account.name, 255, TextField.ANY);
        append(nameField);

        String y = "";
        // A birthYear of -1 means unset and leaves the field empty. commandAction writes -1 back
        // when the entry is rejected.
        if (account.serverInfo.birthYear != -1) {
            y = String.valueOf(account.serverInfo.birthYear);
        }
        yearField = new TextField(super.context.get("WF.year"), y, 255, TextField.NUMERIC);
        append(yearField);

        int ss;

        sexGroup = new ChoiceGroup(super.context.get("WF.sex"),
                Choice.EXCLUSIVE);
        sexGroup.setFitPolicy(Choice.TEXT_WRAP_ON);

        int maleIndex = -1, femaleIndex = -1;

        String male = super.context.get("male");
        maleIndex = sexGroup.append(male, null);
        // set default
        if (account.serverInfo.gender == 2) {
            sexGroup.setSelectedIndex(maleIndex, true);
        }

        String female = super.context.get("female");
        femaleIndex = sexGroup.append(female, null);
        if (account.serverInfo.gender == 1) {
            sexGroup.setSelectedIndex(femaleIndex, true);
        }
        append(sexGroup);

        StringPair[] languages = super.context.languageEntries;
        langGroup = new ChoiceGroup(super.context.get("WF.lang"), Choice.EXCLUSIVE);
        langGroup.setFitPolicy(Choice.TEXT_WRAP_ON);

        // Entries are appended by language key, and the one matching the current language is
        // selected. This lets commandAction map the selected string back to a key.
        for (int i = 0; i < languages.length; i++) {
            ss = langGroup.append(languages[i].key, null);

            if (languages[i].key.equals(super.context.getCurrentLanguage().key)) {
                langGroup.setSelectedIndex(ss, true);
            }
        }
        append(langGroup);

        Vector countries = super.context.loadCountries();
        countryGroup = new ChoiceGroup(super.context.get("WF.country"), Choice.POPUP);
        countryGroup.setFitPolicy(Choice.TEXT_WRAP_ON);

        // The localized unknown entry is appended first and selected. It is then replaced by any
        // country whose name equals the context's country. commandAction treats a chosen unknown
        // entry as an error.
        int unknownCountry = countryGroup.append(super.context.get("WF.unknown"), null);
        countryGroup.setSelectedIndex(unknownCountry, true);
        Enumeration e = countries.elements();
        while (e.hasMoreElements()) {
            Country cd = (Country) e.nextElement();
            ss = countryGroup.append(cd.name, null);
            if (cd.name.equals(super.context.getCountry().name)) {
                countryGroup.setSelectedIndex(ss, true);
            }
        }
        append(countryGroup);

        tellGroup = new ChoiceGroup(super.context.get("WF.tell"), Choice.EXCLUSIVE);
        tellGroup.setFitPolicy(Choice.TEXT_WRAP_ON);

        // The no/yes selection mirrors TellAFriend.tellFriends; no is appended first, so it gets
        // index 0 and yes gets 1.
        int no = tellGroup.append(super.context.get("no"), null);
        if (!TellAFriend.getInstance().tellFriends) {
            tellGroup.setSelectedIndex(no, true);
        }
        int yes = tellGroup.append(super.context.get("yes"), null);
        if (TellAFriend.getInstance().tellFriends) {
            tellGroup.setSelectedIndex(yes, true);
        }
        append(tellGroup);
    }

    /**
     * Rebuild this form and make it the current screen.
     *
     * @param screen Parent screen.
     * @param data Not used.
     */
    public final void pushScreen(final ScreenController screen, final Object data) {
        parentScreen = screen;

        buildForm();
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void setMenu(final Notice n) {
    }

    public final void commandAction(final Command c, final Displayable d) {
        // Resets the display timer on every command before handling it.
        DisplayController.getInstance().resetTimer();
        // Maps each failing field's label to a localized error message; its size decides below
        // between the error form and signup.
        Hashtable errors = new Hashtable();
        if (c == nextCommand) {
            //Set new name
            AccountSettings account = Application.getInstance().user;

            String displayName = nameField.getString();
            // The name is trimmed first, so a name of only spaces counts as empty, records an
            // error and clears account.name.
            String enteredName = displayName.trim();
            if (enteredName == null || (enteredName != null && enteredName.length() == 0)) {
                errors.put(nameField.getLabel(), super.context.get("WF.disp_name"));
                account.name = "";
            } else if (enteredName != null && enteredName.length() > 0) {
                if (!enteredName.equals(account.name)) {
                    account.name = enteredName;
                }
            }

            String year = yearField.getString();
            if (year == null || (year != null && year.length() == 0)) {
                errors.put(yearField.getLabel(), super.context.get("WF.birthyear"));
                account.serverInfo.birthYear = -1;
            } else {
                try {
                    int yearInt = Integer.parseInt(year);
                    // Accepted years run from 1901 through 2049. For example, 1900 or 2050 is
                    // rejected, and so is non-numeric text through the parse exception; each
                    // rejection stores -1 and records an error.
                    if (yearInt > 1900 && yearInt < 2050) {
                        if (yearInt != account.serverInfo.birthYear) {
                            account.serverInfo.birthYear = yearInt;
                        }
                    } else {
                        errors.put(yearField.getLabel(), super.context.get("WF.birthyear"));
                        account.serverInfo.birthYear = -1;
                    }
                } catch (Exception ex) {
                    errors.put(yearField.getLabel(), super.context.get("WF.birthyear"));
                    account.serverInfo.birthYear = -1;
                }
            }

            String sex = sexGroup.getString(sexGroup.getSelectedIndex());
            // If the selected label differs from UserInfo.genderName of the stored value, gender
            // is flipped: any value other than 1 becomes 1, and 1 becomes 2. For example, a stored
            // 1 with the other label selected becomes 2.
            if (sex != null && !sex.equals(UserInfo.genderName(account.serverInfo.gender))) {
                if (account.serverInfo.gender != 1) {
                    account.serverInfo.gender = 1;
                } else {
                    account.serverInfo.gender = 2;
                }
            }
            //tellafriend
            String tell = tellGroup.getString(tellGroup.getSelectedIndex());
            boolean tafValue = TellAFriend.getInstance().tellFriends;
            // setTellFriends is called only when the selection differs from the current flag,
            // which avoids a needless account update.
            if (tell != null) {
                if (tell.equals(super.context.get("yes")) && !tafValue) {
                    TellAFriend.getInstance().setTellFriends(true);
                } else if (tell.equals(super.context.get("no")) && tafValue) {
                    TellAFriend.getInstance().setTellFriends(false);
                }
            }

            //language
            String lang = langGroup.getString(langGroup.getSelectedIndex());
            StringPair[] languages = super.context.languageEntries;
            // The language changes only when the selected key differs from the current one; the
            // loop stops at the first matching entry.
            if (!super.context.getCurrentLanguage().key.equals(lang)) {
                boolean found = false;
                for (int i = 0; i < languages.length && !found; i++) {
                    if (lang.equals(languages[i].key)) {
                        super.context.setLanguage(languages[i]);
                        found = true;
                    }
                }
            }

            String country = countryGroup.getString(countryGroup.getSelectedIndex());
            if (country != null) {
                // Choosing the unknown entry records an error and stores an empty Country. Any
                // other name that differs from the current one is looked up in a fresh
                // loadCountries list and set on the first match.
                if (country.equals(super.context.get("WF.unknown"))) {
                    errors.put(countryGroup.getLabel(), super.context.get("WF.country_err"));
                    super.context.setCountry(new Country());
                } else if (!country.equals(super.context.getCountry().name)) {
                    Enumeration e = super.context.loadCountries().elements();
                    boolean found = false;
                    while (e.hasMoreElements() && !found) {
                        Country cd = (Country) e.nextElement();
                        if (country.equals(cd.name)) {
                            super.context.setCountry(cd);
                            found = true;
                        }
                    }
                }
            }
            // With errors, a KeyValueForm lists them and gains Skip, which the skip branch below
            // handles by continuing to signup anyway. Without errors, the account goes straight to
            // the callback.
            if (errors.size() > 0) {
                KeyValueForm form = new KeyValueForm(this);
                form.addCommand(skipCommand);
                form.pushScreen(this, errors);
            } else {
                callback.startMsnSignup(account);
            }
            // In both cases the wizard is then popped from its parent screen.
            if (parentScreen != null) {
                parentScreen.popScreen(this, null);
            }
        } else if (c == skipCommand) {
            AccountSettings account = Application.getInstance().user;
            callback.startMsnSignup(account);
        } else if (c == exitCommand) {
            ApplicationController.getInstance().exit();
        }
    }
}
