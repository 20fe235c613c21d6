/*
 * Handles pushed messages of type 23. It reads several attributes of the root element without
 * keeping them, then parses each child of type 20 into a MessageRecord through MessageDispatcher.
 * The records are stored in one batch, Roster's echo count is raised by the number stored, and the
 * last non-copy record is posted to EchoForm. Other root types, and any Exception, are logged as
 * warnings when warnings are enabled, and processing stops there.
 */
package unnamed;

import java.util.Vector;

public final class PushedEchoHandler implements IncomingMessageHandler {
    
    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * The Roster given to the constructor; used only to update the echo count.
     */
    private Roster store;


    public PushedEchoHandler(Roster store) {
        this.store = store;
    }

    public void handle(MessageEnvelope env) throws Exception {
    	process(env.body.getRoot());
    }

    private void process(Element feedSync) {
		// A root of any other type is dropped after a warning.
		if (feedSync.getType() != 23) {
		    if (log.warningEnabled) {
				log.warning("Got unsupported message " +
						"ID_" + feedSync.getType());
		    }
		    return;
		}
		try {
		    // attribute values are read but not kept
		    if (feedSync.getAttribute((short) 44) != null)
		    	feedSync.getAttribute((short) 44).readString();
		    
		    if (feedSync.getAttribute((short) 45) != null)
		    	feedSync.getAttribute((short) 45).readString();
		    if (feedSync.getAttribute((short) 46) != null)
		    	feedSync.getAttribute((short) 46).readString();
		    // Attribute 47 is read only when 48 is present, and a failure reading it is ignored.
		    if (feedSync.getAttribute((short) 48) != null) {
		    	feedSync.getAttribute((short) 48).readString();
			    try {
			    	feedSync.getAttribute((short) 47).readBytes();
			    } catch (Exception e) {
			    }
		    }
		    if (feedSync.getAttribute((short) 49) != null)
		    	feedSync.getAttribute((short) 49).readString();
		    
		    try {
			ElementList messages = feedSync.getElementsByType((short) 20);
    
			
			Vector entries = new Vector();
	
			// Ends as the last non-copy record in element order.
			MessageRecord newestNonCopyMessage = null;
	
			for (int m = 0; m < messages.size(); m++) {
			    Element entry = (Element)messages.get(m);
			    MessageRecord echo = new MessageRecord();
			    MessageDispatcher.getInstance().parseEntry(entry, echo, true);
			    entries.addElement(echo);
			    if (echo.isCopy == false)
				newestNonCopyMessage = echo;
			}
			// An empty batch skips storing and leaves the count unchanged. Otherwise the count
			// rises by the number of items storeEntries returns, which can differ from the number
			// parsed; for example, 3 parsed and 2 returned add 2.
			if (entries.size() != 0) {
			    Vector items = MessageDispatcher.getInstance().
				storeEntries(entries);
	    
			    store.setEchoCount(store.echoCount + items.size());
	
			} 
			// Reached only if parsing and storing did not throw, since both sit in the same try
			// block.
			if (newestNonCopyMessage != null) {
			    EchoForm.getInstance().postEcho(newestNonCopyMessage);
			}
		    } catch (Exception e) {
			if (log.warningEnabled) {
			    log.warning(e.getMessage());
			}
		    }
		} catch (ProtocolException pe) {
		    if (log.warningEnabled) {
			log.warning(pe.getMessage());
		    }
		} catch (Exception e) {
		    if (log.warningEnabled) {
				log.warning(e.getMessage());
			}
		}
	 }

	public short getMessageId() {
		return 23;
	}
}
