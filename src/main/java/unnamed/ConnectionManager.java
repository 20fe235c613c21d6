/*
 * Keeps one socket connection to a server and moves framed messages over it with three threads.
 * The receive thread runs run(): it opens the socket, starts a send thread and a heartbeat thread,
 * then reads incoming frames and passes them to listeners keyed by message type byte. Callers
 * enqueue outgoing messages with send(), and the send thread drains that shared queue onto the
 * output stream. The connected and running flags are shared by all three threads and are what end
 * their loops; disconnect() clears them, wakes the sender and closes the streams. When the receive
 * thread ends, handleDisconnect() either sleeps and reconnects within fixed attempt limits or
 * reports the final status and notifies listeners of the disconnect.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Socket connection that sends and receives messages on separate threads,
 * with reconnect and heartbeat support.
 */
public final class ConnectionManager implements Runnable, ResultListener{

    //Number of consecutive reconnect attempts
    private int reconnectAttempts;

    //Static reference to this object
    private static ConnectionManager instance;
    
    //Outgoing message queue, consumed by the send thread
    private final MessageQueue sendQueue = new MessageQueue();
    
    //Is the receiver loop running
    private boolean running;
    
    //Send thread, is killed as soon as it can after running = false  
    private Thread sendThread;
    
    //Heartbeat sender thread
    private Thread heartbeatThread;
    
    //Receiver thread, is killed as soon as it can after running = false   
    private Thread receiveThread;
    
    //The current socket
    private SocketConnection socket;
    
    //Current in-socket
    private DataInputStream inputStream;
    
    //Current out-socket
    private DataOutputStream outputStream;
    
    //Is current connected
    public boolean connected;

    //Listeners by address byte
    private final Hashtable listeners = new Hashtable();
   
    //Logger 
    private final Logger log = Logger.getLogger(getClass().getName());

    //Self
    private ConnectionManager self = this;
    
    //Server address
    public TypedValue address;
    
    //Current status
    private int status = 6000;
    
    //Waiting for disconnect internal state flag
    private boolean disconnecting;

    //Total numbers of reconnects
    private int totalReconnects;

    //ReConnect internal state flag
    private boolean reconnectEnabled = false;

    //HasBeen connected internal state flag
    private boolean hasBeenConnected = false;

    //Disconnected event has been notified
    private boolean disconnected = false;

    /**
     * Internal constructor
     * @param adr server address
     */
    private ConnectionManager(final TypedValue adr) {
        // The address may be null here, since getInstance() passes null; connect() supplies the
        // real one, and without it run() ends with status 6007.
        this.address = adr;
        
        // Registers this manager with the application controller, whose events arrive through
        // onResult().
        ApplicationController.getInstance().register(this);
    }

    /**
     * Get singleton instance of this connection manager
     */
    public static synchronized ConnectionManager getInstance() {
        // Lazily creates the single instance; the method is synchronized so two first callers
        // cannot each build one.
        if (instance == null){
            instance = new ConnectionManager(null);
        }
        return instance;
    }

    /**
     * Called when the application controller reports an event
     */
    public final void onResult(final StatusEvent info) {
        // Major code 123 tears the connection down at once and sets the disconnected flag, which
        // blocks reconnecting until connect() or setReconnect() clears it.
        if (info.major == 123){
            notifyDisconnected();
        }else if (!connected && info.major == 125 && info.minor == 124){
            // The 125/124 pair only leads to a reconnect attempt while no connection is up, and
            // handleDisconnect still applies all of its own guards.
            handleDisconnect(6000);
        }
    }
    
    /**
     * Register a listener and specify witch incoming events the listener should receive
     */
    public final void addListener(final MessageListener listener) {
        // Listeners are stored by their message type byte, so a second listener with the same type
        // replaces the first; the receive loop looks up incoming frames by this same key.
        listeners.put(new Byte(listener.getMessageType()), listener);
    }

