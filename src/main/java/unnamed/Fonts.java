/*
 * Builds four small fonts once, when the class is first loaded, all in the face of the device's
 * default font; normal and small are built with the same plain style.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the forms.
 */
public final class Fonts {
    public static Font normal;
    public static Font bold;
    public static Font small;
    public static Font text;

    static {
        int face = Font.getDefaultFont().getFace();
        normal = Font.getFont(face, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bold = Font.getFont(face, Font.STYLE_BOLD, Font.SIZE_SMALL);
        small = Font.getFont(face, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The text font differs from the others only in being underlined.
        text = Font.getFont(face, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    }
}
