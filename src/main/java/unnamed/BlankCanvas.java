package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An empty canvas that paints nothing.
 */
public final class BlankCanvas extends Canvas {
    /**
     * Constructs a <code>BlankCanvas</code> instance.
     *
     * @param controller The owning controller; not used.
     */
    public BlankCanvas(final ApplicationController controller) {
    }

    /**
     * Paints nothing.
     *
     * @param g The graphics instance.
     */
    public final void paint(final Graphics g) {
    }
}
