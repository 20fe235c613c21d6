/*
 * Id and display name of one provider listed in a Category.
 */
package unnamed;

public final class ProviderEntry {
    public String id;
    public String name;
}
