/*
 * Callback interface for message events: incoming envelopes, send and receive results, connection
 * changes, status changes and the listener's message type.
 */
package unnamed;

public interface MessageListener {
    void handleEvent(MessageEnvelope envelope);

    void messageSent(Message message);

    void sendFailed(Message message);

    void receiveFailed();

    void onConnected();

    void onDisconnected();

    byte getMessageType();

    void stateChanged(int status);
}
