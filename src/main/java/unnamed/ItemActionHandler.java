/*
 * Turns an item action into a platform request: a TextStringItem opens its text as a web address
 * in the browser, and a TextLabel is reduced to a phone number and dialed. When the NO_BROWSER
 * setting is on, links show an alert instead, and its OK command, handled in commandAction(), pops
 * the current screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public final class ItemActionHandler implements CommandListener{
    private static final Logger log = Logger.getLogger("SystemPlatformHelper"); 
    
    private Command okCommand;

    /**
     * Platform dependent item viewer & url/tel opener.
     */    
    public final boolean handleAction(final Item item) {
        // Returns the platformRequest result, which in MIDP is true when the MIDlet must exit
        // before the request can run; false also covers other item types and caught failures.
        return launchItem(item);
    }
    
    /**
     * Opens the item's link in the browser or dials its phone number
     */
    private boolean launchItem(final Item item) {
        boolean handled = false;
        
        if (item instanceof TextStringItem){
            // Returns false right after showing the alert; okCommand is kept so that commandAction
            // can recognise it.
            if (Config.getInstance().isEnabled(Config.NO_BROWSER)){
                final Alert alert = new Alert(Localizer.getInstance().getString("pridalor"), 
                    Localizer.getInstance().getString("not_supported"), null, AlertType.INFO);
                alert.setCommandListener(this);
                alert.setTimeout(Alert.FOREVER);
                okCommand = new Command(Localizer.getInstance().getString("ok"), Command.OK, 1);
                alert.addCommand(okCommand);
                DisplayController.getInstance().requestAlert(DisplayController.getInstance().owner, alert, DisplayController.getInstance().owner.getDisplayable(), true);
                return handled;
            }
            
            String url = ((TextStringItem)item).getText().trim();
            
            if (!url.startsWith("http://") && !url.startsWith("https://")){
                url = "http://" + url;
            }
            
            try{
                if (log.fineEnabled){
                    log.fine("Open URL: "+url);
                }
                
                ServiceRegistry.init();
                
                handled = ServiceRegistry.getHost().getMidlet().platformRequest(url);             
            }catch (ConnectionNotFoundException e){
                if (log.warningEnabled){
                    log.warningError("Got excpetion during platformrequest, url: "+url, e);
                }
            }
        }else if (item instanceof TextLabel){
        
            final String text = ((TextLabel)item).getText();
            
            // Keeps only ASCII digits plus a '+' that is the very first byte after trimming; for
            // example "+1 555-0100" becomes "+15550100", while "1+2" becomes "12".
            final String trimmed = text.trim();
            final ByteArrayInputStream raw = new ByteArrayInputStream(trimmed.getBytes());
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int data = 0;
            
            int i = 0;
            // The do-while also reads the final -1, which matches neither test and so is never
            // written.
            do{
                data = raw.read();
                
                if (data >= '0' && data <= '9' || i == 0 && data == '+'){
                    out.write(data);
                }
                
                i++;
            }while (data != -1);
            
            final String tel = new String(out.toByteArray());
            
            if (log.fineEnabled){
                log.fine("Number: "+tel);
            }
            
            try{
                ServiceRegistry.init();
                // An empty result still gives the request "tel:".
                handled = ServiceRegistry.getHost().getMidlet().platformRequest("tel:"+tel);
            }catch (ConnectionNotFoundException e){
                if (log.warningEnabled){
                    log.warningError("Got excpetion during platformrequest, tel: tel:"+tel, e);
                }
            }
        }
        
        return handled;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        // Only the alert's OK command is acted on.
        if (command == okCommand){
            DisplayController.getInstance().owner.popScreen(DisplayController.getInstance().owner, this);
        }
    }
}
