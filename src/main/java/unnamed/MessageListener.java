package unnamed;

public interface MessageListener {
    void handleEvent(MessageEnvelope connection2);

    void addBuddy(Message message2);

    void removeBuddy(Message message2);

    void show();

    void pause();

    void resume();

    byte getStatus();

    void setStatus(int i);
}
