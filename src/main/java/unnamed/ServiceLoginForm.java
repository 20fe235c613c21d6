/*
 * Login form for one account type: buildForm lays out the user and password fields and the
 * commands, pushScreen refills the fields from the stored account and shows the form, and
 * commandAction checks the input and either lists the errors or hands the user settings to the
 * LoginController. The fields and commands are created in buildForm, so it must run before
 * pushScreen or commandAction; the constructor does this.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class ServiceLoginForm extends BaseForm {
	
	private Command exitCommand;
	private Command nextCommand;
	
	private TextField userField;
	private TextField passwordField;
	private LoginController loginListener;
	/** String presenting the type of the account which login data is
		being edited */
	private String accountType;
	/** Text appended to the form title. */
	private String titleSuffix;
	
	/** Creates the logon form to logon to application */
	public ServiceLoginForm(LoginController loginListener,String accountType,
			final String titleSuffix) {
		super("");
		this.titleSuffix = titleSuffix;
		this.accountType = accountType;
		this.loginListener = loginListener;
		this.setCommandListener(this);
		this.buildForm();
	}
		
	/** Builds the form for usage in the application*/
	public final void buildForm(){
		AccountSettings user;
		this.setTitle(super.context.getString("WF.title")+" "+this.titleSuffix);
		try{
			// On a repeated call, the old commands are removed before new ones are added, so the
			// commands are not stacked twice; any NullPointerException here is swallowed.
			this.removeCommand(this.exitCommand);
			this.removeCommand(this.nextCommand);
		}catch(NullPointerException npe){
			// Nothing to do here...
		}
		// Add login buttons to the application
		this.nextCommand = new Command(super.context.getString("WF.next"),Command.OK,4);
		this.addCommand(nextCommand);
		this.exitCommand = super.context.getCommand(Command.EXIT);
		this.addCommand(this.exitCommand);
		// Clears every item, so calling buildForm again rebuilds the form instead of adding a
		// second set of fields.
		this.deleteAll();
		user = Application.getInstance().user;
		Account account = user.getAccount(this.accountType);
		if (account == null) {
			account = new Account();
			account.enabled = true;
		}
		this.userField = new TextField(
			super.context.getString("WF."+this.accountType+"."+"user_name"),
			account.address, 255, TextField.EMAILADDR);
		this.append(this.userField);
		this.passwordField = new TextField(
			super.context.getString("WF."+this.accountType+"."+"password"),
			account.password, 255, TextField.ANY | TextField.PASSWORD);
		this.append(this.passwordField);
		this.append(Localizer.plainItem(
			super.context.getString("WF."+this.accountType+"."+"info"),false));
	}
	
	public final void pushScreen(ScreenController parent, Object param) {
		super.parentScreen = parent;
		AccountSettings user = Application.getInstance().user;
		Account account = user.getAccount(this.accountType);
		// For the "gip" type the fields are filled from the "msn" account, while commandAction
		// reads and writes the account stored under the form's own type.
		if ("gip".equals(this.accountType))
			account = user.getAccount("msn");
		if (account == null){
			account = new Account();
			account.enabled = true;
		}
		if (account.address != null && account.address.length() != 0){
			this.userField.setString(account.address);
		} else {
			// With no stored address the field is prefilled with the domain part, so the user only
			// types the name before it.
			this.userField.setString("@hotmail.com");
		}
		
		this.passwordField.setString(account.password);
		DisplayController.getInstance().requestDisplay(this, this, true);		
	}
	
	public final void setMenu(Notice menu){
		// No menu for this form
	}
	
	/** Takes care of the dialog logic produced by clicking a 
		buttoned defined on the Form */
	public final void commandAction(Command command, Displayable screen){
		DisplayController.getInstance().resetTimer();
		// Errors are keyed by field label, so each field reports at most one message; a non-empty
		// table makes the form show KeyValueForm instead of calling checkAccount.
		Hashtable errorObjects = new Hashtable();
		if (command == this.nextCommand){
			AccountSettings user = Application.getInstance().user;
			Account account = user.getAccount(this.accountType);
			if (account == null) {
				account = new Account();
				account.title = this.accountType;
				// The new account is added to the user settings before validation, so it stays
				// registered even when the input is rejected.
				user.addAccount(account);
			}
			String input = this.userField.getString();
			String id = input.trim();
			if (!NameFormatter.isValidEmail(id)){
				errorObjects.put(this.userField.getLabel(),
								super.context.getString("WF.user_name_err"));
			} else if(id != null && id.length() > 0 && !id.equals(account.address)){
				// The address is stored lower-cased and only replaced when it differs from the
				// stored one.
				account.address = id.toLowerCase().trim();
			}
			input = this.passwordField.getString();
			// The password is trimmed before the empty check, so a value of only spaces counts as
			// missing.
			id = input.trim();
			if (id == null || id.length() == 0){
				errorObjects.put(this.passwordField.getLabel(),
								super.context.getString("WF.passw_err"));
			} else if(id != null && id.length() > 0 && !id.equals(account.password)){
				account.password = id;	
			}
			if (errorObjects.size() > 0){
				new KeyValueForm().pushScreen(this, errorObjects);
			} else {
				this.loginListener.checkAccount(user,this.accountType);
			}
		} else if (command == this.exitCommand) {
			ApplicationController.getInstance().exit();
		} 
	}
}