    /**
     * Send message   
     * @return Success
     */
    public final boolean send(final Message message, final MessageListener listener) {
        boolean success = false;
        // Only queues the message: the send thread writes it later and reports through messageSent
        // or sendFailed, calling them without a null check, so a non-null listener is expected.
        // Returns false without queueing when not connected.
        if (connected) {
            sendQueue.put(new QueuedMessage(message, listener));
            success = true;
        } else {
            if (log.warningEnabled){
                log.warning("send(): Not connected: "+connected);
            }
        }

        return success;
    }
    
    /**
     * Send raw data   
     */
    private void sendRaw(final byte[] data , final MessageListener listener) {
        // Raw bytes are discarded without notice when not connected, so heartbeat bytes produced
        // between connections never reach the queue.
        if (connected) {
            sendQueue.put(new QueuedMessage(data, listener));
        }
    }


    /**
     * Enable/disable reconnect, if enabled while not connected a reconnect will occur
     */
    public final void setReconnect(final boolean reconnectEnabled){
        // Clearing disconnected lets handleDisconnect act again; it only reconnects if a
        // connection has succeeded since the last notifyDisconnected(), otherwise it reports
        // status 6000 and notifies the disconnect again.
        this.reconnectEnabled = reconnectEnabled;
        this.disconnected = false;
        
        if (this.reconnectEnabled && !connected){
            handleDisconnect(6000);
        }
    }
    

    /**
     * Connect to socket in a nother thread 
     */
    public final synchronized void connect(final TypedValue address) {
        // Enables reconnects and clears the disconnected flag, so an explicit connect overrides an
        // earlier notifyDisconnected().
        reconnectEnabled = true;
        
        disconnected = false;
        // While a receive thread is still running the call does nothing, including ignoring a new
        // address.
        if (!running) {
            if (log.fineEnabled){
                log.fine("connect: URL: "+address.value);                
            }

            this.address = address;

            // Tears down any leftover socket, streams and threads first; it is a no-op when an
            // earlier disconnect() already ran and no new run() has reset the disconnecting flag.
            // It also clears running, which is set again just below.
            disconnect();
            
            // Setting running before start() makes a later connect() see the thread as running
            // even before run() begins.
            running = true;
            receiveThread = new Thread(this);
            receiveThread.start();
        }
    }

    /**
     * Decides what follows the end of a receive thread or an event: reconnect, final disconnect,
     * or only a status report. Synchronized, so the backoff sleep holds the lock and callers of
     * connect(), disconnect() and notifyDisconnected() wait meanwhile.
     */
    private synchronized void handleDisconnect(final int status){
        try{
            if (log.fineEnabled){
                log.fine("isDis: "+disconnected+" (false)\nrunning: "+running+" (false)\nhasBeen: "+hasBeenConnected+" (true)\nisRec: "+reconnectEnabled+" (true)\nrecon: "+reconnectAttempts+"\ntot: "+totalReconnects);
            }

            // Reconnects only if no explicit disconnect happened, no receive thread is running, a
            // connection succeeded since the last notifyDisconnected(), reconnects are enabled,
            // fewer than 5 attempts were made in this streak and fewer than 20 in total, and the
            // status is not 6008, which run() sets on a SecurityException.
            if (!disconnected && !running && hasBeenConnected && reconnectEnabled && reconnectAttempts < 5 && totalReconnects < 20 && status != 6008){
                totalReconnects++;
                reconnectAttempts++;
                
                if (log.infoEnabled){
                    log.info("************************** reconnect: "+reconnectAttempts);                    
                }

                // Statuses 6000, 6003 and 6004 retry quietly; any other status, such as 6001 after
                // a lost connection or 6007 after a failed open, is first reported to listeners as
                // 6011.
                switch (status){
                    case 6000:
                    case 6003:
                    case 6004:
                        break;
                    default:
                        notifyStatus(6011);
                }

                try{
                    // Linear backoff: attempt 1 waits 3000 ms, attempt 2 waits 6000 ms, up to
                    // 15000 ms on attempt 5.
                    Thread.sleep(3*1000*reconnectAttempts);
                }catch (InterruptedException e){
                    //Nothing
                }
                
                // Starts a fresh receive thread; if that one fails, its run() calls back here with
                // the attempt count already raised.
                connect(address);
            }else if (!disconnected && !running){        
                reconnectAttempts = 0;
                notifyStatus(status);
                notifyDisconnected();
            }else{
                // Either an explicit disconnect already happened or a receive thread is running,
                // so only the status is passed on.
                notifyStatus(status);
            }
        }catch (Throwable e){
            //Ignored
        } 
    }    
    
