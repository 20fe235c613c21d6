package unnamed;

/**
 * A pair of strings.
 *
 */
public final class Country {

    /**
     * Both fields start as empty strings, not null.
     */
    public String name = "";
    public String code = "";
}
