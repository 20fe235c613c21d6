/*
 * A fixed list entry with a given name, no icon and order 1; each getAction call returns a new
 * AccountEditForm for "msn".
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ServiceItem implements ListItemSource {

    private String name;

    public ServiceItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        Image image = null;
        return image;
    }

    public int getOrder() {
        return 1;
    }

    public ScreenController getAction() {
        return new AccountEditForm("msn");
    }
}
