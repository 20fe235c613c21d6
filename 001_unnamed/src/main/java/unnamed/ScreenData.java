package unnamed;

import javax.microedition.lcdui.Displayable;

final public class ScreenData {
    public Object data;

    public Screen owner;
    public ScreenData(Screen caller, Displayable screen, Object data) {
        this.data = data;
        this.owner = caller;
    }
}
