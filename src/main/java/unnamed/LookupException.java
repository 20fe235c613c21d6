package unnamed;

/**
 * Thrown when a contact address is missing or not a valid address.
 */
public class LookupException extends Exception {

    /**
     * The message names the address that failed the check.
     */
    public LookupException(String message) {
        super(message);
    }
}
