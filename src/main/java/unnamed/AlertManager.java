package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Singleton for sounds, vibration and backlight. Sounds are posted to AsyncDispatcher and played
 * later in execute(). Settings are stored in Config as "on"/"off".
 */
public final class AlertManager implements Refreshable, Deferred {

    /**
     * Static, and lowered to 1 by the constructor when SINGLE_PLAYER is set. deallocateExtra keeps
     * at most this many prefetched players.
     */
    private static int maxPlayers = 2;

    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Maps each sound type listed in a "use.<group>" key to its group name. execute() resolves a
     * type as type -> group -> path.
     */
    private final Hashtable soundGroups = new Hashtable();
    /**
     * Maps a group name from a "name.<group>" key to its full resource path.
     */
    private final Hashtable soundPaths = new Hashtable();
    /**
     * Sound players, keyed by the resource path of the sound they play.
     */
    private final Hashtable players = new Hashtable();

    public final IndexedString[] levels = new IndexedString[2];

    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;

    // duration of short vibrations
    private int vibTime;
    // duration of nudge vibrations
    private int nudgeTime;
    private int longVibTime;

    //interval of backlight flashing
    private int backlightTime;
    private boolean backlightEnabled = true;

    private static AlertManager instance;
    private final Config config = Config.getInstance();
    public long inactiveTime;
    private long lastVibrateTime;

    public IndexedString currentLevel;
    private Player currentPlayer;

    private AlertManager() {
        if (Config.getInstance().isEnabled(Config.SINGLE_PLAYER)) {
            maxPlayers = 1;
        }
        // loadSounds sets currentLevel through loadSoundLevel. currentLevel must be non-null
        // before playSoundType logs it.
        loadSounds();
        loadVibrations();
        loadBacklight();
        // to keep Strings up to date
        Localizer.getInstance().addListener(this);
    }

