/*
 * Supplies the order, name, action screen and icon for one list entry.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ListItemSource {
    int getOrder();

    String getName();
    
    ScreenController getAction();

    Image getImage();
}
