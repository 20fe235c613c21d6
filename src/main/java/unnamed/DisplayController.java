/*
 * Keeps one shared record of which screen owns the MIDP Display and which system notice is
 * showing. Screens register as listeners and receive every accepted notice, and every clearing,
 * through setMenu. Accepting a notice arms the Scheduler, and its expiry calls handle, which
 * clears the notice. requestDisplay and requestAlert decide whether a caller may take the screen
 * from the lock flag, the current owner's setBusy answer, whether the display is active and the
 * force flag. The public display field is never assigned here, so callers must set it before any
 * method that touches the screen runs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Singleton service for controlling the display and screens.
 */
public final class DisplayController implements SchedulerHandler
{
    /**
     * Must be assigned from outside before requestDisplay, requestAlert, hideDisplay,
     * isDisplayInactive or reset is called, or they throw NullPointerException.
     */
    public Display display;
    private BuddyListScreen mainScreen;
    /**
     * The screen most recently granted the display; reset dereferences it, so it must be non-null
     * by then.
     */
    public ScreenController owner;
    
    /** Indicates whether the display has been hidden via the <code>mini</code>
     * command. True if hidden.
     */
    private boolean blanked;
    
    // System notices
    private Notice globalTicker;
    /**
     * Vector.addElement does not check for duplicates, so a controller added twice gets each
     * notice twice.
     */
    private final Vector listeners = new Vector();
    private Scheduler timer;
    
    /**
     * While true, storeItem does nothing and both request methods return false without touching
     * the screen.
     */
    public boolean locked;
    
    /**
     * Starts at zero, so getElapsed before the first resetTimer returns the whole current epoch
     * time in milliseconds.
     */
    private long resetTime;
    
    /*
     * Static fields.
     */
    private static DisplayController instance;
    
    /**
     * Used for logging.
     */
    private final Logger log = Logger.getLogger(getClass().getName());
    
