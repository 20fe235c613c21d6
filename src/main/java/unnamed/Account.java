/*
 * Plain holder for one account's title, address, password and enabled flag.
 */
package unnamed;

public final class Account {
    public String title = "";
    public String address = "";
    public String password = "";
    public boolean enabled = true;
}
