/*
 * Lets the user enter a license code, kept in the proxy address of the shared user, and have it
 * checked. Saving requires a non-blank code, copies it into the user, shows a LoginForm progress
 * dialog and asks LoginController to validate it. onEvent records the answer, sets the dialog
 * message and the proxy enabled flag, and saves the user through Application.updateUser. Key
 * presses on the dialog then reach onSwitch, which either completes the login or resets the dialog
 * for another try. Exit ends the application, and the extra command, present when an SMS flow is
 * registered, is handed to that flow.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Accepts a license code and lets it be validated.
 */
public final class LicenseScreen extends BaseForm 
    implements KeyListener, EventListener, ListItemSource {

  private TextField licenseCodeField;
  private Command exitCommand;
  private Command saveCommand;
  private Command applyCommand;
  private Command closeCommand;
  private Notice pendingDialog;
  private LoginForm progressDialog;
  private TextEntry licenseResponse;
  private Command extraCommand;
  
  public LicenseScreen() {
    super("");
    setCommandListener(this);
    super.context.addListener(this);
    DisplayController.getInstance().addListener(this);
    buildForm();
  }

  public void buildForm() {
    setTitle(localizedTitle());
    // Old commands are removed before new ones are added, so a rebuild leaves one of each. A
    // NullPointerException on the first build is ignored.
    try {
      removeCommand(saveCommand);
      removeCommand(exitCommand);
      removeCommand(extraCommand);
    } catch (NullPointerException e) {
      // Ignore this.
    }
    saveCommand = super.context.getCommand(4503);
    
    addCommand(saveCommand);   
    exitCommand = super.context.getCommand(Command.EXIT);
    addCommand(exitCommand);
    SmsSendFlow smsFlow = ServiceRegistry.getInstance().smsFlow;
    if (smsFlow != null) {
      extraCommand = smsFlow.getCommand();
      addCommand(extraCommand);
    }
    deleteAll();
    AccountSettings user = Application.getInstance().user;
    // Prefilled with the stored code and limited to 255 characters under the email address input
    // constraint.
    licenseCodeField = new TextField(super.context.getString("Lic.code"), user.proxyConfig.address, 255, TextField.EMAILADDR);
    append(licenseCodeField);
    append(Localizer.labelItem(super.context.getString("Lic.info"), false));
  }

  public void commandAction(Command command, Displayable displayable) {
    DisplayController.getInstance().resetTimer();
    // The code is checked on every command, but errors and the change only take effect for save
    // and apply.
    Hashtable errors = new Hashtable();
    AccountSettings user = Application.getInstance().user;
    // A scratch copy holds the candidate code, so the shared user is changed only after validation
    // has passed.
    AccountSettings temporary = new AccountSettings();
    temporary.proxyConfig.address = user.proxyConfig.address;
    boolean changed = false;
    
    String code = licenseCodeField.getString();
    String trimmedCode = code.trim();
    // Blank or whitespace-only input records a missing-code error keyed by the field label.
    // Otherwise a trimmed code that differs from the stored one, such as "  ab12 " against "xy",
    // marks a change.
    if (trimmedCode == null || (trimmedCode != null && trimmedCode.length() == 0)) {
      errors.put(licenseCodeField.getLabel(), super.context.getString("Lic.missing"));
    } else if (trimmedCode != null && trimmedCode.length() > 0 && !trimmedCode.equals(user.proxyConfig.address)) {
      temporary.proxyConfig.address = trimmedCode;
      changed = true;
    }
    

    
    if (command == saveCommand || command == applyCommand) {
      if (errors.size() > 0) {
        KeyValueForm errorDLG = new KeyValueForm();
        errorDLG.pushScreen(this, errors);
        return;
      } else {
        if (changed) {
          user.proxyConfig.address = temporary.proxyConfig.address;
        }
      }
      if (command == saveCommand) {
        
        // The dialog is created once and reused on later saves.
        if (progressDialog == null) {
          progressDialog = new LoginForm(this);
        }
        progressDialog.setMessage(super.context.getString("Lic.chk_license"));
        progressDialog.setBackText(super.context.getString("go_back"));
        progressDialog.show();
        progressDialog.pushScreen(this, null);
        LoginController.getInstance().sendValidateLicenseKey(this, user, true);

        
      } else {

        if (super.parentScreen != null) super.parentScreen.popScreen(this, null);
        else DisplayController.getInstance().storeItem(this, null);    
      }
    } else {
      if (command == extraCommand) {
        SmsSendFlow smsFlow = ServiceRegistry.getInstance().smsFlow;
        if (smsFlow != null) smsFlow.commandAction(command, displayable);
      } else if (command == exitCommand) {
        ApplicationController.getInstance().exit();
      } else if (command == closeCommand) {

        ApplicationController.getInstance().exit();
      } else if (pendingDialog != null && command == pendingDialog.command) {
        pendingDialog.command.screen.pushScreen(this, pendingDialog);
        clearPendingMessage();
      }
    }
  }
  

  public void pushScreen(ScreenController newTop, Object data) {
    super.parentScreen = newTop;
    // Clears any earlier answer so that a stale result cannot trigger login from the dialog.
    licenseResponse = null;
    AccountSettings user = Application.getInstance().user;
    String key = "";
    // The code is shown only while the proxy is enabled, and otherwise the field starts empty.
    if (user.proxyConfig.enabled) {
      key = user.proxyConfig.address;
    }
    licenseCodeField.setString(key); 
    DisplayController.getInstance().requestDisplay(this, this, true);
  }

  public void popScreen(ScreenController screen, Object data) {
    DisplayController.getInstance().requestDisplay(this, this, true);    
  }
  
  public boolean setBusy(boolean busy) {
    return busy;
  }
  
  private String localizedTitle() {
    return super.context.getString("Lic.title");
  }

  public String getName() {
    return localizedTitle();
  }

  public Image getImage() {
    return null;
  }

  public int getOrder() {
    return 9;
  }

  public void onReset() {
        
  }
  
  public void onSwitch(int keyCode, ScreenController focusedForm) {
    log.fine("Key: " + keyCode);
    // Star or -3 discards the answer and resets the dialog. Pound or -4 acts only when the
    // dialog's soft keys include pound and an answer has arrived.
    if (focusedForm == progressDialog) {
      if (keyCode == Canvas.KEY_STAR || keyCode == -3) {
        licenseResponse = null;
        progressDialog.reset();
        progressDialog.clear();
        return;
      } else if ((keyCode == Canvas.KEY_POUND || keyCode == -4) && progressDialog.softKeys.indexOf(Canvas.KEY_POUND) != -1) {
        if (licenseResponse != null) {

          // Number 1 is the case onEvent reports as success. The user is marked logged in, saved
          // and announced, and then LoginController refreshes. Any other answer resets the dialog.
          if (licenseResponse.number == 1) {
        	AccountSettings user = Application.getInstance().user;
            user.setLoggedIn(true);
            Application.getInstance().updateUser(this, user);
            LoginController.getInstance().refresh(); 
            return;
          } else {
            licenseResponse = null;
            progressDialog.reset();
            progressDialog.clear();
            return;
          }
        }
      }
    }
  }

  public void onEvent(TextEntry response) {
    // Stored for onSwitch, which decides what the next key press does.
    licenseResponse = response;
    progressDialog.clear();
    progressDialog.setProgress(100);
    AccountSettings user = Application.getInstance().user;
    switch (response.number) {
      case 1: {
        // Success enables the proxy only when the code is also 5602, and otherwise the flag keeps
        // its earlier value.
        if (response.code == 5602) {
          user.proxyConfig.enabled = true;
        } 
        
        progressDialog.setMessage(super.context.getString("Lic.success"));
        break;
      }
      case 14: 
      case 16: {
        progressDialog.setMessage(super.context.getString("Lic.incorrect"));
        user.proxyConfig.enabled = false;
        break;
      }
      case 15: {
        progressDialog.setMessage(super.context.getString("Lic.used"));
        user.proxyConfig.enabled = false;
        break;
      }
      // Unlisted numbers leave the dialog message unchanged, but the user is still saved below.
      default:
        break;
    }
    // Runs for every answer, saving the enabled flag and notifying listeners.
    Application.getInstance().updateUser(this, user);
  }
  
}