    private DisplayController()
    {
        // The scheduler is handed this instance, so its expiry arrives in handle and removes the
        // notice.
        timer = new Scheduler(this);
        // The shared static fonts are set here, so they exist once getInstance has run once.
        Fonts.normal = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Fonts.bold = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    public static synchronized DisplayController getInstance()
    {
        if (instance == null)
        {
            instance = new DisplayController();
        }
        return instance;
    }
    
    public final void addListener(ScreenController screen)
    {
        listeners.addElement(screen);
    }
    
    public final void removeListener(ScreenController screen)
    {
        listeners.removeElement(screen);
    }

    /**
     * Shows a system notice for the given duration.
     */
    public final void showTicker(ScreenController screen, String text, long duration)
    {
        // Type 111 is what EchoListScreen.setMenu shows as a ticker; removeTicker sends type 112,
        // which clears it.
        setGlobalTicker(new Notice((byte) 111, screen, text), duration);
    }

    /**
     * Shows a notice with the default duration.
     */
    public final void setTicker(Notice notice)
    {
        // 40000 ms keeps the notice up for 40 seconds unless something of higher priority replaces
        // it.
        setGlobalTicker(notice, 40000);
    }
    
    
    /**
     * A notice replaces the current one only if there is none or its priority is strictly higher.
     * With a priority 3 notice showing, another priority 3 notice is ignored: listeners are not
     * told and the timer keeps running.
     */
    private void setGlobalTicker(Notice notice, long duration)
    {
        if (this.log.fineEnabled)
        {
            this.log.fine("setGlobalTicker: " + notice.text);
        }
        // Set title or ticker
        if (this.globalTicker == null || (this.globalTicker != null && notice.priority > this.globalTicker.priority))
        {
            this.globalTicker = notice;
            notifyListeners(notice);
            // Cancelling first stops the previous notice's timer from clearing the new notice
            // early.
            this.timer.cancel();
            if (this.log.fineEnabled)
            {
                this.log.fine("Ticker time: " + duration);
            }
            // If duration is -1, leave up indefinitely.
            if (duration != -1)
            {
                this.timer.schedule(duration);
            }
        }
        // This wake-up runs even when the notice was rejected above; a priority of 4 or more while
        // the display is blanked or hidden calls reset, which needs a non-null owner.
        if (this.isDisplayInactive() && notice.priority >= 4)
        {
            this.reset();
        }
    }

    /**
     * Remove special status and ticker.
     */
    public final void removeTicker(ScreenController screen)
    {
        this.timer.cancel();
        // Listeners hear the clear before globalTicker is nulled, and nulling it lets the next
        // notice of any priority through.
        notifyListeners(new Notice((byte) 112, screen, ""));
        this.globalTicker = null;
    }    

    /**
     * Scheduler callback at the end of a notice's duration; the clear is sent with no screen
     * attached.
     */
    public final void handle(Scheduler s)
    {
        if (this.log.fineEnabled)
        {
            this.log.fine("**** Timer released");
        }
        this.removeTicker(null);
    }
    
    /**
     * Each listener's failure is caught and logged, so one throwing controller does not stop the
     * rest from updating.
     */
    private void notifyListeners(Notice notice)
    {
        // Refresh all forms being tracked.
        for (Enumeration e = this.listeners.elements(); e.hasMoreElements() ;)
        {
            try
            {
                ScreenController listener = (ScreenController) e.nextElement();
                // Notify the controller to update.
                listener.setMenu(notice);
            }
            catch (Throwable t)
            {
                if (this.log.warningEnabled)
                {
                    this.log.warningError("tickerUpdate callback: event: " + notice, t);
                }
            }
        }
    }

    /**
     * Passes control to the pridalor screen, unless locked.
     */
    public final void storeItem(ScreenController caller, Object item)
    {
        if (this.locked == false)
        {
            if (this.mainScreen ==  null)
            {
                // getMainScreen stores what it creates in mainScreen, so the push below has a
                // target.
                this.getMainScreen();
            }
            this.mainScreen.pushScreen(caller, item);
        }
    }

    public final ScreenController getMainController()
    {
        return this.getMainScreen();
    }
    

    public final BuddyListScreen getMainScreen()
    {
        if (this.mainScreen == null)
        {
            this.mainScreen = new BuddyListScreen(Localizer.getInstance().getString("pridalor"));
        }
        return this.mainScreen;
    }

    /*
     * Display management.
     */
    public final boolean requestDisplay(ScreenController screen, Displayable item, boolean force)
    {
        boolean granted = false;
        boolean isOwnerFree = true;
        if (this.locked == false)
        {
            if (this.owner != null)
            {
                this.log.finest("Disp owner: " + this.owner);
                // setBusy is asked even when force is false and even when the caller already owns
                // the display.
                isOwnerFree = this.owner.setBusy(force);
            }

            // && binds tighter than ||. The screen is granted when there is no owner and the
            // display is active or forced, or when force is set and the owner reported free.
            // Without force, a screen never takes over from an existing owner.
            if ((this.isDisplayInactive() == false || force == true) && this.owner == null || (force == true && isOwnerFree == true))
            {
                this.owner = screen;
                this.display.setCurrent(item);
                granted = true;
            }
        }
        // Runs after every request, granted or not.
        System.gc();
        return granted;
    }

    /**
     * Sets and shows a screen using the given <code>alert</code>.
     */
    public final boolean requestAlert(ScreenController screen, Alert alert, Displayable next, boolean force)
    {
        boolean granted = false;
        boolean isOwnerFree = true;
        if (this.locked == false)
        {
            // An owner that is also the caller is not asked, so isOwnerFree stays true for it.
            if (this.owner != null && screen != this.owner)
            {
                isOwnerFree = this.owner.setBusy(force);
            }
            // Unlike requestDisplay, force alone grants the alert. Without force, it is granted
            // when there is no owner and the display is active, or when the owner is the caller or
            // answered setBusy(false) with true.
            if ((this.isDisplayInactive() == false || force == true) && this.owner == null || force == true || (isOwnerFree == true && this.owner != null))
            {
                this.owner = screen;
                // When the alert is dismissed, the device shows next.
                this.display.setCurrent(alert, next);
                granted = true;
            }
        }
        System.gc();
        return granted;
    }

    public final ScreenController getTickerOwner()
    {
        ScreenController owner = null;
        if (this.globalTicker != null)
        {
            owner = this.globalTicker.screen;
        }
        return owner;
    }


    public final void resetTimer()
    {
        this.resetTime = System.currentTimeMillis();
    }

    public final long getElapsed()
    {
        return System.currentTimeMillis() - this.resetTime;
    }
    
    public final void hideDisplay()
    {
        // blanked stays true until reset clears it, so isDisplayInactive reports inactive in the
        // meantime.
        this.display.setCurrent(null);
        this.blanked = true;
    }
    
    public final boolean isDisplayInactive()
    {
        boolean inactive = false;
        // A null current Displayable counts as active unless the display was blanked.
        if (this.blanked || (this.display.getCurrent() != null && this.display.getCurrent().isShown() == false))
        {
            inactive = true;
        }
        return inactive;
    }

    /**
     * Hides the display and pushes the current owner's screen again.
     */
    public final void reset()
    {
        // Blanking first and clearing blanked only after the owner has pushed its screen means
        // isDisplayInactive reports true while the push runs.
        this.hideDisplay();
        this.owner.pushScreen(null, null);
        this.blanked = false;
    }
}
