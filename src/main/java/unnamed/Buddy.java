/*
 * Holds one contact's names, id, service and presence status, a per-contact message cache, and a
 * status icon kept in step with the status. setStatus records the previous status, marks the
 * contact as changed and refreshes the icon. The icon depends on the status code and on whether a
 * chat form is open for this contact. It is fetched from SmileyCache through a Config key. The
 * contact registers as an Application listener on creation and rebuilds its icon when the user's
 * serverInfo.gender differs from the value it last stored.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Data object for a contact
 *
 */
public final class Buddy implements ConnectionListener {

    public String alias;             // alias
    public String displayName;
    public String id;
    public String displayString;
    public MsnService service;

    /**
     * Final, and linked back to this contact in the constructor.
     */
    public final MessageCache messageQueue = new MessageCache();

    /**
     * Starts at -1; previousStatus keeps the value that the last real change in setStatus
     * replaced.
     */
    public byte status;
    public byte previousStatus;
    public byte type;

    private boolean chatting;

    /**
     * Set by setStatus only when the status actually changes; nothing in this class clears it.
     */
    public boolean changed;

    /**
     * Compared with the user's serverInfo.gender in onChanged, to decide whether to rebuild the
     * icon.
     */
    private byte iconSet;

    /**
     * Cached result of updateIcon; getIcon builds it on first use.
     */
    private Image icon;

    /** Creates a new instance of Buddy */
    public Buddy() {
        new Hashtable();
        status = -1;
        previousStatus = -1;
        iconSet = 2;
        // Registers this contact with Application; onAdded, onRemoved and onChanged below are its
        // callbacks.
        Application.getInstance().addListener(this);
        iconSet = Application.getInstance().user.serverInfo.gender;
        messageQueue.buddy = this;
    }
    
    public void refreshIcon() {
        updateIcon(status);
    }

    /**
     * Builds the icon on first use. When no status is set yet, the status field itself is
     * rewritten to 39 (not only the icon choice), so later reads see 39.
     */
    public Image getIcon() {
    	if (this.icon == null) {
            // -1: no status yet, 39: offline
            if (this.status == -1) {
                this.status = 39;
            }
            updateIcon(this.status);
    	}
    	return icon;
    }

    public void setStatus(byte status) {
    	// A different status shifts the old value into previousStatus, marks the contact changed
    	// and rebuilds the icon. For example, going from 36 to 37 gives previousStatus 36 and
    	// status 37. Setting the same status again only builds the icon if none exists yet.
    	if (this.status != status) {
    		this.changed = true;
    		this.previousStatus = this.status;
    		this.status = status;
    		updateIcon(status);
    		return;
    	} else {
    		if (icon == null)
    			updateIcon(status);
    	}

    }

    /**
     * Recomputes chatting on every call from whether ChatFormRegistry holds a chat form for this
     * contact, so the icon reflects open chats at the moment of the call.
     */
    private void updateIcon(byte status) {
    	String resource = "off_line";
    	chatting = false;
    	
        if (ChatFormRegistry.getInstance().getChatForm(this) != null) {
            chatting = true;
        }
    	
    	// For example, 38 without a chat form picks "away" and with one picks "chatting"; 39 with
    	// a chat form picks "chatting_off". Any code not listed, including -1, keeps the default
    	// "off_line".
    	switch (status) {
        case 36:
    	    if (!chatting) {
                resource = "on_line";
    	    } else {
                resource = "chatting";
    	    }
            break;
        case 37:
            if (!chatting) {
                resource = "busy";
    	    } else {
                resource = "chatting";
    	    }
            break;
        case 38:
            if (!chatting) {
                resource = "away";
    	    } else {
                resource = "chatting";
    	    }
            break;
        case 39:
            if (!chatting) {
                resource = "off_line";
    	    } else {
                resource = "chatting_off";
    	    }
            break;
        case 40:
            if (!chatting) {
                resource = "blocked";
    	    } else {
                resource = "chatting";
    	    }
    	}

    	// The resource name is a Config key; its configured value is what SmileyCache.getImage
    	// receives.
    	icon = SmileyCache.getInstance().
            getImage(Config.getInstance().getValue(resource));
 
    }

    public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("ID:").append(id).append(", ");
    buf.append("Alias: ").append(alias).append(", ");
    buf.append("Dispname: ").append(displayName).append(", ");
    buf.append("DispString: ").append(displayString);
    return buf.toString();
    }

    public void onAdded(AccountSettings user) {
    }

    public void onRemoved(AccountSettings user) {
    }

    public void onChanged(AccountSettings user) {
        // The icon is rebuilt only when the gender value actually differs from the stored one.
        if (iconSet != user.serverInfo.gender) {
            this.iconSet = user.serverInfo.gender;
            updateIcon(status);
        }
    }
}
