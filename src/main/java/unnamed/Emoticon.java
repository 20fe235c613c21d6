package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One frame of an animated emoticon (AnimationManager "animation_conf").
 */
public final class Emoticon {
    /** Frame number within the animation */
    public int id;
    /** Image file of the frame */
    public String shortcut;
    /** Delay after the frame, in milliseconds */
    public int index;
    /** Sound played with the frame, or null */
    public String text;
    /** The loaded image */
    public Image image;

    /**
     * Only the frame number is set here; the other fields start as null or zero.
     */
    public Emoticon(Integer id) {
        this.id = id.intValue();
    }
}
