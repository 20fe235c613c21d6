package unnamed;

final public class ConnectionInfo {
    public byte tag;

    public String value;

    public ConnectionInfo(String label, byte lineType) {
        this.value = label;
        this.tag = lineType;
    }
}
