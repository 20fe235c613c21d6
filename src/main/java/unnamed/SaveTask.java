package unnamed;

/**
 * Stores edited user settings and signs in again with them.
 */
public final class SaveTask {
    private final LoginController login;

    public SaveTask(final LoginController login) {
        this.login = login;
    }

    /**
     * The settings are updated before reset, so the reset works with the new values.
     */
    public final void save(final Object source, final AccountSettings user) {
        Application.getInstance().updateUser(source, user);
        login.reset();
    }
}