    /**
     * Mark as disconnected, shut down the connection and notify listeners
     */
    public final synchronized void notifyDisconnected(){
        // Setting disconnected stops handleDisconnect from reconnecting, and clearing
        // hasBeenConnected keeps it from retrying until a new connection succeeds.
        try{
            this.disconnected = true;
            
            running = false;
            hasBeenConnected = false;

            // Skipped if the disconnecting flag is already set by an earlier disconnect() during
            // this connection.
            disconnect();
            
            final Enumeration e = listeners.elements();
    
            // Each listener is called in its own try block, so one failing callback does not keep
            // the others from hearing of the disconnect.
            while (e.hasMoreElements()){
                try{
                    ((MessageListener) e.nextElement()).onDisconnected();            
                }catch (Throwable gotUnexpectedException){
                    if (log.warningEnabled){
                        log.warningError("Got unexpected exception in call-back: disconnected()", gotUnexpectedException);
                    }
                }
            }
        }catch (Throwable e){
            //Ignored
        }
    }

    /**
     * Shutdown socket connection 
     */
    public final synchronized void disconnect() {
        // The disconnecting flag turns repeated calls into no-ops until run() clears it at the
        // next connection attempt.
        if (!disconnecting){
            // Clearing running and connected is what ends the receive, send and heartbeat loops,
            // since each re-checks one of these flags.
            running = false;
            connected = false;
            disconnecting = true;

            // The empty raw message wakes the send thread if it is blocked on the queue; with
            // connected already false it takes the not-connected branch, skips sendFailed because
            // the listener is null, and leaves its loop.
            sendQueue.put(new QueuedMessage(new byte[0],null));

            try{
                // A short pause lets the send thread react before the streams it writes to are
                // closed.
                Thread.sleep(100);
            }catch (InterruptedException e){
                //Nothing
            }

            try {
                // With KEEP_THREADS enabled no thread is interrupted, and each stops only when it
                // next checks the cleared flags.
                if (!Config.getInstance().isEnabled(Config.KEEP_THREADS)){
                    if (receiveThread != null){
                        receiveThread.interrupt();
                    }

                    if (sendThread != null){
                        sendThread.interrupt();
                    }

                    if (heartbeatThread != null){
                        heartbeatThread.interrupt();
                    }
                }

                // With KEEP_STREAMS enabled the streams stay open and only their references are
                // dropped below; the socket is closed in either case.
                if (!Config.getInstance().isEnabled(Config.KEEP_STREAMS)){
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }

                if (socket != null){
                    socket.close();
                }
                
                // Clearing the references means getOutputStream() returns null until the next
                // connection.
                inputStream = null;
                outputStream = null;
                socket = null;
            } catch (Throwable e) {
                // A failure while closing is only logged; if it happens before the references are
                // cleared, they keep their old values.
                if (log.warningEnabled){
                    log.warningError("disconnect: Unable to close socket correctly.", e);                
                }
            }
        }
    }

