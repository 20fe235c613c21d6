package unnamed;

/**
 * A screen together with its history flag and effect.
 */
public final class ScreenEntry {
    public ScreenController screen;
    public boolean clearHistory;
    public PridalorRecord effect;

    public ScreenEntry(final ScreenController screen, final boolean clear, final PridalorRecord effect) {
        this.screen = screen;
        this.clearHistory = clear;
        this.effect = effect;
    }

    /**
     * Leaves screen and effect null and clearHistory false until assigned.
     */
    public ScreenEntry() {
    }
}
