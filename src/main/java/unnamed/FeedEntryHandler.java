package unnamed;

/**
 * Handles a full echo, the reply to the fetch request (24).
 */
public final class FeedEntryHandler implements IncomingMessageHandler {
    private Roster roster;

    public FeedEntryHandler(final Roster roster) {
        this.roster = roster;
    }

    public void handle(final MessageEnvelope env) throws Exception {
        // replaces the pending header-only copy and opens the echo
        MessageDispatcher.getInstance().parseEntry(env.body.getRoot(), new MessageRecord(), false);
    }

    /**
     * Reads a stored echo.
     *
     * @return the record, or null if the element holds no valid echo
     */
    public final MessageRecord parseRecord(final Element element) {
        // Each call uses a new record; the caller gets null whenever parseEntry reports failure.
        final MessageRecord record = new MessageRecord();
        if (MessageDispatcher.getInstance().parseEntry(element, record, false)) {
            return record;
        }
        return null;
    }

    public short getMessageId() {
        return 20;
    }
}
