/*
 * Accepts a socket opened by an on-premise host and either answers a health probe or pairs the
 * socket with a client waiting on the same connector id. run completes a server-side TLS handshake
 * when the socket is an SSLSocket, then handleConnection reads the header block with readHeaders,
 * feeds it to the shared HttpHeaderParser and picks a reply. A pairing goes through
 * attachWaitingClient, which polls a waiting DDHybridOpConnectionSocketFactory from
 * WaitingConnectionsCleaner, writes a 200 or 101 status carrying the waiting count, and hands the
 * socket to that factory. On every other path, handleConnection's finally block closes the socket.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.BaseMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

/**
* Handles a socket opened by an on-premise host: reads its HTTP headers and hands the socket
* to a client waiting for the same connector.
*/
public class PooledSocketHandler implements Runnable
{
  /**
   * Socket being served; set by the constructor or setSocket before run, and set to null when run
   * closes it after a handshake failure.
   */
  private Socket socket;

  /**
   * Reused by every handleConnection call on this instance, so its fields hold the values from the
   * last parsed header block.
   */
  private final HttpHeaderParser headerParser = new HttpHeaderParser();

  /**
   * Step by which readHeaders grows its header buffer, which also sets the buffer's starting size.
   */
  private final int bufferSize = 2048;
  /**
   * With bufferSize at 2048 this is 16384; readHeaders throws rather than grow a buffer of this
   * length.
   */
  private final int maxHeaderSize = 8 * bufferSize;
  /**
   * Header sent to the host with each 400, 200 or 101 reply, telling it how many clients are
   * waiting.
   */
  final static String waitingCountHeader = "x-datadirect-opas-waiting-count";
  private static final Logger logger = Logger.getLogger( "datadirect.jdbc.ddhybrid.onpremise.common");

  /// Default instance
  public PooledSocketHandler(){
  }

  /// Creates a handler for the given socket
  public PooledSocketHandler(Socket newSocket){
    socket = newSocket;
  }
  
  public void setSocket(Socket newSocket){
    socket = newSocket;
  }

  /**
   * Response handler for pooled socket connections
   */
  @Override
  public void run()
  {
    try {
        // The handshake runs in server mode because the host opened this connection.
        if( socket instanceof javax.net.ssl.SSLSocket) {
            ((javax.net.ssl.SSLSocket) socket).setUseClientMode( false);
            ((javax.net.ssl.SSLSocket) socket).startHandshake();
          }
      // handleConnection declares no checked exception, so an IOException caught below comes from
      // the handshake.
      handleConnection(socket);
    }
    catch( IOException ioex) {
      try {
        if( !socket.isClosed()) {
          socket.close();
        }
        // Dropping the reference keeps a closed socket from being reused through this handler.
        socket = null;
      }
      catch( IOException ioex2) {
        // Only a failure of the close itself is logged, and the log text is the handshake error's
        // message.
        if( logger.isLoggable( Level.WARNING)) {
          logger.logp( Level.WARNING, logger.getName(), "run", "IOException closing socket after handshake error, " + ioex.getMessage());
        }
      }
    }
  }

