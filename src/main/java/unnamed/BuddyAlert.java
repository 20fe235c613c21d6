/*
 * Alert that also carries a priority number and the buddy it concerns, both set by the constructor
 * and left public.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class BuddyAlert extends Alert {
    public int priority;
    public Buddy buddy;

    public BuddyAlert(String title, String msg, Image icon, AlertType type,
                      int priority, Buddy target) {
        super(title, msg, icon, type);
        this.priority = priority;
        this.buddy = target;
    }
}
