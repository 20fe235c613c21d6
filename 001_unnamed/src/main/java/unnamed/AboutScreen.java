package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * About screen with logo, description, link and version
 */
public final class AboutScreen extends BaseForm implements ListItemSource {

    private static AboutScreen instance;

    public AboutScreen() {
        super("");
        setCommandListener(this);
        context.addListener(this);
        DisplayController.getInstance().addListener(this);

        refresh();
    }

    public static synchronized AboutScreen getInstance() {
        if (instance == null) {
            instance = new AboutScreen();
        }
        return instance;
    }

    public void refresh() {
        Strings local = context;

        setTitle(getName2());

        try {
            removeCommand(backCommand);
        } catch (NullPointerException e) {
        }
        backCommand = local.getCommand(2);
        addCommand(backCommand);
        deleteAll();

        Image logo = SmileyCache.getInstance().loadImage("/media/images/gw_logo.png");
        ImageItem logoitem = new ImageItem(null, logo, 
                                           ImageItem.LAYOUT_CENTER | 
                                           ImageItem.LAYOUT_DEFAULT, null);
        append(logoitem);


        append(Strings.getSeparator());
        Item item = Strings.createLabel(local.get("AboutF.about"), true);
        item.setLayout(item.getLayout() | Item.LAYOUT_CENTER);
        append(item);

        append(Strings.getSeparator());
        item = Strings.createLabel(local.get("AboutF.link"), true);
        item.setLayout(item.getLayout() | Item.LAYOUT_CENTER);
        append(item);

        append(Strings.getSeparator());
        item = Strings.createLabel(local.get("AboutF.version") + " " + 
                                   AppConfig.getInstance().getAppVersion(), 
                                   true);
        item.setLayout(item.getLayout() | Item.LAYOUT_CENTER);
        append(item);
    }
    
    public void commandAction(Command c, Displayable s) {
        DisplayController.getInstance().resetTimer();
        if (c == backCommand) {
            if (returnTo != null) {
                returnTo.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (currentMessage != null && c == currentMessage.action) {
            currentMessage.action.handler.handle(this, currentMessage);
            clearPendingMessage();
        }
    }

    public Image getImage() {
        Image icon = null;
        return icon;
    }

    public String getName2() {
        String name = context.get("AboutF.title");
        return name;
    }

    public int getType() {
        return 16;
    }

}
