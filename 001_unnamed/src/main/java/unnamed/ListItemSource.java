package unnamed;

import javax.microedition.lcdui.Image;

public interface ListItemSource {
    int getType();

    String getName2();
    
    ScreenController getAction();

    Image getImage();
}
