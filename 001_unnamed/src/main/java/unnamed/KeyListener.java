package unnamed;

public interface KeyListener {
    void onSwitch(int keyIndex, Screen selectedTab);

    void onReset();
}
