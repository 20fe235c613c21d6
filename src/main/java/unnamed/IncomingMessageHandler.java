/*
 * Handler for one incoming message kind, identified by getMessageId.
 */
package unnamed;

public interface IncomingMessageHandler {
	void handle(MessageEnvelope env) throws Exception;
	short getMessageId();
}
