package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Represents a Gig item
 */
public final class GigItem {
	/** Gig item title string */
	public String title;
	/** Gig item description string */
	public String text;
	/** Icon image */
	public Image image;
	/** Badge image */
	public Image textImage;
	/**
	 * A non-null link adds GigScreen's more command. When direct is set, the screen opens at once
	 * instead of using a ticker.
	 */
	public String link;
	public String source;
	public boolean direct;
}
