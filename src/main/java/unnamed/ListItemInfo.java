package unnamed;

/**
 * An entry picked from a list.
 */
public final class ListItemInfo {
    /**
     * Public and mutable; stays null until a caller assigns it.
     */
    public String label;
}
