package unnamed;

public interface MessageListener {
    void handleEvent(Connection2 connection2);

    void addBuddy(Message2 message2);

    void removeBuddy(Message2 message2);

    void show();

    void pause();

    void resume();

    byte getStatus();

    void setStatus(int i);
}
