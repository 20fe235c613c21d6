/*
 * Loads images from jar resources and keeps them in memory: smileys come from a properties file
 * that maps keywords to smiley names and names to image files, general icons are picked by screen
 * size and user gender, and loadImage caches any image by its path. The instance registers itself
 * as an account listener and drops the icon cache when the user's gender changes, so later
 * getImage calls pick the matching files.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Used to cache and prepare smileys for later use
 */
public final class SmileyCache implements ConnectionListener {
	
	private final Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Picks the icon directory in getImage: 16 uses small_path, 180 uses medium_path.
	 */
	private int size = 16;
	/** Smiley names keyed by keyword */
	private final Hashtable keywords = new Hashtable();
	/** Hashtable of image objects keyed by smiley name */
	private final Hashtable smileyImages = new Hashtable();
	/** Instance of self */
	private static SmileyCache instance = null;
	/** Icon image cache */
	private final Hashtable iconCache = new Hashtable();
	/** Image cache */
	private final Hashtable imageCache = new Hashtable();
	/** Smileys loaded yet. */
	private boolean loaded = false;
	/** Gender of the user, icons are reloaded when it changes. */
	private byte	lastGender = (byte) 2;
	
	/**
	 * Runs once, through getInstance, and reads the user's server info, so the application user
	 * must exist before the first call.
	 */
	private SmileyCache(){
		Application.getInstance().addListener(this);
		this.lastGender = Application.getInstance().user.serverInfo.gender;
		// screen width
		List list = new List (null, List.EXCLUSIVE);
		int w = list.getWidth();
		if (log.fineEnabled) log.fine("Width: " + w);
		// Set after the width is logged, so fine messages from later calls are suppressed.
		log.setLevel(Logger.WARNING);
		// A screen 176 pixels wide keeps size 16; one 200 pixels wide gets 180.
		if (w >= 180){
			size = 180;
		}		
	}
	
	public static synchronized SmileyCache getInstance(){
		if (instance == null)
			instance = new SmileyCache();
		return instance;
	}
	
	/** Loads smileys and smiley keywords from a properties file */
	public final synchronized void loadSmileys () {		
		if (!this.loaded){
			// Set before loading, so a failed load is not retried on later calls.
			this.loaded = true;
			PropertiesFile pf = new PropertiesFile();
			Config cf = Config.getInstance();
			try {
				String path = cf.getValue("smiley_conf");
				InputStream is = this.getClass().getResourceAsStream(path);
				pf.load(is);
				is.close();
				Enumeration enumer = pf.keys();
				String key;
				String value;
				String[] split;
				while (enumer.hasMoreElements()) {
					key = (String)enumer.nextElement();
					value = pf.getValue(key);
					// A key such as "use.smile" with value ":) :-)" maps both ":)" and ":-)" to
					// the name "smile"; a key "name.smile" gives the image file of that name.
					split = cf.splitValue(key, ".");
					if (split[0].startsWith ("use")) {
						String[] smileysplit = cf.splitValue(value, " ");
						for (int i=0;i<smileysplit.length; i++) {
							this.keywords.put (smileysplit[i], split[1]);
						}
					} else if (split[0].startsWith ("name")) {
						//	getResourceAsStream() returns file in jar file
						InputStream imagefile;
						// smileys always use the medium size
						String imagepath = cf.getValue ("image_path");
						String mediumpath = cf.getValue ("medium_path");
						String mainpath = imagepath + mediumpath;
						String filename = mainpath + value;
						Image icon = null;
						try {
							imagefile = this.getClass().getResourceAsStream(filename);
							icon = Image.createImage(imagefile);
							this.smileyImages.put (split[1], icon);
							imagefile.close();
						} catch (Exception ex) {
							if (log.warningEnabled) log.warningError(
								"loadSmileys: Couldn't create image, path: "+filename+
								". Using defaults: "+cf.getValue("def_image"), ex);
							// Falls back to the same file name under image_path plus def_image; if
							// that also fails, the smiley has no image and getSmiley returns null
							// for its keywords.
							try {
								String filename2 = cf.getValue ("image_path")+
									cf.getValue ("def_image")+value;
								imagefile = this.getClass().getResourceAsStream(filename2);
								icon = Image.createImage(imagefile);
								this.smileyImages.put (split[1], icon);
								imagefile.close();
							} catch (Exception ex2) {
								if (log.warningEnabled) log.warningError(
								"loadSmileys: Couldn't load default image.", ex2);
							}
						}
					}
				}
			} catch (Exception exc) {
				if (log.warningEnabled) log.warningError(
					"loadSmileys: Couldn't load smiley config file.", exc);
			}
		}
	}
	
