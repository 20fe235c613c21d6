package unnamed;

/**
 * The licence of the client: whether a valid key is held, and the key.
 */
public final class Proxy {
    /** True when the key was accepted by the server. */
    public boolean enabled;
    /** The licence key. */
    public String address;

    /**
     * Both values are stored as given; nothing here checks the key.
     */
    public Proxy(final boolean enabled, final String address) {
        this.enabled = enabled;
        this.address = address;
    }
}
