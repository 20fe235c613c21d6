package unnamed;

/**
 * Plain data record; copyOf creates a copy of the header
 * fields that is marked as a copy.
 */
public final class MessageRecord {

    public String    displayName;
    public String    group;
    public byte[]    imageData;
    public String    statusText;
    public byte[]    keyData;
    public String    address;
    public long      timestamp;
    public int       version;
    public boolean   isCopy = false;
    /**
     * New records start with state 2.
     */
    public int       state = 2;

    public MessageRecord() {
    }

    /**
     * Copies only timestamp, state, version and displayName. Images, key data, address, group and
     * status stay null, and isCopy is set to true.
     */
    private MessageRecord(MessageRecord u) {
        this.timestamp = u.timestamp;
        this.state = u.state;
        this.version = u.version;
        displayName = u.displayName;
        this.isCopy = true;
    }

    public static MessageRecord copyOf(MessageRecord u) {
        return new MessageRecord(u);
    }

}
