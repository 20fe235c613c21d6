package unnamed;

/**
 *          This is the interface for implementing customized services.
 */
public interface GService {
    /**
     * This method returns a <code>PendingMessage</code> instance for subscribing
     * to the service during the log-in process.
     *
     * @return A <code>PendingMessage</code> instance.
     */
    PendingMessage getSubscription();

    /**
     * This returns the name of the service .
     *
     * @return The service name .
     */
    String getName();

    /**
     * This processes a received component and returns its associate <code>ListItemSource</code>.
     *
     * @param request   The associate <code>PendingMessage</code>
     * @param component The packet built from the received component.
     * @return The <code>ListItemSource</code> instance.
     */
    ListItemSource process(final PendingMessage request, final Packet component);

    /**
     * This returns the default <code>ListItemSource</code>.
     *
     * @return The default <code>ListItemSource</code>.
     */
    ListItemSource getDefaultResult();
}
