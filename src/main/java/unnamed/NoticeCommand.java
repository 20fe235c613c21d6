package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The "> item" command of a notice; it pushes the notice's screen.
 */
public final class NoticeCommand extends Command {
    public ScreenController screen;

    /**
     * A SCREEN command with priority 1 that remembers which screen to push.
     */
    public NoticeCommand(String label, ScreenController screen) {
        super(label, Command.SCREEN, 1);
        this.screen = screen;
    }
}
