import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client side communication connection, data model and controller. This is
 * a singleton class. The processing of individual data types is delegated to
 * other classes.
 */
public final class ServerConnection extends Notifier implements Runnable {

    //--------------------------------------------------------------------------

    /** The sole ServerConnection instance. */
    private static ServerConnection instance;

    /** The state. */
    private byte state = 0; // CLOSED = 0, OPEN = 1, SUSPENDED = 2

    /** Mutual exclusion lock for state. */
    private Object stateLock = new Object();

    /** The thread command. */
    private byte threadCommand;

    /** Mutual exclusion lock for the thread command. */
    private Object threadLock = new Object();

    /** The base URL for j2play communication. */
    private String baseUrl = null;

    /** The network identifier. */
    private String networkId = null;

    /** The game identifier. */
    public int gameId;

    /** The session name. */
    public String sessionName = null;

    /** Request counter. */
    private int requestCounter = 0;

    /** Mutual exclusion lock for requestCounter. */
    private Object counterLock = new Object();

    /**
     * Map between request id's (Integer objects) and their corresponding monitor
     * objects, replaced by the response data once it arrives.
     */
    private Hashtable pendingResponses = new Hashtable();

    /** The sequence number. */
    private int sequenceNumber = 0;

    /**
     * Buffer for out of order packets: { Integer sequence number,
     * Integer request id, byte[] data }.
     */
    private Vector orderedQueue = new Vector();

    /** Incoming push commands. */
    private Vector incomingQueue = new Vector();

    /** Host communication commands. */
    private Vector commandQueue = new Vector();

    /**
     * The session id. It is set iff a stateful session has been established.
     */
    private String sessionId = null;

    /** The upload offset. */
    private int uploadOffset = 0;

    // Outgoing (push client requests) commands: { Integer reqId, byte[] data }
    private Vector outgoingQueue = new Vector();   

    //--------------------------------------------------------------------------

    /** Used to write custom packets. */
    public ByteArrayOutputStream requestBuffer = null;
    public DataOutputStream requestStream = null;

  //--------------------------------------------------------------------------

    /** Used to read a j2play response. */
    public ByteArrayInputStream responseBuffer = null;
    public DataInputStream responseStream = null;

    //--------------------------------------------------------------------------

    //////////////////////////////
    // PUBLIC STATICS AND UTILITY.
    //////////////////////////////

    /**
     * Static accessor of the singleton instance.
     * 
     * @return ServerConnection instance
     */
    public static ServerConnection getInstance() {

        // Created on the first call and reused afterwards.
        if ( instance == null )
        {
            instance = new ServerConnection();
        }
        return instance;
    }

    /**
     * Auxiliary substitute for sync methods.
     * 
     * @param monitor
     *            to wait on
     * @param msecs
     *            to pass to monitor.wait()
     */
    private static void waitOn( final Object monitor, final int msecs ) {

        try
        {
            // The caller must hold the monitor's lock. A value of 0 waits until notified. An
            // interrupt ends the wait silently, so callers check their own condition afterwards.
            monitor.wait( msecs );
        }
        catch ( InterruptedException e )
        {
            // Ignore.
        }
    }   
   
    //--------------------------------------------------------------------------

    /////////////////
    // INITIALIZATION
    ////////////////

    /**
     * Constructor.
     */
    private ServerConnection() {

        // Empty.
    }

    /**
     * Sets the configuration parameters: URL and values for various network
     * identifiers.
     * 
     * @param baseUrl
     *            of j2play communication
     * @param networkId
     *            the network identifier
     * @param gameId
     *            the game identifier
     * @param subId
     *            the subidentifier (not used)
     * @throws NullPointerException
     *             if baseUrl or networkId is null
     */
    public final void configure( final String baseUrl, final String networkId,
            final int gameId, final String subId ) throws NullPointerException {

        // subId is accepted but never stored.
        if ( baseUrl == null || networkId == null )
        {
            throw new NullPointerException();
        }

        this.baseUrl = baseUrl;
        this.networkId = networkId;
        this.gameId = gameId;
    }

    //--------------------------------------------------------------------------

    //////////////////////
    // THREAD COORDINATION.
    /////////////////////

    /**
     * Whether the communication threads are running.
     * 
     * @return true if the threads are running
     */
    public final boolean isActive() {

        return state == 1;
    }

