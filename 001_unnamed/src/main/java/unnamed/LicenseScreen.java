package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Accepts a license code and lets it be validated.
 */
public final class LicenseScreen extends BaseForm 
    implements KeyListener, LicenseCallback {

  private TextField licenseCodeField;
  private Command backCommand3;
  private Command saveCommand;
  private Command applyCommand;
  private Command closeCommand;
  private Dialog pendingDialog;
  private ProgressDialog progressDialog;
  private LicenseResponse licenseResponse;
  private Command extraCommand;
  
  public LicenseScreen() {
    super("");
    setCommandListener(this);
    super.context.register(this);
    ScreenManager.getInstance().addListener(this);
    buildForm();
  }

  public void buildForm() {
    setTitle(localizedTitle());
    try {
      removeCommand(saveCommand);
      removeCommand(backCommand3);
      removeCommand(extraCommand);
    } catch (NullPointerException e) {
      // Ignore this.
    }
    saveCommand = super.context.getCommand(4503);
    
    addCommand(saveCommand);   
    backCommand3 = super.context.getCommand(7);
    addCommand(backCommand3);
    SmsSendFlow smsFlow = MidletHost.getInstance().smsFlow;
    if (smsFlow != null) {
      extraCommand = smsFlow.getCommand();
      addCommand(extraCommand);
    }
    deleteAll();
    MsnUser user = Application.getInstance().user;
    licenseCodeField = new TextField(super.context.getString("Lic.code"), user.proxyConfig.title, 255, TextField.EMAILADDR);
    append(licenseCodeField);
    append(Localizer.createLabel(super.context.getString("Lic.info"), false));
  }

  public void commandAction(Command command, Displayable displayable) {
    ScreenManager.getInstance().resetTimer();
    Hashtable errors = new Hashtable();
    MsnUser user = Application.getInstance().user;
    MsnUser temporary = new MsnUser();
    temporary.proxyConfig.title = user.proxyConfig.title;
    boolean changed = false;
    
    String code = licenseCodeField.getString();
    String trimmedCode = code.trim();
    if (trimmedCode == null || (trimmedCode != null && trimmedCode.length() == 0)) {
      errors.put(licenseCodeField.getLabel(), super.context.getString("Lic.missing"));
    } else if (trimmedCode != null && trimmedCode.length() > 0 && !trimmedCode.equals(user.proxyConfig.title)) {
      temporary.proxyConfig.title = trimmedCode;
      changed = true;
    }
    

    
    if (command == saveCommand || command == applyCommand) {
      if (errors.size() > 0) {
        ErrorDialog errorDLG = new ErrorDialog();
        errorDLG.pushScreen(this, errors);
        return;
      } else {
        if (changed) {
          user.proxyConfig.title = temporary.proxyConfig.title;
        }
      }
      if (command == saveCommand) {
        
        if (progressDialog == null) {
          progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(super.context.getString("Lic.chk_license"));
        progressDialog.setButtonLabel(super.context.getString("go_back"));
        progressDialog.start();
        progressDialog.show(this, null);
        LoginListener.getInstance().sendValidateLicenseKey(this, user, true);

        
      } else {

        if (super.parentScreen != null) super.parentScreen.popScreen(this, null);
        else ScreenManager.getInstance().storeItem(this, null);    
      }
    } else {
      if (command == extraCommand) {
        SmsSendFlow smsFlow = MidletHost.getInstance().smsFlow;
        if (smsFlow != null) smsFlow.commandAction(command, displayable);
      } else if (command == backCommand3) {
        ConnectivityWatcher.getInstance().cancel();
      } else if (command == closeCommand) {

        ConnectivityWatcher.getInstance().cancel();
      } else if (pendingDialog != null && command == pendingDialog.action) {
        pendingDialog.action.target.pushScreen(this, pendingDialog);
        clearPendingMessage();
      }
    }
  }
  

  public void pushScreen(Screen newTop, Object data) {
    super.parentScreen = newTop;
    licenseResponse = null;
    MsnUser user = Application.getInstance().user;
    String key = "";
    if (user.proxyConfig.enabled) {
      key = user.proxyConfig.title;
    }
    licenseCodeField.setString(key); 
    ScreenManager.getInstance().requestDisplay(this, this, true);
  }

  public void popScreen(Screen screen, Object data) {
    ScreenManager.getInstance().requestDisplay(this, this, true);    
  }
  
  public boolean setBusy(boolean busy) {
    return busy;
  }
  
  private String localizedTitle() {
    return super.context.getString("Lic.title");
  }

  public void onReset() {
        
  }
  
  public void onSwitch(int keyCode, Screen focusedForm) {
    log.fine("Key: " + keyCode);
    if (focusedForm == progressDialog) {
      if (keyCode == Canvas.KEY_STAR || keyCode == -3) {
        licenseResponse = null;
        progressDialog.cancel();
        progressDialog.reset();
        return;
      } else if ((keyCode == Canvas.KEY_POUND || keyCode == -4) && progressDialog.keys.indexOf(Canvas.KEY_POUND) != -1) {
        if (licenseResponse != null) {

          if (licenseResponse.number == 1) {
        	MsnUser user = Application.getInstance().user;
            user.setLoggedIn(true);
            Application.getInstance().updateUser(this, user);
            LoginListener.getInstance().refresh(); 
            return;
          } else {
            licenseResponse = null;
            progressDialog.cancel();
            progressDialog.reset();
            return;
          }
        }
      }
    }
  }

  public void onEvent(LicenseResponse response) {
    licenseResponse = response;
    progressDialog.reset();
    progressDialog.setProgress(100);
    MsnUser user = Application.getInstance().user;
    switch (response.number) {
      case 1: {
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
      default:
        break;
    }
    Application.getInstance().updateUser(this, user);
  }
  
}
