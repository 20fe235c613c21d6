/*
 * Alert that signs the user out. pushScreen does the sign-out work: it marks the user logged out,
 * pushes the updated user and the session state to Application, tells ConnectionManager of the
 * disconnect and refreshes the login screen. popScreen shows again the screen that called
 * pushScreen. getName and getOrder supply a label and position as a ListItemSource.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class SignOutAlert extends Alert implements ScreenController, ListItemSource {

    private final Localizer strings = Localizer.getInstance();
    private       ScreenController    returnTo;
    /**
     * Filled lazily by getInstance; the public constructor can still create other instances.
     */
    private static SignOutAlert instance;

    public SignOutAlert() {
        // No title, text or image at construction. The title is set from resources next.
        super(null, null, null, AlertType.INFO);

        Logger.getLogger(getClass().getName());
        DisplayController.getInstance().addListener(this);
        setTitleFromResources();
    }

    public static synchronized SignOutAlert getInstance() {
        if (instance == null) {
            instance = new SignOutAlert();
        }

        return instance;
    }

    private void setTitleFromResources() {
        setTitle(getName());
    }

    public final String getName() {
        return strings.getString("RWS.title");
    }

    public final int getOrder() {
        // Fixed position value reported to whoever lists this item.
        return 10;
    }

    public final ScreenController getAction() {
        return this;
    }

    public final boolean setBusy(boolean enable) {
        return enable;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public final void pushScreen(ScreenController controller, Object message) {
        returnTo = controller;

        // mark the user as logged out
        Application.getInstance().user.setLoggedIn(false);
        // The user is marked logged out before updateUser, so the update already carries that
        // state.
        Application.getInstance().updateUser(this, Application.getInstance().user);

        // Set the userSession to not logged in
        Application.getInstance().setLoggedIn(false);

        // Connection listeners are told of the disconnect only after the user and session state
        // are updated.
        ConnectionManager.getInstance().notifyDisconnected();

        // Refresh the loginform
        LoginController.getInstance().refresh();
    }

    public final void popScreen(ScreenController controller, Object message) {
        // returnTo must already be set by pushScreen; it is null until then.
        DisplayController.getInstance().requestDisplay(returnTo, returnTo.getDisplayable(), true);
    }

    public final void setMenu(Notice commandMessage) {
    }

}
