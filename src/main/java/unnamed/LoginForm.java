package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full screen progress screen: a message, an optional status line,
 * a progress bar and the labels of the '*' and '#' keys. Key presses
 * go to the owner.
 */
public final class LoginForm extends Canvas implements ScreenController {
    /** Second text line, e.g. the trial days left. */
    public String statusText;
    /** Keys that act now: "*" while waiting, "*#" when a result is shown. */
    public String softKeys = "*#";

    /**
     * The same font is used to measure in wrap() and to draw in paint(), so the wrapped widths
     * match the drawn text.
     */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final KeyListener owner;
    private ScreenController ret;
    private String message = "";
    private String backText;
    private int progress;

    public LoginForm(final KeyListener owner) {
        this.owner = owner;
        // Full screen mode lets paint() use the bottom rows, which is where the key labels go.
        setFullScreenMode(true);
    }

    public final void pushScreen(final ScreenController ret, final Object data) {
        // Kept for reset(). The data argument is ignored.
        this.ret = ret;
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void popScreen(final ScreenController screen, final Object data) {
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void setMenu(final Notice menu) {
    }

    /**
     * Any screen may take the display over.
     */
    public final boolean setBusy(final boolean busy) {
        return true;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public final void setMessage(final String text) {
        message = text;
        repaint();
    }

    public final void setProgress(final int percent) {
        progress = percent;
        repaint();
    }

    /**
     * Label of the '*' key.
     */
    public final void setBackText(final String text) {
        backText = text;
        repaint();
    }

    /**
     * Waiting for a result: only '*' acts.
     */
    public final void show() {
        progress = 0;
        softKeys = "*";
        repaint();
    }

    /**
     * The result is ready: '*' and '#' act.
     */
    public final void clear() {
        softKeys = "*#";
        repaint();
    }

    /**
     * Goes back to the screen this one was shown from.
     */
    public final void reset() {
        // If the screen was never pushed, there is no screen to go back to, so the display
        // controller is asked to store a null item instead.
        if (ret != null) {
            ret.popScreen(this, null);
        } else {
            DisplayController.getInstance().storeItem(null, null);
        }
    }

    protected final void keyPressed(final int keyCode) {
        // Every key goes to the owner, including keys missing from softKeys. The owner decides
        // what acts.
        owner.onSwitch(keyCode, this);
    }

    protected final void paint(final Graphics g) {
        final int w = getWidth();
        final int h = getHeight();
        final int line = font.getHeight() + 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(0x000000);

        final Vector lines = wrap(message, w - 8);
        if (statusText != null) {
            lines.addElement(statusText);
        }
        int y = h / 2 - (lines.size() + 1) * line;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += line;
        }

        // progress bar
        final int barW = w * 3 / 4;
        final int barX = (w - barW) / 2;
        y += line / 2;
        g.drawRect(barX, y, barW, line);
        g.setColor(0x3366CC);
        // The fill is clamped to 0..100 percent and starts one pixel inside the outline. With barW
        // 120 and progress 50, the width is 119*50/100 = 59.
        g.fillRect(barX + 1, y + 1, (barW - 1) * Math.min(Math.max(progress, 0), 100) / 100, line - 1);

        // key labels
        g.setColor(0x808080);
        // With no label set, '*' shows the localized "exit".
        final String back = backText != null ? backText : Localizer.getInstance().getString("exit");
        final String ok = Localizer.getInstance().getString("ok");
        // A label is drawn only when its key is in softKeys and the string exists.
        if (softKeys.indexOf('*') != -1 && back != null) {
            g.drawString(back, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softKeys.indexOf('#') != -1 && ok != null) {
            g.drawString(ok, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Splits the text into lines of at most the given width, at spaces.
     */
    private static Vector wrap(final String text, final int width) {
        // Null text gives no lines. The status line is appended after these by paint().
        final Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        String rest = text;
        // Each pass cuts at the last space that still fits, and that space is dropped.
        while (font.stringWidth(rest) > width) {
            int cut = rest.lastIndexOf(' ');
            while (cut > 0 && font.stringWidth(rest.substring(0, cut)) > width) {
                cut = rest.lastIndexOf(' ', cut - 1);
            }
            // A cut of 0 or less means no usable space. The rest is then kept as one line even
            // when it is wider than the width.
            if (cut <= 0) {
                break;
            }
            lines.addElement(rest.substring(0, cut));
            rest = rest.substring(cut + 1);
        }
        lines.addElement(rest);
        return lines;
    }
}
