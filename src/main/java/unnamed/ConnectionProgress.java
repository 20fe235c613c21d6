/*
 * Shows a login progress form for an MsnService and serves as that form's key listener, so the
 * user can leave the application or retry the sign-in. The constructor remembers whichever screen
 * owned the display as the one to return to after a retry.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ConnectionProgress implements KeyListener {
    private LoginForm progress;
    private MsnService account;
    private ScreenController parentScreen;

    public ConnectionProgress(final MsnService owner, final String caption) {
        account = owner;
        if (DisplayController.getInstance().isDisplayInactive()) {
            DisplayController.getInstance().reset();
        }
        parentScreen = DisplayController.getInstance().owner;

        progress = new LoginForm(this);
        progress.setMessage(caption);
        progress.setProgress(100);
        progress.pushScreen(null, null);
    }

    public final void onReset() {
    }

    public final void onSwitch(int buttonId, ScreenController owner) {
        DisplayController.getInstance().resetTimer();
        // Star or -3 exits the application; pound or -4 retries and goes back to the saved screen.
        // With no account, pound falls through to the final storeItem; other keys are ignored.
        switch (buttonId) {
            case Canvas.KEY_STAR:
            case -3:
                ApplicationController.getInstance().exit();
                break;
            case Canvas.KEY_POUND:
            case -4:
                if (null != account) {
                    account.retrySignIn();
                    DisplayController.getInstance().storeItem(parentScreen, null);
                    return;
                }
                break;
            default:
                return;
        }
        DisplayController.getInstance().storeItem(null, null);
    }
}