  public void handleConnection( Socket socket)
  {
    if( logger.isLoggable( Level.FINEST)) {
      logger.logp( Level.FINEST, logger.getName(), "makeHostConnection", "On-Premise host is responding to connection request.");
    }
    // Cleared only when attachWaitingClient hands the socket to a waiting client; on every other
    // path the finally block closes it.
    boolean closeOnExit = true;
    try {
      try {
        // An unconnected socket is only logged; no headers are read and the finally block closes
        // it.
        if( ! socket.isConnected()) {
          if( logger.isLoggable( Level.INFO)) {
            logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "On-Premise host client socket is disconnected [remote-address="
                                                + socket.getRemoteSocketAddress().toString() + "][remote-port=" + socket.getPort() + "]");
          }
        }
        else {
          // Returns at the blank line that ends the headers or at end of stream; a block past
          // 16384 bytes throws an IOException that the catch below logs.
          String responseStr = readHeaders( socket);
          headerParser.parse( responseStr);
          // A health probe gets a bare 200 and no connector lookup.
          if( null != headerParser.healthProbe) {
            socket.getOutputStream().write( "HTTP/1.1 200 OK\r\n\r\n".getBytes( "UTF8"));
          }
          else {
           if( logger.isLoggable( Level.INFO)) {
              logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "HTTP headers from on-premise host initial connection, "
                                                        + responseStr.replace( "\r\n", "<CRLF>"));
            }
            String connectorId = headerParser.opasHostId;
            String opdasName =   headerParser.opDasService;
            // An empty service name counts as absent, so a default message can replace it before
            // it is reported.
            if (null != opdasName && 0 == opdasName.length()){
              opdasName = null;
            }
            if( logger.isLoggable( Level.FINE)) {
              logger.logp( Level.FINE, logger.getName(), "makeHostConnection", "On-Premise [connectorId=" + connectorId
                           + "[connector-name=" + (null == opdasName ? "null" : opdasName) + "]");
            }
            // A parsed header with a connector id tries to attach. A parsed header whose attach
            // fails gets a 400. A failed parse with a nonempty id is reported to a waiting client.
            // Anything else is only logged.
            boolean headerResult = headerParser.success;
            // Assign client connected to HOST id
            if( null != connectorId && headerResult
                  && attachWaitingClient( socket, connectorId, headerParser.opDataHostService, null != headerParser.opcHost)) {
              closeOnExit = false;
            }
            else if( headerResult && null != connectorId) {
              // Reached when no client took the socket, including when attachWaitingClient failed
              // to write its status; the host is told 0 clients are waiting.
              socket.getOutputStream().write( ("HTTP/1.1 400 Bad Request\r\n" + waitingCountHeader + ":0\r\n\r\n").getBytes( "UTF8"));
            }
            else if( ! headerResult && null != connectorId && ! connectorId.isEmpty()) {
              if( logger.isLoggable( Level.INFO)) {
                logger.logp( Level.INFO, logger.getName(), "makeHostConnection",
                    "On-Premise Host does not support this request or could not connect to the OPDAS[host-device-id=" + connectorId
                     + "][host-address=" + socket.getInetAddress().toString() + ":" + socket.getPort() + "]");
              }
              // Get waiting client otherwise notify error
              DDHybridOpConnectionSocketFactory factory = WaitingConnectionsCleaner.pollWaiting( connectorId);
              // Only the one polled client hears of the failure; with none waiting, nothing is
              // reported and the socket is closed.
              if( null != factory) {
                if( null == opdasName) {
                  // The default service name is a message chosen by whether the factory reports a
                  // secure setup.
                  opdasName = factory.getMessages().getMessage( DDHybridOpConnectionSocketFactory.isSecure() ?
                      18019 : 18023, null, false);
                }
                factory.onError( 18011, 404, 18016, new String[] { connectorId, opdasName});
              }
            }
            else {
              if( logger.isLoggable( Level.INFO)) {
                logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "Invalid response header was received from on premise host, [remote-socket="
                          + socket.getRemoteSocketAddress().toString() + "]");
              }
            }
          }
        }
      }
      catch( SocketException se) {
        if( logger.isLoggable( Level.INFO)) {
          logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "SocketException reading HTTP header from remote connection [remote-socket=" 
              + socket.getRemoteSocketAddress().toString() + "][exception=" + se.toString() + "]");
        }
      }
      catch( IOException ioex) {
        if( logger.isLoggable( Level.INFO)) {
          logger.logp( Level.INFO, logger.getName(), "makeHostConnection", "IOException reading HTTP headers from remote connection "
                                                                 + socket.getRemoteSocketAddress().toString() + ", " + ioex.toString());
        }
      }
    }
    finally {
      // Close socket in case of problems
      if( closeOnExit && ! socket.isClosed()) {
        // Errors on close are ignored because the socket is being discarded.
        try { socket.close();
        } catch( IOException ioex){
        }
      }
    }
  }

  /**
   * Hands the socket to a client waiting for the connector and sends the host a 200 or 101 status.
   * @param socket  socket opened by the on-premise host
   * @param connectorId  id of the on-premise connector
   * @param accessServer  access server name used in error messages, may be null
   * @param isProxy  true to answer with 101 instead of 200
   * @return true if a waiting client took the socket
   */
  static boolean attachWaitingClient( Socket socket, final String connectorId, final String accessServer, final boolean isProxy)
  {
    boolean attached = false;
    if( logger.isLoggable( Level.INFO)) {
      logger.logp( Level.INFO, logger.getName(), "connectWaitingClient", "Attempting to connect waiting On-Premise Client to On-Premise Host ID " + connectorId);
    }
    // A null result means no client is waiting for this connector, and the method returns false
    // without writing to the socket.
    DDHybridOpConnectionSocketFactory factory = WaitingConnectionsCleaner.pollWaiting( connectorId);
    if( null != factory) {
      // Send 200 OK response to waiting client
      DDHybridImplConnection connection = factory.getConnection();
      // From here on, this method logs to the waiting connection's logger rather than the class
      // logger.
      Logger logger = connection.logger;
      // Send response to source process via output socket to remote process
      int waitingCount = WaitingConnectionsCleaner.countWaiting(connectorId);
      final String responseHeader = "HTTP/1.1 " + (isProxy ? "101  Switching Protocols" : "200 OK") 
          + "\r\n" + waitingCountHeader + ":" + waitingCount + "\r\n\r\n";
      // Send 200 OK to waiting process
      if( logger.isLoggable( Level.INFO)) {
        logger.logp( Level.INFO, logger.getName(), connection.sessionId,
            "Returning HTTP status to OP connector, [connectorId= " + connectorId + "][host-result=" 
             + responseHeader.replace( "\r\n", "<CRLF>") + "][obj-id=" + factory.getObjectId() + "]");
      }
      try {
        OutputStream os = socket.getOutputStream();
        os.write( responseHeader.getBytes( "UTF8"));
        // Flushed before onConnected so the status is written before the socket changes hands.
        os.flush();
      }
      catch( IOException ioex) {
        // Log error and post to connecting client
        BaseMessages messages = factory.getMessages();
        // A null accessServer is replaced by a default message chosen by whether the factory
        // reports a secure setup.
        String infoMessage = null == accessServer ? messages.getMessage( DDHybridOpConnectionSocketFactory.isSecure() 
                                                ? 18020 : 18024, null, false) : accessServer;
        if( logger.isLoggable( Level.INFO)) {
          logger.logp( Level.INFO, logger.getName(), connection.sessionId, "IOException writing HTTP response to remote connection [access-server=" 
              + infoMessage + "][remote-address=" + socket.getRemoteSocketAddress().toString()
              + "][exception=" + ioex.toString() + "][obj-id=" + factory.getObjectId() + "]");
        }
        // Post error
        factory.onError( 18009, 500,
  			  18015, new String[] { "1", messages.getMessage(
  					  DDHybridOpConnectionSocketFactory.isSecure() ? 18025
  							  : 18026, null, false), connectorId, infoMessage });
        // The polled client has already received the error. false tells handleConnection that the
        // socket was not attached and must be closed.
        return false;
      }
      // Ownership of the socket passes to the factory here; the second argument says whether it is
      // a TLS socket.
      factory.onConnected( socket, (socket instanceof javax.net.ssl.SSLSocket));
      attached = true;
    }
    else {
      if( logger.isLoggable( Level.INFO)) {
        logger.logp( Level.INFO, logger.getName(), "connectWaitingClient", "No On-Premise Client waiting to connect to On-Premise Host [connectorId="
                     + connectorId + "][remote-address=" + socket.getRemoteSocketAddress().toString() + "]");
      }
    }
    return attached;
  }

  /**
   * Get response header from remote OPAS connection
   * @param socket  socket associated with connection
   * @return string containing HTTP headers
   * @throws IOException
   */
  final String readHeaders( Socket socket) throws IOException {
    // Track position in buffer
    int bufPos = 0;
    // Keeping 4 bytes spare lets a CR and the three bytes after it be stored with no bounds check:
    // a CR written at index 2043 puts the next three at 2044 to 2046, inside 2048.
    int maxBufferBeforeExpand = bufferSize - 4;
    byte[] myBuffer = new byte[ bufferSize];

    InputStream is = socket.getInputStream();

    readLoop:
    for(;;) {
      if( bufPos >= maxBufferBeforeExpand) {
        // The buffer grows 2048, 4096, and so on up to 16384; once a buffer of 16384 bytes reaches
        // the threshold, this throws instead.
        if( myBuffer.length >= maxHeaderSize) {
          throw new IOException( "HTTP headers longer than " + maxHeaderSize + " bytes");
        }
        // expand buffer
        byte[] oldBuffer = myBuffer;
        myBuffer = new byte[ myBuffer.length + bufferSize];
        // Only the bytes already filled are copied.
        System.arraycopy( oldBuffer, 0, myBuffer, 0, bufPos);
        // Keeps the threshold 4 below the new buffer length.
        maxBufferBeforeExpand += bufferSize;

      }
      // Reading one byte at a time consumes nothing past the final LF, leaving the rest of the
      // stream for whoever takes the socket.
      byte ch = (byte) is.read();
      // A -1 after the cast ends reading, and the bytes read so far are returned as they are.
      if( -1 == ch ) {
        break;
      }
      myBuffer[ bufPos++] = ch;
      // After a CR the next three bytes must be LF, CR, LF; position i = 1 expects CR and the
      // other two expect LF.
      if( 13 == ch ) {
        int i = 0;
        for( ; 3 > i; i += 1) {
          ch = (byte) is.read();
          if( -1 == ch ) {
            break readLoop;
          }
          myBuffer[ bufPos++] = ch;
          // Check for end of headers
          if( (1 == i ? 13 != ch : 10 != ch) ) {
            // A mismatched byte stays in the buffer and the outer loop goes on reading.
            break;
          }
        }
        // i reaches 3 only when all three matched, meaning CRLFCRLF was read.
        if( 3 == i ) {
          break;
        }
      }
    }
   
    // The returned text includes the final blank line.
    return new String( myBuffer, 0, bufPos, "UTF-8");
  }

  /**
   * Default settings
   */
  static class ConnectionDefaults
  {
    /**
     * Starts at 50; setMaxWaiting sets any int without a range check.
     */
    static int maxWaiting = 50;
    
    public static void setMaxWaiting( int count) 
    { 
      maxWaiting = count;
    }
    
    public static PooledSocketHandler newInstance()
    {
      // Always creates a new handler
      return new PooledSocketHandler();
    }
    
    /**
     * Handlers are not pooled, so nothing is done here
     * @param object  Object to recycle
     */
    public static void recycle( PooledSocketHandler object)
    {
      // do nothing
    }
 
  }
}
