package unnamed;

public final class Account {
    public String title = "";
    public String address = "";
    public String note = "";
    public boolean enabled = true;
}
