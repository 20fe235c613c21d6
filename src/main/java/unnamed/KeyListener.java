/*
 * Callbacks for switching to a tab by key index and for a reset.
 */
package unnamed;

public interface KeyListener {
    void onSwitch(int keyIndex, ScreenController selectedTab);

    void onReset();
}