    /**
     * Starts the communication threads. The instance must have been configured
     * via a call to {@link #configure(String,String,int,String) configure}
     * prior to calling this method.
     */
    public final void start() {

        synchronized ( stateLock )
        {
            // Threads are created only from the closed state. From state 2 this call only wakes
            // the existing threads through notifyAll.
            if ( state == 0 )
            {
                startThread( (byte) 0 ); // process inbound commands
                startThread( (byte) 1 ); // process outbound commands			
            }
            state = 1;
            stateLock.notifyAll();
        }
    }

    /**
     * Asks the communication threads to stop.
     */
    public final void stop() {

        synchronized ( stateLock )
        {
            // This does not join the threads. Each one leaves its loop at its next awaitActive
            // call, and the outgoing thread then runs resetSession.
            state = 0;
            stateLock.notifyAll();
        }
    }

    /**
     * Starts a communication thread.
     * 
     * @param threadCommand
     *            to process in the communication thread.
     */
    private Thread startThread( final byte threadCommand ) {

        // This is a handshake over the single threadCommand field. The lock is held from before
        // thread.start() until wait releases it, and run() needs the same lock to read the field
        // and notify. So the notify cannot be lost, and the second startThread cannot overwrite
        // the field before the first thread has read it.
        synchronized ( threadLock )
        {
            this.threadCommand = threadCommand;
            final Thread thread = new Thread( this );
            thread.start();
            waitOn( threadLock, 0 ); // wait for initialization
            return thread;
        }
    }

    /**
     * Blocks while the communication is suspended.
     * 
     * @return <code>true</code> if the communication threads should continue
     *         running, <code>false</code> otherwise
     */
    private boolean awaitActive() {

        synchronized ( stateLock )
        {
            while ( state == 2 )
            {
                waitOn( stateLock, 0 );
            }
            return state == 1;
        }
    }

    /**
     * Main body of the communication threads.
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run() {

        final byte threadCommand;
        synchronized ( threadLock )
        {
            threadCommand = this.threadCommand;
            threadLock.notify(); // notify startThread that we've started
        }

        // Any other value ends the thread at once.
        switch ( threadCommand )
        {
        case 0 :
            processIncoming();
            break;
        case 1 :
            processCommands();
            break;
        }
    }

    //--------------------------------------------------------------------------

    ///////////////////////////////////////////////////////
    // INCOMING PUSH COMMANDS AND REQUEST-RESPONSE ROUTING.
    ///////////////////////////////////////////////////////

    /**
     * Incoming communication thread. Dispatches incoming push commands to their
     * respective local data models.
     */
    private void processIncoming() {

        while ( awaitActive() )
        {
            byte[] buffer = null;
            synchronized ( incomingQueue )
            {
                // The 1000 ms timeout lets the loop return to awaitActive and exit after stop(),
                // even when nothing arrives.
                if ( incomingQueue.isEmpty() )
                {
                    // Timeout to ensure resumption.
                    waitOn( incomingQueue, 1000 );
                }
                if ( !incomingQueue.isEmpty() )
                {
                    // Packets are taken in FIFO order under the lock but dispatched outside it, so
                    // enqueueIncoming is never blocked by a slow handler.
                    buffer = (byte[]) incomingQueue.elementAt( 0 );
                    incomingQueue.removeElementAt( 0 );
                }
            }
            // Dispatch command to data model.
            if ( buffer != null )
            {
                // A packet too short for the fields its handler reads is dropped whole.
                try
                {
                    final ByteArrayInputStream baStream = new ByteArrayInputStream(
                            buffer );
                    final DataInputStream dataStream = new DataInputStream(
                            baStream );
                    final byte command = dataStream.readByte();
                    switch ( command )
                    {

                    case 64 :
                    case 65 :
                    case 66 :
                    case 67 :
                    case 73 :
                        Channel.dispatch( command, dataStream );
                        break;
                    case 69 :
                    case 70 :
                    case 72 :
                    case 76 :
                        MessageList.dispatch( command, dataStream );
                        break;
                    case 71 :
                        handleEvent( dataStream );
                        break;
                    case 74 :
                        InboxStore.dispatch( command, dataStream );
                        break;
                    default : // nothing
                    }
                    dataStream.close();
                    baStream.close();
                }
                catch ( IOException e )
                {
                    // Malformed packet; ignored.
                }
            }
        }
    }

