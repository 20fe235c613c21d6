package unnamed;

/**
 * A ticker notice shown on the screens (type 111 show, 112 clear),
 * with an optional command that leads to its source screen.
 */
public final class Notice {
    public byte type;
    public ScreenController screen;
    public String text;
    public NoticeCommand command;
    /** A higher priority replaces the shown ticker; 4 and up wakes a hidden display */
    public int priority;

    /**
     * command and priority are not set here; they start as null and 0.
     */
    public Notice(byte type, ScreenController screen, String text) {
        this.type = type;
        this.screen = screen;
        this.text = text;
    }
}
