package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Screen handled by the display controller
 */
public interface ScreenController {
    /**
     * Push Screen onto stack
     */
    void pushScreen(ScreenController screen, Object data);
    
    /**
     * pop Screen from stack
     */
    void popScreen(ScreenController screen, Object data);

    /**
     * Set current Screen menu
     */
    void setMenu(Notice menu);
    
    /**
     * Set busy state
     */
    boolean setBusy(boolean busy);
    
    /**
     * Get underlying platform representation of UI
     */
    Displayable getDisplayable();
}
