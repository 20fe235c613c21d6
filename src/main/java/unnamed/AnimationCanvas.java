/*
 * Plays a frame animation full screen as a singleton Canvas. pushScreen records the calling screen
 * and the ScreenEntry, builds the labels and turns on full screen. That loads the frames in
 * execute and puts a token into frameTimer, which wakes the worker thread started by the
 * constructor. The worker calls repaint up to repaintLimit times, sleeping for each frame's index
 * value in between. paint draws and advances the current frame and plays one sound per load. The
 * star key pops back to the recorded screen, and the pound key opens the entry's own screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AnimationCanvas extends Canvas implements Refreshable, ScreenController, Runnable, Deferred {
    private ScreenController previous;

    private Emoticon[] frames;

    private int frameIndex;

    private ScreenEntry current;

    private static AnimationCanvas instance;

    private boolean fullScreen;

    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    private String backLabel, gotoLabel;

    /**
     * Caps the repaints in one animation run; with 50 repaints and a frame index value of 100, a
     * run lasts about five seconds.
     */
    private int repaintLimit = 50;

    private final MessageQueue frameTimer = new MessageQueue();

    /**
     * Used only as the token handed to frameTimer to wake the worker.
     */
    private final Object lock = new Object();

    private boolean running;

    private int textY;

    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Set once a sound has played for the loaded animation; execute clears it, so each new
     * animation plays one sound.
     */
    private boolean drawn;

    private Thread worker;

    public synchronized static AnimationCanvas getInstance() {
        if (instance == null) {
            instance = new AnimationCanvas();
        }
        return instance;
    }

    private AnimationCanvas() {
        DisplayController.getInstance().addListener(this);
        // Keeps the back label five pixels above the bottom edge; the goto label is drawn one font
        // height higher.
        textY = getHeight() - 5;
        backLabel = Localizer.getInstance().get("GAC.back");

        worker = new Thread(this);
        worker.start();
    }

    public final void paint(Graphics g) {
        // Captured before the index is advanced below, so the fallback sound uses the frame that
        // was actually drawn.
        final int shown = frameIndex;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (frames != null && frames[frameIndex] != null) {
            if (frames[frameIndex].image != null) {
                g.drawImage(frames[frameIndex].image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // The index advances only when an image was drawn; with three frames it runs 0, 1,
                // 2, 0.
                frameIndex = (frameIndex + 1) % frames.length;
            }
        }

        g.setColor(0x808080);
        g.setFont(font);
        if (gotoLabel != null) {
            g.drawString(gotoLabel, getWidth() / 2, textY - font.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
        }
        g.drawString(backLabel, getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);

        // The effect's name is preferred as the sound; otherwise the drawn frame's text is used.
        // Later paints keep trying until one of them is found.
        if (!drawn) {//Sound pop
            if (current.effect.name != null) {
                AlertManager.getInstance().playSoundByName(current.effect.name);
                drawn = true;
            } else {
                if (frames[shown].text != null) {
                    AlertManager.getInstance().playSoundByName(frames[shown].text);
                    drawn = true;
                }
            }
        }
    }

    private void enableFullScreen() {
        // Frames are reloaded only when the flag changes from false to true.
        if (!fullScreen) {
            fullScreen = true;
            setFullScreenMode(true);
            execute(null);
        }
    }

    private void disableFullScreen() {
        fullScreen = false;
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                // Takes the token put by execute before starting a run of repaints.
                frameTimer.get();
                // The loop also ends early once keyReleased clears fullScreen.
                for (int i = 0; fullScreen && i < repaintLimit; i++) {
                    repaint();
                    try {
                        Thread.sleep(frames[frameIndex].index);
                    } catch (InterruptedException ex) {
                    }
                }
                // Cleared so the next pushScreen passes the check in enableFullScreen and reloads
                // frames.
                fullScreen = false;
            } catch (ThreadInterruptedError e) {
                log.fineError("AnimcationCanvas: interrupted: ", e);
            }catch (Throwable th) {
                if (log.warningEnabled) {
                    log.warningError("AnimcationCanvas: run(): ", th);
                }
            }
        }
    }

    public final void refresh() {}

    public final void pushScreen(ScreenController caller, Object data) {
        if (data != null && data instanceof ScreenEntry) {
            previous = caller;
            current = (ScreenEntry) data;
            // An empty goto label draws nothing; a ChatForm entry that keeps its history gets the
            // goto text followed by the buddy's display name.
            if (current.clearHistory || !(current.screen instanceof ChatForm)) {
                gotoLabel = "";
            } else {
                gotoLabel = Localizer.getInstance().get("GAC.goto") + " "
                        + ((ChatForm) current.screen).buddy.displayName;
            }

            enableFullScreen();
            DisplayController.getInstance().requestDisplay(this, this, true);
        }
    }

    public final void popScreen(ScreenController caller, Object data) {
        // Returns to the caller recorded by the last pushScreen.
        DisplayController.getInstance().requestDisplay(previous, previous.getDisplayable(), true);
    }

    public final void setMenu(Notice menu) {}

    public final Displayable getDisplayable() {
        return this;
    }

    public final boolean setBusy(boolean isBusy) {
        return isBusy;
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // Both keys clear fullScreen first, so the worker stops repainting.
        if (keyCode == KEY_STAR) {
            disableFullScreen();
            previous.popScreen(null, null);
        } else if (keyCode == KEY_POUND) {
            disableFullScreen();
            current.screen.pushScreen(previous, new Boolean(true));
        }
    }

    /**
     * Loads the frames of the current animation and wakes the animation thread.
     */
    public final void execute(Object ignored) {
        frameIndex = 0;
        drawn = false;
        // Effect entries are keyed from 1: with three entries, keys 1, 2 and 3 are read into slots
        // 0 to 2.
        frames = new Emoticon[current.effect.entries.size()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = current.effect.getEntry(new Integer(i + 1));
            // Each image path is the configured animation_path followed by the frame's shortcut.
            frames[i].image = SmileyCache.getInstance().loadImage(
                    Config.getInstance().getValue("animation_path") + frames[i].shortcut);
            if (log.fineEnabled) {
                log.fine("excevute: animation: " + i);
            }
        }
        frameTimer.put(lock);
        repaint();
    }
}
