package unnamed;

/**
 * Thrown when a document does not follow the protocol or a node
 * is asked for a value it does not hold.
 */
public class ProtocolException extends Exception {

    /**
     * Checked exception; the handlers shown catch it and log a warning.
     */
    public ProtocolException() {
        super();
    }

    public ProtocolException(String message) {
        super(message);
    }
}
