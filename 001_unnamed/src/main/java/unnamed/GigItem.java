package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Represents a Gig item
 */
public final class GigItem {
	/** Gig item title string */
	public String title;
	/** Gig item description string */
	public String description;
	/** Icon image */
	public Image icon;
	/** Badge image */
	public Image badge;
	public String url;
	public String hint;
	public boolean visible;
}
