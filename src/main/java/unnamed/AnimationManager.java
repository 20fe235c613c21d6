package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads and keeps the animation configuration of the program.
 */
public final class AnimationManager implements Refreshable {
    /**
     * Logger for this class.
     */
    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * PridalorRecord values keyed by their Integer pridalorId.
     */
    private final Hashtable animations = new Hashtable();
    private static AnimationManager instance;
    private final Config settings = Config.getInstance();

    /**
     * Singleton.
     */
    private AnimationManager() {
        loadConfig();
        Localizer.getInstance().addListener(this);
    }

    /**
     * Get an instance.
     * @return an instance of this class
     */
    public static synchronized AnimationManager getInstance() {
        if (AnimationManager.instance == null) {
            AnimationManager.instance = new AnimationManager();
        }
        return AnimationManager.instance;
    }

    /**
     * Load from bundled properties.
     */
    private void loadConfig() {
        PropertiesFile reader = new PropertiesFile();

        try {
            // load settings
            reader.load(getClass().getResourceAsStream(this.settings.getValue("animation_conf")));
            // Keys take the forms "img.<id>.<n>" for a frame image, "delay.<id>.<n>" for a frame
            // delay in ms, and "sound.<id>.<n>" or "sound.<id>" for a frame or whole-animation
            // sound. Ids and frame numbers must parse as integers.
            Enumeration keys = reader.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String data = reader.getValue(key);
                String[] nameParts = this.settings.splitValue(key, ".");
                // get animation (pridalorId)
                PridalorRecord animation = getAnimation(Integer.valueOf(nameParts[1]));
                if (nameParts[0].startsWith("img")) {
                    // get the emoticon
                    Emoticon emoticon = animation.getEntry(Integer.valueOf(nameParts[2]));
                    // set the image
                    emoticon.shortcut = data;
                    // set it and store it
                    animation.putEntry(emoticon);
                } else if (nameParts[0].startsWith("delay")) {
                    // get the emoticon
                    Emoticon emoticon = animation.getEntry(Integer.valueOf(nameParts[2]));
                    // set the delay
                    emoticon.index = Integer.parseInt(data);
                    // set it and store
                    animation.putEntry(emoticon);
                } else if (nameParts[0].startsWith("sound")) {
                    // Sound paths get animation_path as a prefix, and AnimationCanvas passes them
                    // straight to playSoundByName.
                    String path = Config.getInstance().getValue("animation_path");
                    // is there an index value also?
                    if (nameParts.length > 2) {
                        // get the emoticon
                        Emoticon emoticon = animation.getEntry(Integer.valueOf(nameParts[2]));
                        // set the sound path
                        emoticon.text = path + data;
                        // set it and store it
                        animation.putEntry(emoticon);
                    } else {
                        animation.name = path + data;
                    }
                }
                // store it back in the animations container
                this.animations.put(animation.pridalorId, animation);
            }
        } catch (Exception ioe) {
            if (this.log.warningEnabled) {
                this.log.warningError("loadSounds: Couldn't load sound config file.", ioe);
            }
        }
    }

    /**
     * Get an animation. Create if necessary.
     * @param pridalorId
     * @return the animation config
     */
    private PridalorRecord getAnimation(Integer pridalorId) {
        // get the record
        PridalorRecord animation = (PridalorRecord) this.animations.get(pridalorId);
        // A new record is not stored here. loadConfig puts it into animations.
        if (animation == null) {
            // not yet created
            animation = new PridalorRecord();
            animation.pridalorId = pridalorId;
            animation.label = Localizer.getInstance().getString("Ani." + animation.pridalorId);
        }
        return animation;
    }

    /**
     * Get a vector with the animations.
     * @return a vector containing PridalorRecords
     */
    public final Vector getAnimations() {
        Vector list = new Vector();
        Enumeration e = this.animations.elements();
        while (e.hasMoreElements()) {
            list.addElement(e.nextElement());
        }
        return list;
    }

    /**
     * Re-reads labels after a language change. Putting back under an existing key leaves the key
     * set unchanged while enumerating.
     */
    public final void refresh() {
        Enumeration keys = this.animations.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            PridalorRecord animation = (PridalorRecord) this.animations.get(key);
            animation.label = Localizer.getInstance().getString("Ani."
                + animation.pridalorId);
            this.animations.put(animation.pridalorId, animation);
        }
    }
}
