/*
 * Pairs a data object with the ScreenController that supplied it.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

final public class ScreenData {
    public Object data;

    public ScreenController owner;
    public ScreenData(ScreenController caller, Displayable screen, Object data) {
        this.data = data;
        this.owner = caller;
    }
}
