/*
 * Edits the user's account settings in one form: display name, user ID, password, birth year,
 * auto-login, gender, language and country. buildForm fills the fields from the "gip" account or
 * from defaults, while pushScreen refreshes the text fields from the "msn" account each time the
 * screen is shown. Save checks each field, writes accepted values into both accounts (creating
 * either one if missing) and applies language and country to the shared context at once. Any
 * errors are then listed in a KeyValueForm. Otherwise a SaveTask saves the user and the screen
 * returns to its parent. Exit ends the application.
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

public final class UserSettingsScreen extends BaseForm {

  private Command cancelCommand;
  private Command saveCommand;
  private TextField userNameField;
  private TextField displayNameField;
  private TextField passwordField;
  private TextField birthYearField;
  private ChoiceGroup sexGroup;
  private ChoiceGroup autoLoginGroup;
  private ChoiceGroup langGroup;
  private ChoiceGroup countryGroup;
  private Notice pendingDialog;
  private LoginController loginController;

  public UserSettingsScreen(LoginController loginController) {
    super("");
    this.loginController = loginController;
    super.context.addListener(this);
    setCommandListener(this);
    DisplayController.getInstance().addListener(this);
    buildForm();
  }

  public void buildForm() {
    Config.getInstance();
    setTitle(super.context.getString("WF.title"));
    try {
      removeCommand(cancelCommand);
      removeCommand(saveCommand);
    } catch (NullPointerException e) {}

    saveCommand = super.context.getCommand(4503);
    addCommand(saveCommand);

    cancelCommand = super.context.getCommand(Command.EXIT);
    addCommand(cancelCommand);

    deleteAll();
    AccountSettings user = Application.getInstance().user;
    Account gip = (user.getAccount("gip"));
    
    // The default account is not added to the user. It only supplies empty fields and a checked
    // auto-login box.
    if (gip == null) {
      gip = new Account();
      gip.enabled = true;
    }
    
    displayNameField = new TextField(super.context.getString("WF.display_name"), user.name, 50, TextField.ANY);
    append(displayNameField);   
 
    userNameField = new TextField(super.context.getString("WF.gip.user_name"), gip.address, 50, TextField.ANY);
    append(userNameField);
    passwordField = new TextField(super.context.getString("WF.gip.password"), gip.password, 50, TextField.PASSWORD);
    append(passwordField);
    
    String year = "";
    // A stored birth year of -1 leaves the field empty.
    if (user.serverInfo.birthYear != -1) year = String.valueOf(user.serverInfo.birthYear);
    birthYearField = new TextField(super.context.getString("WF.year"), year, 50, TextField.NUMERIC);
    append(birthYearField);
        
    autoLoginGroup = new ChoiceGroup(super.context.getString("WF.auto_login"), Choice.MULTIPLE);
    {
      autoLoginGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
      // A single item with a blank label makes the multiple-choice group act as one checkbox, and
      // its state at index 0 mirrors the account's enabled flag.
      autoLoginGroup.append(" ", null);   
      boolean[] selectedItems = new boolean[1];
      selectedItems[0] = gip.enabled;
      autoLoginGroup.setSelectedFlags(selectedItems);
    }
    append(autoLoginGroup);

    
    sexGroup = new ChoiceGroup(super.context.getString("WF.sex"), Choice.EXCLUSIVE);
    {
      sexGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
      {
        int maleIndex = sexGroup.append(super.context.getString("male"), null);
        // A stored gender of 2 selects the male entry, and 1 selects the female entry.
        if (user.serverInfo.gender == 2) sexGroup.setSelectedIndex(maleIndex, true);
      }
      {
        int femaleIndex = sexGroup.append(super.context.getString("female"), null);
        if (user.serverInfo.gender == 1) sexGroup.setSelectedIndex(femaleIndex, true);
      }
    }
    append(sexGroup);

    
    StringPair[] languages = super.context.languageEntries;
    langGroup = new ChoiceGroup(super.context.getString("WF.lang"), Choice.EXCLUSIVE);
    {
      langGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
      for (int i = 0; i < languages.length; i++) {
        // The language keys themselves are the item labels, and the entry whose key equals the
        // current language is preselected.
        int index = langGroup.append(languages[i].key, null);
        if (languages[i].key.equals(super.context.getCurrentLanguage().key)) {
          langGroup.setSelectedIndex(index, true);
        }
      }
    }
    append(langGroup);

    
    Vector countries = super.context.loadCountries();
    countryGroup = new ChoiceGroup(super.context.getString("WF.country"), Choice.POPUP);
    {
      countryGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
      Enumeration e = countries.elements();
      while (e.hasMoreElements()) {
    	  Country country = (Country)e.nextElement();
        int index = countryGroup.append(country.name, null);
        // Countries are matched by name, both here and when saving.
        if (country.name.equals(super.context.getCountry().name)) {
          countryGroup.setSelectedIndex(index, true);
        }
      }
    }
    append(countryGroup);
  }

  public void pushScreen(ScreenController newTop, Object data) {
    super.parentScreen = newTop;
    AccountSettings user = Application.getInstance().user;
    Account msn = (user.getAccount("msn"));
    
    // Text fields are refreshed from the "msn" account, while the auto-login box and the choice
    // groups keep their earlier state.
    if (msn == null) {
      msn = new Account();
      msn.enabled = true;
    }
    displayNameField.setString(user.name);
    userNameField.setString(msn.address);
    passwordField.setString(msn.password);
    String year = "";
    if (user.serverInfo.birthYear != -1) year = String.valueOf(user.serverInfo.birthYear);
    birthYearField.setString(year);
    DisplayController.getInstance().requestDisplay(this, this, true);
  }

  public void commandAction(Command command, Displayable displayable) {
    DisplayController.getInstance().resetTimer();

    // Each check below writes its accepted value straight into the user or the context, so valid
    // fields are applied even when another field fails. Errors only hold back the SaveTask save
    // and the return to the parent.
    Hashtable errors = new Hashtable();
    if (command == saveCommand) { 
      AccountSettings user = Application.getInstance().user;
      Account msn = (user.getAccount("msn"));
      
      // Missing accounts are created and added so that both exist before values are written to
      // them.
      if (msn == null) {
        msn = new Account();
        msn.title = "msn";
        user.addAccount(msn);
      }
      
      Account gip = (user.getAccount("gip"));
      
      if (gip == null) {
    	gip = new Account();
    	gip.title = "gip";
        user.addAccount(gip);
      }
      
      // Synchronize the auto login setting.
      boolean[] selectedItems = new boolean[1];
      autoLoginGroup.getSelectedFlags(selectedItems);
      
      // Both accounts take the checkbox state when it differs from the msn flag. For example,
      // unchecking the box while msn is enabled disables msn and gip together.
      if (selectedItems[0] != msn.enabled) {
        msn.enabled = selectedItems[0];
        gip.enabled = selectedItems[0];

      }
      String address = userNameField.getString();
      String trimmedAddress = address.trim();
      if (NameFormatter.isValidEmail(trimmedAddress) == false) {
        errors.put(userNameField.getLabel(), "The user ID is not properly set. It must not be blank and must contain a valid email address.");
      } else if (trimmedAddress != null && trimmedAddress.length() > 0 && !trimmedAddress.equals(msn.address)) {
        address = trimmedAddress.toLowerCase();
        address = address.trim();
        msn.address = address;
        gip.address = address;
      }

      // Set password.
      String password = null;
      password = passwordField.getString();
      // The password is trimmed first, so a whitespace-only password counts as blank, and both
      // accounts receive the trimmed value.
      password = password.trim();
      if (password == null || (password != null && password.length() == 0)) {
        errors.put(passwordField.getLabel(), "The password is not properly set. It must not be blank.");
      } else if (password != null && password.length() > 0 && !password.equals(msn.password)) {
        msn.password = password;
        gip.password = password;
      }

      // Set display name.
      String displayName = null;
      displayName = displayNameField.getString();
      // The display name is not trimmed, so a name made only of spaces passes the blank check.
      if (displayName == null || (displayName != null && displayName.length() == 0)) {
        errors.put(displayNameField.getLabel(), "The display name is not properly set. It must not be blank.");
      } else if (displayName != null && displayName.length() > 0 && !displayName.equals(user.name)) {
        user.name = displayName;
      }
      String birthyear = birthYearField.getString();
      if (birthyear != null && birthyear.length() > 0) {
        try {

          // The accepted range is 1901 to 2049. 1983 is kept, while 1900, 2050, non-numeric text
          // or an empty field each add an error.
          int year = Integer.parseInt(birthyear);
          if (year <= 1900 || year >= 2050) {
            errors.put(birthYearField.getLabel(), "The display name is not properly set. The birthyear shall be formatted like 1983.");
          } else {
            if (year != user.serverInfo.birthYear) {
              user.serverInfo.birthYear = year;
            }
          }

        } catch (Exception e) {
          errors.put(birthYearField.getLabel(), "The display name is not properly set. The birthyear shall be formatted like 1983.");
        }
      } else {
        errors.put(birthYearField.getLabel(), "The display name is not properly set. The birthyear shall be formatted like 1983.");
      }

      String sex = sexGroup.getString(sexGroup.getSelectedIndex());
      // The selected label is compared with UserInfo.genderName of the stored value. On a mismatch
      // the value flips between 1 and 2, so a stored 2 becomes 1, because the group holds only two
      // entries.
      if (sex != null && !sex.equals(UserInfo.genderName(user.serverInfo.gender))) {
        if (user.serverInfo.gender != 1) user.serverInfo.gender = 1;
        else user.serverInfo.gender = 2;
      }
            
      StringPair[] languages = super.context.languageEntries;
      String language = langGroup.getString(langGroup.getSelectedIndex());
      // The first language entry whose key equals the selected label is applied to the context,
      // and the loop stops there.
      if (!super.context.getCurrentLanguage().key.equals(language)) {
        boolean found = false;
        for (int i = 0; i < languages.length && !found; i++) {
          if (language.equals(languages[i].key)) {
            super.context.setLanguage(languages[i]);
            found = true;
          }
        }
      }

      String country = countryGroup.getString(countryGroup.getSelectedIndex());
      if (country != null && !country.equals(super.context.getCountry().name)) {
        boolean found = false;
        // Countries are reloaded, and the first one whose name matches the selection becomes the
        // context country.
        Enumeration e = super.context.loadCountries().elements();
        while (e.hasMoreElements() && !found) {
          Country c = (Country)e.nextElement();
          if (country.equals(c.name)) {
            super.context.setCountry(c);
            found = true;
          }
        }
      }

      if (errors.size() > 0) {
        KeyValueForm errorDLG = new KeyValueForm();
        errorDLG.pushScreen(this, errors);
      } else {

        // Save the user information
        SaveTask saveTask = new SaveTask(loginController);
        // The SaveTask is built with the LoginController given to the constructor. The screen pops
        // only when pushScreen has set a parent.
        saveTask.save(this, user);
        if (super.parentScreen != null) super.parentScreen.popScreen(this, null);
      }
      return;
    } else if (command == cancelCommand) {
      ApplicationController.getInstance().exit();
      return;
    } else if (pendingDialog != null && command == pendingDialog.command) {
      pendingDialog.command.screen.pushScreen(this, pendingDialog);
      clearPendingMessage();
    }
  }
}
