package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * A dummy implementation of the ScreenController
 * that is used by the ContactBatcher.loadingIndicator
 * and ContactBatcher.alertListener that need
 * to implement this interface, but they by themself
 * are not involved in any screen action.
 */
public final class StubFormListener implements ScreenController {

    public boolean enabled;

    /**
     * Ignores the argument and returns the enabled field, which only changes through direct
     * assignment.
     */
    public final boolean setBusy(boolean enable) {
        return enabled;
    }

    /**
     * Returns null, so callers must not need a real screen.
     */
    public final Displayable getDisplayable() {
         return null;
    }

    public final void pushScreen(ScreenController controller, Object message) {
    }

    public final void popScreen(ScreenController controller, Object message) {
    }

    public final void setMenu(Notice commandMessage) {
    }

}