    /**
     * Handles an event command by notifying the listeners.
     * 
     * @param input
     *            the packet input stream
     * @throws IOException
     *             if reading fails
     */
    private void handleEvent( final DataInputStream input ) throws IOException {

        // Listener code 4 receives { String, String, Date }, with the Date built from a
        // millisecond value.
        notifyListeners( 4,
                new Object[] { input.readUTF(), input.readUTF(),
                        new Date( input.readLong() ) } );
    }

    /**
     * Handles a packet that may have to be routed to the actual request sender,
     * or buffered because it arrived out of order.
     */
    private void storeSequenced( final int packetCounter, final int requestId,
            final byte[] buffer ) {

        synchronized ( orderedQueue )
        {
            // Packets older than the current sequence number are ignored.
            if ( packetCounter >= sequenceNumber )
            {
                // Process out of order commands.
                if ( packetCounter != sequenceNumber )
                {
                    // A response reaches its sender at once, even out of order. The packet is
                    // still buffered, so the counter can later step past it.
                    if ( requestId != -1 )
                    {
                        deliverResponse( requestId, buffer );
                    }
                    // Insert new command in sequence.
                    int i;
                    // This keeps orderedQueue sorted by ascending counter. A counter already
                    // present is a duplicate and is not inserted.
                    for ( i = 0 ; i < orderedQueue.size() ; i++ )
                    {
                        final Object[] command = (Object[]) orderedQueue
                                .elementAt( i );
                        final int index = ( (Integer) command[ 0 ] )
                                .intValue();
                        if ( index > packetCounter )
                        {
                            orderedQueue.insertElementAt( new Object[] {
                                    new Integer( packetCounter ),
                                    new Integer( requestId ), buffer }, i );
                            break;
                        }
                        else if ( index == packetCounter )
                        {
                            // Duplicate command; discard it.
                            break;
                        }
                    }
                    // i equals size only when the loop ended without a break, meaning every
                    // buffered counter is smaller.
                    if ( i == orderedQueue.size() )
                    {
                        orderedQueue.addElement( new Object[] {
                                new Integer( packetCounter ),
                                new Integer( requestId ), buffer } );
                    }
                }

                // Process in order command.
                else
                {
                    // Example: with sequenceNumber 5 and packets 7 and 6 buffered, the arrival of
                    // 5 delivers it and bumps the counter to 6. It then drains 6 and 7, leaving 8.
                    if ( requestId != -1 )
                    {
                        deliverResponse( requestId, buffer );
                    }
                    else
                    {
                        enqueueIncoming( buffer );
                    }
                    // Bump the command counter.
                    sequenceNumber++;
                    // Check if there are out of order commands to process.
                    while ( !orderedQueue.isEmpty()
                            && ( (Integer) ( (Object[]) orderedQueue
                                    .elementAt( 0 ) )[ 0 ] ).intValue() == sequenceNumber )
                    {
                        final Object[] command = (Object[]) orderedQueue
                                .elementAt( 0 );
                        orderedQueue.removeElementAt( 0 );
                        // Buffered responses were already delivered on arrival, so only push
                        // commands (request id -1) are enqueued here.
                        if ( ( (Integer) command[ 1 ] ).intValue() == -1 )
                        {
                            enqueueIncoming( (byte[]) command[ 2 ] );
                        }
                        sequenceNumber++;
                    }
                }
            }
        }
    }

    /**
     * Adds a push command for processing by the incoming communication thread.
     * This method wakes up the thread if it is sleeping.
     */
    private void enqueueIncoming( final byte[] response ) {

        synchronized ( incomingQueue )
        {
            incomingQueue.addElement( response );
            incomingQueue.notify();
        }
    }

    /**
     * Delivers a command response to its sender.
     * 
     * @param requestId
     *            the request id
     * @param data
     *            the response
     */
    private void deliverResponse( final int requestId, final byte[] data ) {

        // The lock order is pendingResponses, then the waiter. sendRequest never holds the waiter
        // while taking pendingResponses, so the two cannot deadlock.
        final Integer rId = new Integer( requestId );
        synchronized ( pendingResponses )
        {
            Object w;
            // Only a registered sender gets data, so a response arriving after its sender timed
            // out is dropped. The waiter is replaced by the byte[], which lets sendRequest tell a
            // response from a timeout by its type.
            if ( ( w = pendingResponses.get( rId ) ) != null )
            {
                pendingResponses.put( rId, data );
                synchronized ( w )
                {
                    w.notify();
                }
            }
        }
    }

