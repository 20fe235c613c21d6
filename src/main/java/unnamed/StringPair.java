/*
 * A mutable holder of two strings. The no-argument constructor leaves both fields null.
 */
package unnamed;

/**
 * A pairing of two Strings.
 */
public final class StringPair {
    public String key;
    public String value;

    public StringPair() {
    }

    public StringPair(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
}