	/**
	 * Returns the cached image for the path, or loads and caches it; on failure null is returned
	 * and nothing is cached, so the next call tries again.
	 */
	public final Image loadImage(String path) {
		Image image = (Image)this.imageCache.get(path);
		if (image != null) return image;
		try {
			InputStream is = this.getClass().getResourceAsStream(path);
			image = Image.createImage(is);
			this.imageCache.put(path, image);
			is.close();
		} catch (Exception ex) {
			if (log.warningEnabled) log.warningError("loadImage: Couldn't load image. Path: "+path, ex);
		}
		return image;
	}
	
	/** Returns a smiley image specified by keyword */
	public final Image getSmiley (String key) {
		// The unsynchronized check is repeated inside the synchronized loadSmileys, so the file is
		// parsed at most once.
		if (!this.loaded) this.loadSmileys();
		Image smiley = null;
		if (key != null) {
			// The lookup key is lower-cased before the match.
			String keyword = (String)this.keywords.get(key.toLowerCase());
			if (keyword != null) {
				smiley = (Image)this.smileyImages.get(keyword);
			}
		}
		return smiley;
	}
	
	/** Checks if the word is an emotion keyword */
	public final boolean containsSmiley (String compare) {
		if (!this.loaded) this.loadSmileys();
		boolean retval = false;
		if (compare != null) {
			Enumeration enumer = this.keywords.keys();
			while (enumer.hasMoreElements() && !retval) {
				// Matches by substring, so any text that contains a keyword counts, and the loop
				// stops at the first hit.
				if (compare.toLowerCase().indexOf((String)enumer.nextElement()) != -1) {
					retval = true;
				}
			}
		}
		return retval;
	}
	
	/** Returns an icon specified by id */
	public final Image getImage(String iconName) {
		Image smiley = null;
		if (iconName != null) {
			smiley = (Image)this.iconCache.get(iconName);
			if (smiley == null) {
				String base, female = null, path;
				Config cf = Config.getInstance();
				path = cf.getValue("image_path");
				// Gender 1 adds a second, female directory that is tried before the general one.
				if (Application.getInstance().user.serverInfo.gender == 1) {
					female = cf.getValue("female_image_path");
				}
				switch (this.size) {
					case 16:
						path += cf.getValue("small_path");
						if (female != null)
						female += cf.getValue("small_path");
						break;
					case 180:
						path += cf.getValue("medium_path");
						if (female != null)
						female += cf.getValue("medium_path");
						break;
					case 240:
						path += cf.getValue("large_path");
						if (female != null)
						female += cf.getValue("large_path");
						break;
				}
				path += iconName;
				if (female != null) female += iconName;
				
				InputStream is = null;
				
				// if is female, try to open female first
				if (female != null) {
					try {
						is = this.getClass().getResourceAsStream(female);
						smiley = Image.createImage(is);
						is.close();
					} catch (Exception ignored) {
					}
				}
										
				// The general path is used when no female path applies or the female image failed
				// to load; a failed female load is not logged.
				if (female == null || smiley == null) {
					try {

						if (log.fineEnabled) log.fine(path);
						is = this.getClass().getResourceAsStream(path);
						smiley = Image.createImage(is);
						is.close();
					} catch (Exception ex) {
						if (log.warningEnabled) log.warningError(
							"loadSmileys: Couldn't create image, path: "+path+
							". Using defaults: "+cf.getValue("def_image"), ex);
						// Last fallback: the icon name under image_path plus def_image.
						try {
							path = cf.getValue ("image_path")+
								cf.getValue ("def_image")+iconName;
							is = this.getClass().getResourceAsStream(path);
							smiley = Image.createImage(is);
							is.close();
						} catch (Exception ex2) {
							if (log.warningEnabled) log.warningError(
							"loadSmileys: Couldn't load default image.", ex2);
						}
					}
				}
				// Only loaded images are cached, so a missing icon is looked up again on every
				// call.
				if (smiley != null) {
					this.iconCache.put(iconName, smiley);
				} else {
					if (log.warningEnabled)
						log.warning("getIcon: Unable to load image: "+path);	
				}
				
			}
		}
		return smiley;
	}

	public void onAdded(AccountSettings user) {
		
	}

	public void onRemoved(AccountSettings user) {
		
	}

	public void onChanged(AccountSettings user) {
		// The icon cache is cleared only when the gender differs from the last one seen; smiley
		// images and loadImage's cache are kept.
		if (user.serverInfo.gender != this.lastGender) {
			this.lastGender = user.serverInfo.gender;
			this.iconCache.clear();
		}
	}

}
