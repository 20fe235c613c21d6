package unnamed;

/**
 * A pair of strings.
 *
 */
public final class StringPair2 {

    public String name = "";
    public String value = "";
}
