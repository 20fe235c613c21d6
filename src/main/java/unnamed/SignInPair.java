package unnamed;

/**
 * Pairs a service with its sign in request.
 */
public final class SignInPair {
    /**
     * GService for handling this screen.
     */
    public GService handler;
    /**
     * Sign in request.
     */
    public PendingMessage request;

    /**
     * Constructs SignInPair with the specified handler and
     * sign in request.
     *
     * @param handler service handling the sign in
     * @param request sign in request
     */
    public SignInPair(GService handler, PendingMessage request) {
        // Both fields are public and set without checks.
        this.handler = handler;
        this.request = request;
    }
}
