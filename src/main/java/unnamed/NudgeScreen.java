/*
 * Shows a full-screen animation for an incoming nudge, alternating between two images. It can
 * return to the previous screen or open the waiting chat. A background thread started by the
 * constructor takes a token that startNudging puts on queue, then repaints every 220 ms for up to
 * 50 ticks while active. A Scheduler separately repeats a sound and nudge alert every 7000 ms,
 * five times in all. Any key release stops those alerts. Star or -3 goes back, and pound or -4
 * opens the chat.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NudgeScreen extends Canvas
        implements Refreshable, ScreenController, Runnable, SchedulerHandler {
    private static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static NudgeScreen instance;
    private int bottomY;
    /**
     * Two frames, loaded in the constructor. paint moves to the next frame on every repaint.
     */
    private Image[] nudgeImages = new Image[2];
    private int frameIndex;
    private boolean active;
    /**
     * Screen to go back to. pushScreen sets it, and keys and popScreen use it.
     */
    private ScreenController returnTo;
    /**
     * Chat form opened by pound or -4. It is set only by pushScreen.
     */
    private ChatForm pendingGoto;
    private String backLabel;
    private String gotoLabel;
    /**
     * Hands tokens from startNudging to the run loop, one per animation burst.
     */
    private final MessageQueue queue = new MessageQueue();
    private final Object lock = new Object();
    private boolean running;
    /**
     * Counts repaints in the current burst. The burst ends at 50, about 11 seconds at 220 ms each.
     */
    private int idleTicks;
    private final Scheduler timer = new Scheduler(this);
    /**
     * Alerts played in the current round. The round ends when this reaches 5.
     */
    private int nudgeCount;

    private NudgeScreen() {
        DisplayController.getInstance().addListener(this);
        nudgeImages[0] = SmileyCache.getInstance().loadImage(Config.getInstance().getValue(
                "image_path") + "nudge" + 1 + ".png");
        nudgeImages[1] = SmileyCache.getInstance().loadImage(Config.getInstance().getValue(
                "image_path") + "nudge" + 2 + ".png");
        // Called before the thread starts, so the first token is already on the queue when run
        // first reads it.
        startNudging();
        setFullScreenMode(true);
        // Worked out once, after full-screen mode is on, so the labels sit 5 pixels above the
        // bottom of the full screen.
        bottomY = getHeight() - 5;
        backLabel = Localizer.getInstance().getString("NC.back");
        new Thread(this).start();
    }

    public static synchronized NudgeScreen getInstance() {
        if (instance == null) {
            instance = new NudgeScreen();
        }

        return instance;
    }

    public final void paint(Graphics g) {
        // 16777215 is 0xFFFFFF (white) for the background. The text further down uses 8421504,
        // 0x808080 (gray).
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(nudgeImages[frameIndex], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        // Frame advance happens while painting, so each repaint from the run loop alternates
        // between the two images.
        frameIndex++;

        if (frameIndex == nudgeImages.length) {
            frameIndex = 0;
        }

        g.setColor(8421504);
        g.setFont(smallFont);

        if (gotoLabel != null) {
            g.drawString(gotoLabel, getWidth() / 2, bottomY - smallFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
        }

        g.drawString(backLabel, getWidth() / 2, bottomY, Graphics.HCENTER | Graphics.BASELINE);
        g.setFont(largeFont);
        g.drawString(Localizer.getInstance().getString("NC.attention"), getWidth() / 2, largeFont.getHeight() + 5, Graphics.HCENTER | Graphics.BASELINE);
    }

    private void startNudging() {
        // Only wakes the run loop when no burst is active. This stops tokens from piling up during
        // a running animation.
        if (!active) {
            active = true;
            queue.put(lock);
            repaint();
            idleTicks = 0;
        }
    }

    private void stopNudging() {
        active = false;
    }

    public final void run() {
        running = true;

        while (running) {
            // The next token starts one burst of repaints. After the burst, active is cleared so
            // that a later startNudging can queue another token.
            queue.get();
            idleTicks = 0;

            while (active && idleTicks < 50) {
                repaint();
                idleTicks++;

                try {
                    Thread.sleep(220L);
                } catch (InterruptedException ignored) {
                }
            }

            active = false;
        }
    }

    public final boolean setBusy(boolean active) {
        return active;
    }

    public final void pushScreen(ScreenController backTo, Object data) {
        // Anything other than ChatForm data is ignored. When the caller is this screen, the main
        // controller becomes the return target, so the screen doesn't return to itself.
        if (data != null && data instanceof ChatForm) {
            if (backTo instanceof NudgeScreen) {
                returnTo = DisplayController.getInstance().getMainController();
            } else {
                returnTo = backTo;
            }

            DisplayController.getInstance().requestDisplay(returnTo, this, true);
            pendingGoto = (ChatForm) data;
            gotoLabel = Localizer.getInstance().getString("NC.goto") + " " + pendingGoto.buddy.displayName;
            startNudging();
            scheduleNudge();
        }
    }

    public final void popScreen(ScreenController screenTo, Object data) {
        DisplayController.getInstance().requestDisplay(returnTo, returnTo
                .getDisplayable(), true);
    }

    public final void setMenu(Notice message) {
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public final void refresh() {
    }

    /**
     * Any key release cancels the repeating alerts before the key is checked.
     */
    public final void keyReleased(int key) {
        super.keyReleased(key);
        resetNudgeTimer();

        if (key != KEY_STAR && key != -3) {
            if (key == KEY_POUND || key == -4) {
                stopNudging();
                pendingGoto.pushScreen(returnTo, new Boolean(true));
            }
        } else {
            stopNudging();
            returnTo.popScreen(null, null);
        }
    }

    private void resetNudgeTimer() {
        timer.cancel();
        nudgeCount = 0;
    }

    private void scheduleNudge() {
        // The first alert comes from pushScreen and then four from timer calls, at 0, 7, 14, 21
        // and 28 s. The sixth call, at 35 s, only resets the count.
        if (nudgeCount < 5) {
            nudgeCount++;
            timer.schedule(7000L);
            AlertManager.getInstance().playSoundType("nudge");
            AlertManager.getInstance().nudge();
        } else {
            resetNudgeTimer();
        }
    }

    /**
     * Each Scheduler firing plays the next alert or ends the round.
     */
    public final void handle(Scheduler source) {
        scheduleNudge();
    }
}
