package unnamed;

public interface MessageListener {
    void handleEvent(MessageEnvelope envelope);

    void addBuddy(Message message);

    void removeBuddy(Message message);

    void show();

    void pause();

    void resume();

    byte getStatus();

    void setStatus(int i);
}
