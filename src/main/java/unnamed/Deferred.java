package unnamed;

/**
 * A task run later on the AsyncDispatcher thread.
 */
public interface Deferred {
    /**
     * The payload is the object posted together with the task; the implementer casts it.
     */
    void execute(Object payload);
}