    public static synchronized AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    private void loadSounds() {
        PropertiesFile props = new PropertiesFile();
        try {
            soundEnabled = parseOnOff(config.getValue("sound"));
            loadSoundLevel();
            props.load(this.getClass().getResourceAsStream(config.getValue("sound_conf")));
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String value = props.getValue(name);
                String[] split = config.splitValue(name, ".");
                // "use" keys hold a comma-separated list of sound types. "name" keys hold a file
                // name relative to sound_path + def_sound.
                if (split[0].startsWith("use")) {
                    String[] urls = config.splitValue(value, ",");
                    for (int i = 0; i < urls.length; i++) {
                        soundGroups.put(urls[i], split[1]);
                    }
                } else if (split[0].startsWith("name")) {
                    String filePath = config.getValue("sound_path") + config.getValue("def_sound");
                    // For example, sound_path "/s/", def_sound "d/" and value "a.mid" give
                    // "/s/d/a.mid".
                    String soundName = filePath + value;
                    try {
                        soundPaths.put(split[1], soundName);
                    } catch (Exception e) {
                        if (log.warningEnabled) {
                            log.warningError("loadSounds: Couldn't load sound and create player, path: " + soundName, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loadSounds: Couldn't load sound config file.", e);
            }
        }
    }

    /**
     * Reads the local "sound_level" first, then the config "level", and falls back to 100. Only 50
     * and 100 pick a menu entry. Any other value leaves currentLevel unchanged, or sets loud if it
     * is still null.
     */
    private void loadSoundLevel() {
        int level = 100;
        try {
            level = Integer.parseInt(config.getLocalValue("sound_level"));
        } catch (Exception e) {
            log.fineError("No sound level stored locally", e);
            try {
                level = Integer.parseInt(config.getValue("level"));
            } catch (Exception e1) {
                log.warningError("No default sound level set in config file", e1);
            }
        }

        // Sound Menu and loading
        try {
            // Rebuilt on every refresh() so the labels follow the current language.
            levels[0] = new IndexedString(50, Localizer.getInstance().get("AlertService.discreet"));
            levels[1] = new IndexedString(100, Localizer.getInstance().get("AlertService.loud"));
            switch (level) {

                case 50:
                    currentLevel = levels[0];
                    break;
                case 100:
                    currentLevel = levels[1];
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loadSounds: Couldn't load sound config file.", e);
            }
        }
        // On refresh this is already set, so a stored level other than 50 or 100 keeps the
        // previous object and its old label.
        if (currentLevel == null) {
            currentLevel = new IndexedString(100, Localizer.getInstance().get("AlertService.loud"));
        }
    }

    public final void setSoundLevel(final IndexedString level) {
        // The index is persisted, so level must be non-null.
        config.setValue("sound_level", String.valueOf(level.index));
        currentLevel = level;
    }

    public final void setSoundEnabled(final boolean enabled) {
        soundEnabled = enabled;
        config.setValue("sound", toOnOff(enabled));
    }

    /**
     * Play sound on provided sound type. This does not play the sound
     * immediately, but creates a new "sound task" that will be processed by
     * AsyncDispatcher, where the sound to use is looked up from the type. The
     * returned value indicates whether the sound will be played.
     *
     * @param soundType Sound type.
     * @return True if sound is enabled and a "sound task" was posted, false
     * otherwise.
     */
    public final boolean playSoundType(final String soundType) {
        // The return value only says whether a request was posted. execute() may still drop the
        // sound if another one is playing.
        boolean doPlay = true;
        if (soundEnabled) {
            if (log.fineEnabled) {
                log.fine("SoundLevel: " + currentLevel.index);
            }
            AsyncDispatcher.getInstance().post(this, new SoundRequest() {

                {
                    // Instance initializer of the anonymous request. A non-null type makes
                    // execute() look the path up from the sound configuration.
                    name = null;
                    type = soundType;
                }
            });
        } else {
            doPlay = false;
        }
        return doPlay;
    }

    /**
     * Play sound with the provided relative path. This does not play the sound
     * immediately, but creates a new "sound task" that will be processed by
     * AsyncDispatcher. The returned value indicates whether the sound will be
     * played.
     *
     * @param soundName Relative path to the sound file.
     * @return True if sound is enabled and a "sound task" was posted, false
     * otherwise.
     */
    public final boolean playSoundByName(final String soundName) {
        boolean doPlay = true;
        if (soundEnabled) {
            AsyncDispatcher.getInstance().post(this, new SoundRequest() {

                {
                    // Here name is used directly as the resource path, with no lookup.
                    name = soundName;
                    type = null;
                }
            });
        } else {
            doPlay = false;
        }
        return doPlay;
    }

    private void loadVibrations() {
        vibrationEnabled = parseOnOff(config.getValue("vibration"));
        // get short vibration time from config
        try {
            vibTime = Integer.parseInt(config.getValue("vib_time"));
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loadVibrations: Couldn't load vibration time: " + config.getValue("vib_time"), e);
            }
        }
        // get long vibration time from config
        try {
            longVibTime = Integer.parseInt(config.getValue("long_vib_time"));
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loadVibrations: Couldn't load long vibration time: " + config.getValue("long_vib_time"), e);
            }
        }
        // get nudge vibration time from config
        try {
            nudgeTime = Integer.parseInt(config.getValue("nudge_time"));
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loadVibrations: Couldn't load nudge time: " + config.getValue("nudge_time"), e);
            }
        }
        // get inactive time from config
        try {
            inactiveTime = Integer.parseInt(config.getValue("inactive_time"));
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loadVibrations: Couldn't load inactive time: " + config.getValue("inactive_time"), e);
            }
        }
    }

    public final void setVibrationEnabled(final boolean enabled) {
        vibrationEnabled = enabled;
        config.setValue("vibration", toOnOff(enabled));

    }

    public final boolean nudge() {
        return vibrate(nudgeTime);
    }

    public final boolean vibrateShort() {
        return vibrate(vibTime);
    }

    public final boolean vibrateLong() {
        return vibrate(longVibTime);
    }

    /**
     * Calls within 3000 ms of the previous call are skipped. lastVibrateTime is updated even when
     * skipped or disabled, so calls under 3 s apart keep each other silent. Returns the enabled
     * flag, not whether the device vibrated.
     */
    public final boolean vibrate(final int duration) {
        boolean status = vibrationEnabled;
        if (vibrationEnabled && (System.currentTimeMillis() - lastVibrateTime) > 3000) {
            ServiceRegistry.init();
            DisplayController.getInstance().display.vibrate(duration);
        }
        lastVibrateTime = System.currentTimeMillis();
        return status;
    }

    private void loadBacklight() {
        backlightEnabled = parseOnOff(config.getValue("backlight"));

        // get backlight time from config
        try {
            backlightTime = Integer.parseInt(config.getValue("bl_time"));
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("loadBacklight: Couldn't load backlight time: " + config.getValue("bl_time"), e);
            }
        }
    }

    public final boolean flashBacklightDefault() {
        return flashBacklight(backlightTime);
    }

    private boolean flashBacklight(final int duration) {
        // Returns backlightEnabled even when NO_BACKLIGHT stopped the flash.
        boolean status = backlightEnabled;
        if (!Config.getInstance().isEnabled(Config.NO_BACKLIGHT) && backlightEnabled) {
            ServiceRegistry.init();
            DisplayController.getInstance().display.flashBacklight(duration);
        }
        return status;
    }

    /**
     * Only the exact string "on" counts as on. null and any other value mean off.
     */
    private static boolean parseOnOff(final String value) {
        boolean onOff = false;
        if ("on".equals(value)) {
            onOff = true;
        }
        return onOff;
    }

    private static String toOnOff(final boolean val) {
        String onOff = "off";
        if (val) {
            onOff = "on";
        }
        return onOff;
    }

    public final void refresh() {
        loadSoundLevel();
    }

    /**
     * Play the sound described by the request. When a sound type is given, the
     * sound path is looked up from the sound configuration. When the player for
     * the sound is in the memory, it plays immediately. Otherwise a player is
     * created and registered into a hashtable (players) so that it can be
     * reused later.
     *
     * @param request Sound request with a sound type or a sound path.
     */
    public final void execute(final Object request) {
        // Runs on the dispatcher. While the last started player is still playing, new requests are
        // dropped, not queued.
        SoundRequest sound = (SoundRequest) request;
        // Not play sound meanwhile
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            return;
        }

        try {
            // look up sound path by using only sound type
            if (sound.type != null) {
                // An unknown type gives a null group. Hashtable.get(null) then throws
                // NullPointerException, which the catch below logs.
                sound.name = (String) soundPaths.get(soundGroups.get(sound.type));
            }

            Player player;

            // hashtable lookup
            if ((player = (Player) players.get(sound.name)) == null) {
                // Players are cached per path and never removed, so each sound is created only
                // once.
                player = Manager.createPlayer(this.getClass().getResourceAsStream(sound.name), "audio/midi");
                // register player
                players.put(sound.name, player);
            }
            // read sound data if necessary
            if (player.getState() != Player.PREFETCHED) {
                // deallocate other players
                if (!Config.getInstance().isEnabled(Config.KEEP_PLAYERS)) {
                    // Frees other prefetched players before prefetching this one, so at most
                    // maxPlayers hold resources.
                    deallocateExtra(player);
                }
                player.prefetch();
            }

            // set volume level by using configuration data.
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");

            if (Config.getInstance().isEnabled(Config.REDUCED_VOLUME)) {
                // For example, level 100 gives volume 60, and 50 gives 30.
                int reducedVolume = (int) (0.6 * currentLevel.index);
                volume.setLevel(reducedVolume);
            } else {
                volume.setLevel(currentLevel.index);
            }

            // finally start playing the sound if it is not already playing.
            if (player.getState() != Player.STARTED) {
                // Remembered so the next execute() can tell whether a sound is still playing.
                currentPlayer = player;
                currentPlayer.start();
            }
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warningError("play: Couldn't play sound of type: "
                        + sound.name + ", " + sound.type, e);
            }
        }
    }

    /**
     * Deallocate extra players.
     *
     * @param lastPlayer player that is about to be prefetched and is kept
     */
    private void deallocateExtra(Player lastPlayer) {
        // Frees prefetched players other than lastPlayer, in enumeration order, until fewer than
        // maxPlayers remain. With maxPlayers 2 and three others prefetched, two are freed and one
        // stays beside lastPlayer. With maxPlayers 1, all others are freed.
        Vector alreadyPlaying = new Vector();
        Enumeration e = players.elements();
        Player player;

        // collect the other prefetched players.
        while (e.hasMoreElements()) {
            player = (Player) e.nextElement();
            if (player.getState() == Player.PREFETCHED && player != lastPlayer) {
                alreadyPlaying.addElement(player);
            }
        }
        if (alreadyPlaying.size() > (maxPlayers - 1)) {
            int size = alreadyPlaying.size();
            e = alreadyPlaying.elements();
            // deallocate other sound players until fewer than maxPlayers remain.
            while (e.hasMoreElements()) {
                player = (Player) e.nextElement();
                player.deallocate();
                if (--size < maxPlayers) {
                    break;
                }
            }
        }
    }

    /**
     * The posting methods set exactly one of name and type.
     */
    private static class SoundRequest {

        public String name;
        public String type;
    }


}
