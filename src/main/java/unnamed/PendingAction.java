package unnamed;

/**
 * A task posted to the AsyncDispatcher with the object it is run with.
 */
public final class PendingAction {
    public final Deferred target;
    public final Object payload;

    /**
     * Both fields are final, so a posted action keeps its target and payload.
     */
    public PendingAction(final Deferred target, final Object payload) {
        this.target = target;
        this.payload = payload;
    }
}
