package unnamed;

import javax.microedition.lcdui.StringItem;

/**
 * A plain text item without label.
 */
public final class TextLabel extends StringItem {
    public TextLabel(String s) {
        // A null label, so only the text s is shown.
        super(null, s);
    }
}
