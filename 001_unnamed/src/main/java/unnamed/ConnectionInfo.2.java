package unnamed;

public final class ConnectionInfo {
    public String title = "";
    public String address = "";
    public String note = "";
    public boolean enabled = true;
}
