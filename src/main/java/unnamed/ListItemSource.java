package unnamed;

import javax.microedition.lcdui.Image;

public interface ListItemSource {
    int getOrder();

    String getName2();
    
    ScreenController getAction();

    Image getImage();
}