    /**
     * Socket connection thread, will send messages using sendThread until exception is detected (usually when we lost conenction to server)
     */
    public final void run() {
        if (log.fineEnabled){            
            log.fine("recThread: Starting: "+address.value);
        }
        
        running = true;
        ServiceFactory.getInstance();
        // The receive thread uses its own codec instance; the send thread creates a separate one.
        final DocumentCodec model = ServiceFactory.createModel();
        
        // Status handed to handleDisconnect when the loop ends. Each exit path overwrites it: 6007
        // for a missing address or failed open, 6008 for a SecurityException, 6001 after an
        // established connection is lost.
        int expe = 6000;
        
        // Every path through the body clears running, so the body runs once per receive thread;
        // reconnecting starts a new thread through handleDisconnect.
        while (running) {
            try {
                notifyStatus(6003);
                // Re-arms disconnect() for this connection attempt.
                disconnecting = false;
                
                if (address == null || address.value == null){
                    log.severe("Unable to find adress to server. URL="+(address == null ? null : address.value));
                    running = false;
                    connected = false;
                    expe = 6007;
                }else{
                    if (log.infoEnabled){                
                        log.info("recThread: Connecting: "+address.value);                
                    }

                    // Connector.open can throw SecurityException, ConnectionNotFoundException or
                    // IOException, and each is caught below with its own status.
                    socket = (SocketConnection) Connector.open("socket://" + address.value);
                    inputStream = socket.openDataInputStream();
                    outputStream = socket.openDataOutputStream();

                    if (log.fineEnabled){
                        log.fine("recThread: Connected: "+address.value);
                    }

                    // hasBeenConnected lets handleDisconnect retry once this connection is lost.
                    connected = true;
                    hasBeenConnected = true;
                    
                    //Start sending and heartbeat threads
                    sendThread = new Thread(new Runnable() {
                                                // Holds the outer manager for the static helper
                                                // methods, which read and write its private fields.
                                                final ConnectionManager owner = ConnectionManager.this;
                                                
                                                public void run() {
                                                    ServiceFactory.getInstance();
                                                    final DocumentCodec model = ServiceFactory.createModel();
                                                    // Loops while connected; disconnect(), a read error
                                                    // in the receive thread or a server close frame
                                                    // clears the flag.
                                                    while (isConnected(owner)) {
                                                        try {
                                                            if (getLog(owner).fineEnabled){
                                                                getLog(owner).fine("SendThread: Waiting for data");
                                                            }

                                                            System.gc();
                                                            // Blocks until a message is queued; disconnect()
                                                            // queues an empty raw message to release it.
                                                            final QueuedMessage message = (QueuedMessage) getSendQueue(owner).get();//Will block if no entry is availible
                                                            
                                                            try{
                                                                // Checked again after waking, since the connection
                                                                // may have dropped while the thread was blocked.
                                                                if (isConnected(owner)) {
                                                                    if (message.message != null){
                                                                        // Frame header 33 is 0x21: version 1 in the low
                                                                        // nibble and command 32 (user data) in the high
                                                                        // nibble, the same layout the receive loop decodes.
                                                                        // The type byte follows, then the encoded payload.
                                                                        getOutputStream(owner).write(33);
                                                                        getOutputStream(owner).write(message.message.type);

                                                                        if (getLog(owner).finestEnabled){                                                                            
                                                                            if (getLog(owner).finestEnabled){
                                                                                getLog(owner).finest("writeFirstBytes: 33");
                                                                            }
                                                                        }

                                                                        // The listener is told before the flush, so
                                                                        // messageSent means the frame was written to the
                                                                        // stream, not that it was delivered.
                                                                        model.write(message.message.payload, getOutputStream(owner));
                                                                        message.listener.messageSent(message.message);

                                                                        if (getLog(owner).fineEnabled){
                                                                            getLog(owner).fine("sent: "+message.message.payload);
                                                                        }

                                                                        getOutputStream(owner).flush();
                                                                    }else if (message.raw != null){
                                                                        getOutputStream(owner).write(message.raw);
                                                                        getOutputStream(owner).flush();
                                                                    }
                                                                } else {
                                                                    if (getLog(owner).warningEnabled){
                                                                        getLog(owner).warning("sendThread: Unable to send, isConnected = false");
                                                                    }
                                                                    
                                                                    // Only this branch checks the listener for null,
                                                                    // which is what lets the wake-up message from
                                                                    // disconnect() pass without a callback.
                                                                    if (message.listener != null){
                                                                        message.listener.sendFailed(message.message);
                                                                    }
                                                                }
                                                            }catch (ProtocolException e){
                                                                if (getLog(owner).warningEnabled){
                                                                    getLog(owner).warningError("sendThread: Unable to parse the MDOM document and send in to out stream", e);
                                                                }
                                                                
                                                                setConnected(owner, true);
                                                                message.listener.sendFailed(message.message);
                                                            }catch (NullPointerException e){
                                                                if (getLog(owner).warningEnabled){
                                                                    getLog(owner).warningError("sendThread: Got unexcepted Nullpointer", e);
                                                                }
                                                                
                                                                message.listener.sendFailed(message.message);
                                                            }catch (IOException e){
                                                                if (getLog(owner).warningEnabled){
                                                                    getLog(owner).warningError("sendThread: Unable to send message.", e);
                                                                }
                                                                
                                                                setConnected(owner, true);
                                                                message.listener.sendFailed(message.message);
                                                            }catch (Throwable e){
                                                                if (getLog(owner).warningEnabled){
                                                                    getLog(owner).warningError("sendThread: Unable to send message.", e);
                                                                }
                                                                
                                                                setConnected(owner, true);
                                                                message.listener.sendFailed(message.message);
                                                            }
                                                        }catch (ThreadInterruptedError e){
                                                            if (getLog(owner).fineEnabled){
                                                                getLog(owner).fine("sendThread: Interrupted");
                                                            }
                                                        }catch (Throwable e){
                                                            if (getLog(owner).warningEnabled){
                                                                getLog(owner).warningError("sendThread: run(): ", e);
                                                            }
                                                        }
                                                    }

                                                    // After the loop this side tears everything down
                                                    // too; disconnect() does nothing if it already ran
                                                    // for this connection.
                                                    setConnected(owner, false);
                                                    setRunning(owner, false);

                                                    owner.disconnect();

                                                    // Drops entries still queued, without notifying
                                                    // their listeners; isEmpty() is checked first so
                                                    // get() cannot block here.
                                                    while (!getSendQueue(owner).isEmpty()){
                                                        getSendQueue(owner).get();//Empty queue
                                                    }
                                                }
                                            });

                    // The sender starts before listeners receive onConnected, so messages they
                    // send from that callback are queued and written.
                    sendThread.start();

                    // The heartbeat thread runs while running is true and queues one raw byte per
                    // interval.
                    heartbeatThread = new Thread(new HeartBeatSender());
                    heartbeatThread.start();
                    
                    final Enumeration listenerEnum = listeners.elements();
        
                    while (listenerEnum.hasMoreElements()){
                        try{
                            ((MessageListener) listenerEnum.nextElement()).onConnected();            
                        }catch (Throwable gotUnexpectedException){
                            if (log.warningEnabled){
                                log.warningError("Got unexpected exception in call-back: connected()", gotUnexpectedException);
                            }
                        }
                    }
                        
                        
                    // A first connection reports 6004; a successful reconnect reports 6010 and
                    // resets the streak counter, while totalReconnects keeps counting until
                    // resetReconnect().
                    if (reconnectAttempts == 0){
                        notifyStatus(6004);
                    }else{
                        notifyStatus(6010);
                        reconnectAttempts = 0;
                    }
                    
                    // Blocking read loop; it ends when connected is cleared by a read error, an
                    // unsupported version, a close frame, or disconnect() from another thread.
                    while (connected) {//Blocks receiving
                        try{
                            System.gc();
                            // Each frame starts with one header byte: version in the low nibble,
                            // command in the high nibble.
                            final byte raw = inputStream.readByte();
                            
                            final MessageEnvelope envelope = new MessageEnvelope();
                            MessageListener receiver;
                            
                            // Only version 1 is accepted; for example header 0x21 gives version 1
                            // and command 0x20, which is 32.
                            switch (raw & 0xf){
                                case 1:
                                    final int command = raw & 0xf0;
                                    
                                    switch (command) {
                                        // Command 16 carries nothing and is skipped; the heartbeat
                                        // byte 17 has this form.
                                        case 16:
                                            break;
                                        case 32:
                                            try{
                                                if (log.fineEnabled){
                                                    log.fine("Got user data");
                                                }
        
                                                //Use first byte in stream to lookup receiver
                                                envelope.type = inputStream.readByte();
                                                // Only a ProtocolException from the codec is handled
                                                // here; an IOException reaches the outer catch and
                                                // ends the connection.
                                                envelope.body = model.read(inputStream);

                                                if (log.fineEnabled){
                                                    log.fine("recData: "+envelope.body);
                                                }
                
                                                // The lookup uses the same Byte key that
                                                // addListener() stored, so one listener at most
                                                // receives each type.
                                                receiver = (MessageListener) listeners.get(new Byte(envelope.type));
        
                                                // Frames whose type has no registered listener are
                                                // only logged and dropped.
                                                if (receiver != null){
                                                    try{
                                                        receiver.handleEvent(envelope);
                                                    }catch (Throwable gotUnexpectedException){
                                                        if (log.warningEnabled){
                                                            log.warningError("Got unexpected exception in call-back: newData(). Listener: "+receiver.getClass().getName(), gotUnexpectedException);
                                                        }
                                                    }
                                                }else{
                                                    try{
                                                        if (log.warningEnabled){                                                                                                                                                                   
                                                            log.warning("recRun: Received data with no receiver. Adr: "+envelope.type+"\n"+envelope.body);
                                                        }
                                                    }catch (Throwable gotUnexpectedException){
                                                        //Nothing to do, since we are going to check for a new message anyway
                                                    }
                                                }
                                            }catch (ProtocolException e){
                                                if (log.warningEnabled){
                                                    log.warningError("recRun: Received malformatted MDOM message.", e);                                                                                                                                   
                                                }
                                                
                                                // The type byte was read before parsing failed, so
                                                // the matching listener can still be told through
                                                // receiveFailed().
                                                receiver = (MessageListener) listeners.get(new Byte(envelope.type));
                                                
                                                if (receiver != null){
                                                    try{
                                                        receiver.receiveFailed();
                                                    }catch (Throwable gotUnexpectedException){
                                                        if (log.warningEnabled){
                                                            log.warningError("Got unexpected exception in call-back: recFailed(). Listener: "+receiver.getClass().getName(), gotUnexpectedException);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        // Command 48 ends the session: status 6014 is reported,
                                        // then notifyDisconnected() clears running and, through
                                        // disconnect(), connected, which stops this loop; because
                                        // disconnected is now set, handleDisconnect afterwards
                                        // only reports status.
                                        case 48:
                                            notifyStatus(6014);
                                            notifyDisconnected();
                                            break;
                                        default:
                                            if (log.warningEnabled){
                                                log.warning("recRun: Received unsupported message command: "+command);
                                            }                                            
                                            break;
                                    }
                                    break;
                                default:
                                    if (log.warningEnabled){
                                        log.warning("recRun: Received message with unsupported version. Version: "+(raw & 0xf));
                                    }
                                    
                                    // Any other version ends the connection; handleDisconnect then
                                    // receives 6001 and may reconnect.
                                    running = false;
                                    connected = false;
                                    break;
                            }
                        }catch (IOException e) {
                            if (log.warningEnabled){
                                log.warningError("recRun: Got exception when try to read stream. ", e);
                            }
                            
                            // A read error, including the EOFException readByte() throws at end of
                            // stream, ends the connection the same way.
                            connected = false;
                            running = false;                            
                        }
                    }
                    
                    running = false;
                    connected = false;
                    // Reached after any loss of an established connection.
                    expe = 6001;                    
                    //Out of while loop, notify and terminate
                }
            } catch (final SecurityException se) {
               if (log.warningEnabled){
                    log.warningError("recRun: No permission to open network connection", se);
                }

               // 6008 is the one status handleDisconnect never retries.
               running = false;                
               connected = false;
               expe = 6008;                                   
            } catch (final ConnectionNotFoundException pe) { 
                if (log.warningEnabled){
                    log.warning("Unable to find connection, url="+address.value);
                }
                
                running = false;                                                    
                connected = false;
                // 6007 is retried like other failures, but only when a connection has succeeded
                // before.
                expe = 6007;                                   
            } catch (final Throwable io) {
               if (log.warningEnabled){
                    log.warningError("recRun: Unable to connect to server. ", io);
                }
               
               running = false;                                                    
               connected = false;
               expe = 6007;                                   
            }
        }
                
        // Runs on the ending receive thread; a retry sleeps here and then starts the next receive
        // thread from this one.
        handleDisconnect(expe);    
    }
   
    /**
     * Notify status to all listeners
     * @param status status
     */
    private void notifyStatus(final int status){
        // Listeners are told before the field is updated; one that throws is logged and does not
        // stop the rest.
        final Enumeration e = listeners.elements();

        while (e.hasMoreElements()){
            try{
                ((MessageListener) e.nextElement()).stateChanged(status);            
            }catch (Throwable gotUnexpectedException){
                if (log.warningEnabled){
                    log.warningError("Got unexpected exception in call-back: connected()", gotUnexpectedException);
                }
            }
        }

        // Keeps the last reported status.
        this.status = status;
    }    

    /**
     * Reset reconnect counters
     */
    public final void resetReconnect(){
        // Lets handleDisconnect retry again once the limits of 5 attempts per streak or 20 in
        // total were reached.
        totalReconnects = 0;
        reconnectAttempts = 0;
    }

    /**
     * Periodically sends a heartbeat message to keep the socket open
     */
    final class HeartBeatSender implements Runnable, MessageListener{
        //Heartbeat interval in milliseconds
        private long interval;
        
        /**
         * Reads the interval in milliseconds from the config key "hearbeat"; any parse failure,
         * including a missing value, falls back to 240000 ms, which is 4 minutes.
         */
        public HeartBeatSender() {

            final Config config = Config.getInstance();

            try{
                interval = Long.parseLong(config.getValue("hearbeat"));
            }catch (Throwable t){
                interval = 1000*60*4;//4 min
            }
        }
        
        public final void run() {
            // Runs until running is cleared; an interrupt during the sleep only cuts that wait
            // short, after which the flag is checked again.
            while (isRunning(ConnectionManager.this)){            
                try{
                    Thread.sleep(interval);
                    
                    final byte[] heartBeat = {17};
                    
                    // Queued through sendRaw(), which drops it when not connected.
                    sendBytes(ConnectionManager.this, heartBeat, this);
                }catch (InterruptedException e){
                    if (getLog(ConnectionManager.this).fineEnabled){
                        getLog(ConnectionManager.this).fine("HeartBeatSender: Interrupted");
                    }
                }catch (Throwable e){
                    if (getLog(ConnectionManager.this).warningEnabled){
                        getLog(ConnectionManager.this).warningError("heartBeater: run(): ", e);
                    }
                }
            }
        }

        /**
         * The callbacks are empty: the heartbeat only needs a listener object for its queue
         * entries.
         */
        public final void messageSent(final Message message) {
            //Nothing
        }

        public final void sendFailed(final Message message) {
            //Nothing
        }

        public final void handleEvent(final MessageEnvelope data) {
            //Nothing
        }

        public final void receiveFailed() {
            //Nothing
        }

        public final byte getMessageType() {
            // Reports -1 as this listener's message type.
            return -1;
        }

        public final void stateChanged(int i){
            //Nothing
        }

        public final void onConnected() {
            //Nothing
        }

        public final void onDisconnected() {
            //Nothing
        }
    }
    

    //Help methods for inner classses
    public static boolean isConnected(final ConnectionManager owner) {
        // These static accessors let the anonymous send thread and HeartBeatSender reach private
        // state through an explicit owner.
        return owner.connected;
    }

    public static Logger getLog(final ConnectionManager owner) {
        return owner.log;
    }

    public static MessageQueue getSendQueue(final ConnectionManager owner) {
        return owner.sendQueue;
    }

    public static DataOutputStream getOutputStream(final ConnectionManager owner) {
        return owner.outputStream;
    }

    public static boolean setConnected(final ConnectionManager owner, boolean value) {
        // Returns the value just assigned.
        return owner.connected = value;
    }

    public static boolean setRunning(final ConnectionManager owner, boolean value) {
        return owner.running = value;
    }

    public static boolean isRunning(final ConnectionManager owner) {
        return owner.running;
    }

    public static void sendBytes(final ConnectionManager owner, byte[] data, final MessageListener view) {
        // Delegates to sendRaw(), so the bytes are dropped when not connected.
        owner.sendRaw(data, view);
    }
}