    /**
     * Wakes all command senders waiting on a response.
     */
    private void wakeAllWaiters() {

        synchronized ( pendingResponses )
        {
            // Woken senders whose entry still holds their waiter remove it and return null.
            // Entries already holding a byte[] get a harmless notify.
            for ( final Enumeration e = pendingResponses.elements() ; e
                    .hasMoreElements() ; )
            {
                Object w;
                if ( ( w = e.nextElement() ) != null )
                {
                    synchronized ( w )
                    {
                        w.notify();
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    ///////////////////////////////////
    // OUTGOING REQUESTS AND RESPONSES.
    //////////////////////////////////

    /**
     * Creates a new request id, associates it with a wait monitor and queues a
     * client request.
     * 
     * @param timeout
     *            for the response
     * @param waiter
     *            a wait monitor (<code>null</code> to make one up and discard
     *            it)
     * @param request
     *            the command
     * @param jPodResult
     *            if nonzero, an acknowledgement with this code and the
     *            outcome is queued for the same request id
     * @return response, or <code>null</code> if none arrived
     */
    public final byte[] sendRequest( final int timeout, Object waiter,
            final byte[] request, final byte jPodResult ) {

        Object response = null;
        if ( waiter == null )
        {
            waiter = new Object();
        }
        final Integer rId = new Integer( nextRequestId() );
        synchronized ( pendingResponses )
        {
            // Register ourselves in the response dispatch tables.
            pendingResponses.put( rId, waiter );
        }
        // The command is queued while this thread holds the waiter's lock, so deliverResponse
        // cannot notify before waitOn starts waiting. A timeout of 0 waits until notified.
        synchronized ( waiter )
        {
            // Queue command and wait for the response.
            queueOutgoing( rId, request );
            waitOn( waiter, timeout );
        }
        // Deregister from the response dispatch tables.
        synchronized ( pendingResponses )
        {
            // The entry is removed on every path, so deliverResponse drops any later response for
            // this id.
            response = pendingResponses.remove( rId );
        }
        // Acknowledge with 1 if a response arrived, -1 otherwise.
        if ( jPodResult != 0 )
        {
            int outcome = 0;
            if ( response instanceof byte[] )
            {
                outcome = 1;
            }
            else
            {
                outcome = -1;
            }
            // The acknowledgement reuses the request id: { jPodResult, 1 } after a response, {
            // jPodResult, -1 } after a timeout.
            queueOutgoing( rId, new byte[] { jPodResult, (byte) outcome } );
        }
        if ( response instanceof byte[] )
        {
            return (byte[]) response;
        }
        else
        {
            return null;
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Wrapper for initiating a stateful session. Queues a login command for
     * the outgoing thread and waits for its result.
     * 
     * @param timeout
     *            how long to wait for the login result
     * @return <code>true</code> if a stateful session was obtained
     * @throws IOException
     *             if no result arrived in time
     */
    private boolean requestLogin( final int timeout ) throws IOException {

        // Send a login command.
        final byte result = submitCommand( timeout, new Object[] {
                new Byte( (byte) 11 ), null } );
        // The status comes from the command's last slot. submitCommand throws IOException when no
        // status was stored in time.
        if ( result == 1 )
        {
            return true;
        }
        else
        {
            
            return false;
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Wrapper for creating a new game session. If necessary, performs a login
     * before the actual request.
     * 
     * @param timeout
     *            controls when to stop waiting for a response
     * @param sessionName
     *            optional session name
     * @param password
     *            optional session password
     * @param gameData
     *            data sent with the request
     * @param seats
     *            optional seats string
     * @return <code>true</code> if the call was successful
     * @throws IOException
     *             connection error
     */
    public final boolean createSession( final int timeout,
            final String sessionName, final String password,
            final String gameData, final String seats ) throws IOException {

        // Step 1: make sure we're logged in.
        if ( sessionId == null )
        {
            // Login happens once. Later calls reuse sessionId until resetSession clears it.
            if ( !requestLogin( timeout ) )
            {
                return false; // login failed, we're probably offline
            }
        }

        // Step 2: send actual game initialization parameters.
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream dataStream = new DataOutputStream( byteStream );
        dataStream.writeByte( 42 ); // command selector
        // Each optional string is preceded by a boolean flag, so the reader knows whether the
        // string follows.
        dataStream.writeBoolean( sessionName != null ); // sessionName flag
        if ( sessionName != null )
        {
            dataStream.writeUTF( sessionName ); // optional sessionName
        }
        dataStream.writeBoolean( password != null ); // session password flag
        if ( password != null )
        {
            dataStream.writeUTF( password ); // session password
        }
        dataStream.writeUTF( gameData );
        dataStream.writeBoolean( seats != null ); // seats string flag
        if ( seats != null )
        {
            dataStream.writeUTF( seats ); // seats string
        }
        dataStream.writeUTF( String.valueOf( gameId ) ); // game id
        dataStream.writeUTF( networkId ); // network id
        final String userName = NameList.getInstance().name;
        // The user name is sent only when a session name is also given.
        dataStream.writeBoolean( sessionName != null && userName != null );
        if ( sessionName != null && userName != null )
        {
            dataStream.writeUTF( userName );
        }
        dataStream.close();
        byteStream.close();

        boolean response = false;
        final byte[] createResponse;
        if ( ( createResponse = sendRequest( timeout, null, byteStream
                .toByteArray(), (byte) 0 ) ) != null )
        {

            openInput( createResponse );
            // Only status 1 reads the rest of the body. Any other status leaves the result false.
            switch ( responseStream.readByte() )
            {

            case 1 :
                response = true;
                // Two unused fields.
                responseStream.readUTF();
                responseStream.readUTF();
                // Session ID.
                sessionId = responseStream.readUTF();
                // Set only on success. ScoreSession.closeSession checks it to see whether a
                // session exists.
                this.sessionName = sessionName;
                // Name list.
                final NameList nameList = NameList.getInstance();
                synchronized ( nameList )
                {
                    // A new table replaces the old one, so names from an earlier session do not
                    // carry over. A missing or non-numeric server.time then makes parseLong throw
                    // NumberFormatException out of this method.
                    nameList.values = new Hashtable();
                    nameList.load( responseStream, nameList.values );
                }
                // The server time is parsed but not used.
                Long.parseLong( (String) nameList.values.get( "server.time" ) );
                // Message list.
                final MessageList msgList = MessageList.getInstance();
                synchronized ( msgList )
                {
                    msgList.load( responseStream );
                }
                break;
            }
            closeStreams();
        }
        return response;
    }

    //--------------------------------------------------------------------------

    /**
     * Sends a stateful request with the session id and stream offset to the
     * game host, and returns the server response.
     * 
     * @param timeout
     *            when communication with j2play should back off
     * @return <code>true</code> if server response was positive
     * @throws IOException
     *             j2play error
     */
    public final boolean pollUpdates( final int timeout ) throws IOException {

        // Construct packet.
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream dataStream = new DataOutputStream( byteStream );
        dataStream.writeByte( 43 ); // command selector
        // writeUTF throws NullPointerException if no session id has been obtained. The stream
        // offset is the next expected packet counter.
        dataStream.writeUTF( sessionId ); // session id
        dataStream.writeInt( sequenceNumber ); // stream offset
        dataStream.close();
        byteStream.close();

        boolean response = false;
        final byte[] pollResponse;
        if ( ( pollResponse = sendRequest( timeout, null, byteStream
                .toByteArray(), (byte) 0 ) ) != null )
        {

            // Result code.
            openInput( pollResponse );
            response = responseStream.readByte() == 1;
            closeStreams();
        }
        return response;
    }

    //--------------------------------------------------------------------------

    /**
     * Wrapper for joining an existing game session. If necessary, performs a
     * login before the actual request.
     *
     * @param timeout
     *            controls when to stop waiting for a response
     * @param sessionName
     *            the session name
     * @param password
     *            the session password
     * @return <code>true</code> if the call was successful
     * @throws IOException
     *             connection error
     */
    public final boolean joinSession( final int timeout,
            final String sessionName, final String password ) throws IOException {

        // Step 1: make sure we're logged in.
        if ( sessionId == null )
        {
            if ( !requestLogin( timeout ) )
            {
                return false; // login failed, we're probably offline
            }
        }

        // Step 2: send joinSession command.
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final DataOutputStream dataStream = new DataOutputStream( byteStream );
        dataStream.writeByte( 41 ); // command selector
        // Unlike createSession, the name and password are required here, because writeUTF throws
        // NullPointerException on null.
        dataStream.writeUTF( sessionName ); // session name
        dataStream.writeUTF( password ); // session password
        dataStream.writeBoolean( false ); // vars requested
        dataStream.close();
        byteStream.close();

        boolean response = false;
        final byte[] joinResponse;
        if ( ( joinResponse = sendRequest( timeout, null, byteStream
                .toByteArray(), (byte) 0 ) ) != null )
        {

            openInput( joinResponse );
            response = responseStream.readByte() == 1;
            closeStreams();
        }
        return response;
    }

    //--------------------------------------------------------------------------

    ////////////////////////////////////////////
    // j2play-SPECIFIC COMMUNICATION COMMANDS.
    ////////////////////////////////////////////

    /**
     * Generates the next request id.
     * 
     * @return a non-negative integer
     */
    private int nextRequestId() {

        synchronized ( counterLock )
        {
            // Taken under the lock, so concurrent senders never share an id.
            return requestCounter++;
        }
    }

    /**
     * Queues a client request for processing by the outgoing communication
     * thread. This method wakes up the thread if it is sleeping.
     */

    private void queueOutgoing( final Integer rId, final byte[] request ) {

        synchronized ( outgoingQueue )
        {
            outgoingQueue.addElement( new Object[] { rId, request } );
            outgoingQueue.notify();
        }
    }

    /**
     * Submits a client request for processing by the outgoing communication
     * thread, and waits for completion. This method wakes up the thread if it
     * is sleeping.
     * 
     * @param timeout
     *            for the response
     * @param command
     *            the request
     * @throws IOException
     *             if no result was stored in time
     */
    private byte submitCommand( final int timeout, final Object[] command )
            throws IOException {

        // The command is locked first and then queued. handleLogin runs inside
        // synchronized(command) on the outgoing thread, so its notify cannot happen before this
        // wait begins.
        Byte status = null;
        // Wait for j2play communication.
        synchronized ( command )
        {
            // Queue command.
            synchronized ( commandQueue )
            {
                commandQueue.addElement( command );
                commandQueue.notify();
            }
            // Wait for response.
            waitOn( command, timeout );
            // Retrieve response.
            status = (Byte) command[ command.length - 1 ];
        }
        // Null means the outgoing thread failed or stored no status in time.
        if ( status == null )
        {
            throw new IOException();
        }
        return status.byteValue();
    }

    /**
     * The outgoing communication thread. Provides a single-step outgoing queue
     * processor, and manages the stateful session.
     */
    private void processCommands() {

        while ( awaitActive() )
        {
            Object[] command = null;
            synchronized ( commandQueue )
            {
                // One command is handled per pass. When none is waiting, a single update round
                // runs instead.
                if ( !commandQueue.isEmpty() )
                {
                    command = (Object[]) commandQueue.elementAt( 0 );
                    commandQueue.removeElementAt( 0 );
                }
            }
            if ( command == null )
            {
                flushOutgoing();
            }
            else
            {
                // Holding the command's lock here is what allows handleLogin to call notify on it.
                synchronized ( command )
                {
                    // Send request.
                    final byte requestType = ( (Byte) command[ 0 ] )
                            .byteValue();
                    switch ( requestType )
                    {
                    case 11 : // Login request.
                        handleLogin( command );
                        break;
                    }
                }
            }
        }
        // Suspend the communication.
        resetSession();
    }

    /**
     * Sends login request and stores the session id.
     */
    private void handleLogin( final Object[] command ) {

        try
        {
            // Do nothing if already logged in.
            if ( sessionId == null )
            {
                // If sessionId is already set, no status is written, and the waiting submitCommand
                // throws IOException.
                beginPacket( (byte) 11 ); // login request
                openInput( postRequest( baseUrl, endPacket() ) );
                // Interpret response.
                final byte status = responseStream.readByte();
                if ( status == 1 )
                {
                    sessionId = responseStream.readUTF();
                }
                // Whatever status arrives is stored, so the sender sees the host's code. Only
                // status 1 also sets sessionId.
                command[ command.length - 1 ] = new Byte( status );
                closeStreams();
            }
        }
        catch ( Exception e ) // the waiting sender sees no result
        {
        }
        finally
        {
            // This runs on every path, including exceptions, so the sender is woken without
            // waiting out its timeout. On an exception the status slot stays null.
            command.notify();
        }
    }

    /**
     * Resets the communication state of this connection, but doesn't clear
     * current session configuration.
     */
    private void resetSession() {

        // outgoingQueue and uploadOffset are kept, so requests still queued are sent again in the
        // next session.
        sessionId = null;
        sessionName = null;
        sequenceNumber = 0;
        orderedQueue.removeAllElements();
        Channel.releaseAll();
        // Blocked senders return null now instead of waiting out their timeouts.
        wakeAllWaiters();
    }

    /**
     * Flushes the outgoing commands queue.
     */
    private void flushOutgoing() {

        try
        {
            // Ensure login.
            if ( sessionId == null )
            {
                // Back off as long as there are no commands.
                synchronized ( commandQueue )
                {
                    // Queuing a command notifies commandQueue, so a login request ends this wait
                    // early. Returning lets processCommands re-check the state and pick up the
                    // command.
                    waitOn( commandQueue, 1000 );
                }
                return;
            }
            // Write packet header.
            beginPacket( (byte) 3 ); // update request
            // recordHeader:
            requestStream.writeUTF( sessionId ); // session id
            requestStream.writeInt( sequenceNumber ); // stream offset

            // Write upload data.
            int uploadCount = 0;
            synchronized ( outgoingQueue )
            {
                // The wait releases the lock, so queueOutgoing can add an entry and notify during
                // the 5000 ms.
                if ( outgoingQueue.isEmpty() )
                {
                    // Wait up to 5000 ms for upload data.
                    waitOn( outgoingQueue, 5000 );
                }
                // Entries stay queued until the host answers 1. After a failure they are sent
                // again with the same offsets.
                uploadCount = outgoingQueue.size();
                requestStream.writeInt( uploadCount ); // update record count
                // Send queue content: { Integer reqId, byte[] data }
                for ( int c = 0 ; c < uploadCount ; c++ )
                {
                    // Each record carries a running offset. With uploadOffset 10 and three entries
                    // queued, they go out as 10, 11 and 12, and uploadOffset becomes 13 on
                    // success.
                    final Object[] message = (Object[]) outgoingQueue
                            .elementAt( c );
                    // updateRecord:
                    requestStream.writeInt( uploadOffset + c );
                    requestStream.writeInt( ( (Integer) message[ 0 ] )
                            .intValue() ); // request id
                    requestStream.writeShort( ( (byte[]) message[ 1 ] ).length ); // data
                    // length
                    requestStream.write( (byte[]) message[ 1 ] ); // data
                }
            }
            // Send request.
            openInput( postRequest( baseUrl, endPacket() ) );
            // Interpret response.
            final byte status = responseStream.readByte();
            if ( status == 1 )
            { // Server ready to accept.
                notifyListeners( 2, null ); // notify that we're connected
                synchronized ( outgoingQueue )
                {
                    // Removing from the front is sound because only this thread removes entries.
                    // Other threads only append behind the uploadCount entries just sent.
                    for ( int c = 0 ; c < uploadCount ; c++ )
                    {
                        outgoingQueue.removeElementAt( 0 );
                    }
                }
                uploadOffset += uploadCount;
                // The queue is trimmed before the download is read, so a bad update record does
                // not cause the upload to be sent again.
                readUpdates( responseStream );
            }
            else
            { // Invalid session id or upload count error.
                // Any other status drops the session. Later rounds wait until a new login sets
                // sessionId.
                resetSession();
                notifyListeners( 1, null );
            }
            closeStreams();
        }
        catch ( final Exception e )
        {
            // Listener codes: 2 after an accepted round, 1 after a rejected one, 3 after any
            // exception.
            notifyListeners( 3, null );
        }
    }

    /**
     * Reads the update records of a j2play response and passes each one on
     * for sequencing.
     */
    private void readUpdates( final DataInputStream input ) throws IOException {

        final int downloadCount = input.readInt();
        for ( int c = 0 ; c < downloadCount ; c++ )
        {
            final int packetCounter = input.readInt();
            final int requestId = input.readInt();

            final short dataLength = input.readShort();
            final byte[] buffer;
            // A record shorter than its stated length aborts the rest of the batch with
            // IOException.
            if ( readFully( input, buffer = new byte[ dataLength ] ) != buffer.length )
            {
                throw new IOException();
            }
            storeSequenced( packetCounter, requestId, buffer );
        }
    }

    //--------------------------------------------------------------------------

    ////////////////////////
    // j2play-POST REQUEST.
    ////////////////////////

    /**
     * Posts a j2play packet over HTTP.
     * 
     * @return posted response (without HTTP message header), or
     *         <code>null</code> if it was incomplete
     * @throws IOException
     *             if any error occurs reading or writing data
     */
    private byte[] postRequest( final String url, final byte[] data )
            throws IOException {

        HttpConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        final byte[] response;

        try
        { // Set up HTTP connection.
            connection = (HttpConnection) Connector.open( url );
            connection.setRequestMethod( HttpConnection.POST );
            connection.setRequestProperty( "content-length", String
                    .valueOf( data.length ) );

            output = connection.openOutputStream();
            output.write( data );
            output.flush();
            output.close();
            // Nulled after closing so the finally block does not close it a second time.
            output = null;

            // Verify server response.
            final int status = connection.getResponseCode();
            final int total = (int) connection.getLength();
            // An unknown length (-1) is rejected along with non-2xx codes, because the body is
            // read into a buffer of exactly that size.
            if ( status < 200 || 299 < status || total <= 0 )
            {
                throw new IOException();
            }
            // Read response.
            final byte[] buffer = new byte[ total ];
            input = connection.openInputStream();
            // A short body yields null rather than an exception. Callers that pass it to openInput
            // then fail there.
            response = readFully( input, buffer ) == buffer.length ? buffer
                    : null;
        }
        finally
        {
            try
            {
                if ( output != null )
                {
                    output.close();
                }
            }
            catch ( IOException e )
            {
                // Cannot resolve.
            }
            try
            {
                if ( input != null )
                {
                    input.close();
                }
            }
            catch ( IOException e )
            {
                // Cannot resolve.
            }
            try
            {
                if ( connection != null )
                {
                    connection.close();
                }
            }
            catch ( IOException e )
            {
                // Cannot resolve.
            }
        }
        return response;
    }

    //--------------------------------------------------------------------------

    /////////////////////////////
    // j2play INPUT AND OUTPUT.
    /////////////////////////////

    private void beginPacket( final byte method ) throws IOException {

        // Create new data output stream header.
        requestBuffer = new ByteArrayOutputStream();
        // Each packet gets a fresh buffer, so nothing from an earlier packet remains.
        requestStream = new DataOutputStream( requestBuffer );
        // Write new packet header.
        requestStream.writeByte( 62 ); // PROTOCOL_VERSION [3E]
        requestStream.writeByte( 9 ); // PROTOCOL_NUMBER [09]
        requestStream.writeByte( method );
    }

    private byte[] endPacket() throws IOException {

        requestStream.close();
        requestBuffer.close();
        // toByteArray still works after close, because closing a ByteArrayOutputStream has no
        // effect.
        return requestBuffer.toByteArray();
    }

    private void openInput( final byte[] buffer ) {

        responseBuffer = new ByteArrayInputStream( buffer );
        responseStream = new DataInputStream( responseBuffer );
    }

    /**
     * Closes the j2play response streams.
     * 
     * @throws IOException
     *             if one of the streams fails to close
     */
    private void closeStreams() throws IOException {

        responseStream.close();
        responseBuffer.close();
    }

    /**
     * Reads from this stream until the byte array is full, or the stream ends.
     * 
     * @return the number of bytes read
     * @throws IOException
     *             if any I/O error occurs reading data
     */
    private static int readFully( final InputStream input, final byte[] b )
            throws IOException {

        int total = 0;
        int n = 0;
        // read may return fewer bytes than requested, so this loops. The result is below b.length
        // only when the stream ended first, and an empty array returns 0 at once.
        while ( total < b.length && ( n = input.read( b, total, b.length
                - total ) ) != -1 )
        {
            total += n;
        }
        return total;
    }
}
