package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Buying a licence by SMS: the steps the country and operator lists call.
 */
public interface SmsSendFlow extends CommandListener {
    /**
     * Implementations also receive the lists' commands, since this type extends CommandListener.
     */
    Command getCommand();

    void onInfoOther();

    void onOtherInfoRetry();

    void onContactsLoaded(BlogGroup country);

    void onConfigLoaded(ListItemInfo operator);

    void goNext();
}
