package com.ellefen.jdbc.ddhybrid;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class OpHostListener extends Thread {

    volatile boolean shutdownRequested;
    volatile Thread activeListener;
    final int port;
    SSLServerSocketFactory sslSocketFactory;
    final boolean usingSsl;

    /**
     * Server socket accepting the connections from OPAS.
     */
    private ServerSocket serverSocket;

    /**
     * Guards the creation and closing of the server socket.
     */
    private Object socketLock = new Object();

    /**
     * Seconds to wait before retrying to bind the server socket.
     */
    static final int RETRY_DELAY_SECONDS = 5;

    private ExecutorService executor;

    private final Logger logger;

    final String creatingSocketMessage, boundSocketMessage, bindFailedMessage;

    /**
     * Patterns of SSL protocols that are removed from the enabled protocols.
     */
    String[] allowedProtocols;

    /**
     * Patterns of SSL cipher suites that are removed from the enabled cipher suites.
     */
    String[] allowedCipherSuites;

    /**
     * @param executor
     * @param port
     * @param usingSsl
     * @param allowedCipherSuites
     * @param allowedProtocols
     */
    public OpHostListener(ExecutorService executor, int port, boolean usingSsl,
                          String[] allowedCipherSuites, String[] allowedProtocols) {
        this.logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
        this.port = port;
        this.executor = executor;
        this.usingSsl = usingSsl;
        this.allowedCipherSuites = allowedCipherSuites;
        this.allowedProtocols = allowedProtocols;
        StringBuilder buff = new StringBuilder();
        buff.append("OnPremiseHostListener.run() creating server socket [port=");
        buff.append(port);
        buff.append("][usingSSL=");
        buff.append(usingSsl);
        buff.append(']');
        this.creatingSocketMessage = buff.toString();
        buff.setLength(0);
        buff.append("OnPremiseHostListener.run() bound server socket and begining to accept connections [port=");
        buff.append(port);
        buff.append("][usingSSL=");
        buff.append(usingSsl);
        buff.append(']');
        this.boundSocketMessage = buff.toString();
        buff.setLength(0);
        buff.append("OnPremiseHostListener.run() could not bind to On-Premises port ");
        buff.append(port);
        buff.append(", waiting ");
        buff.append(RETRY_DELAY_SECONDS);
        buff.append(" seconds before retrying to bind");
        this.bindFailedMessage = buff.toString();
        this.shutdownRequested = false;
    }

    /**
     * Shutdown the thread listening for connections from OPAS.
     */
    public void shutdownServer() {

        if (logger.isLoggable(Level.INFO)) {
            logger.info("DDHybridOpHostListener shutdownServer called");
        }
        this.shutdownRequested = true;
        // activeListener is the thread running this listener, set in run(). It is interrupted to
        // cut short the retry sleep; before run() starts there is none, and run() sees the flag.
        // The socket is then closed under the lock so a blocking accept() returns.
        if (null != activeListener) {
            activeListener.interrupt();
        }
        synchronized (this.socketLock) {
            if (null != this.serverSocket) {
                try {
                    this.serverSocket.close();
                } catch (IOException ioe) {
                    // do nothing we wanted it closed, just happy to be gone
                }
            }
        }
    }

    /**
     * The main routine for this thread. It binds the server socket, retrying until shutdown, and hands every
     * accepted connection to the executor.
     */
    @Override
    public void run() {

        // Records the thread that runs this listener (a pool thread when the executor runs it), so
        // that shutdownServer interrupts this listener's thread.
        activeListener = Thread.currentThread();
        if (usingSsl) {
            sslSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        }

        while (!shutdownRequested) {
            ////////////////////////////
            // LISTEN FOR CONNECTIONS //
            ////////////////////////////
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, this.creatingSocketMessage);
            }

            initSocketListener();
            // A failed bind waits RETRY_DELAY_SECONDS (5 s, so 5000 ms) and tries again until
            // shutdown is requested. An interrupt only ends the sleep early.
            if (!shutdownRequested && null == serverSocket) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, this.bindFailedMessage);
                }

                // we need to sleep here since we got a null server socket
                try {
                    // wait a few seconds
                    Thread.sleep(RETRY_DELAY_SECONDS * 1000);
                } catch (InterruptedException e) {
                }
                continue;
            }

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, boundSocketMessage);
            }

            // Accepts connections until shutdown is requested or the socket is closed. An
            // IOException from accept is logged and the loop continues, so a socket closed by
            // shutdownServer ends the loop through isClosed.
            while ((!shutdownRequested) && (!serverSocket.isClosed())
                    && (serverSocket.isBound())) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Starting accept");
                }
                try {
                    Socket s = serverSocket.accept();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(
                                Level.FINE,
                                "Socket accepted, starting new OnPremiseMakeHostConnection thread");
                    }
                    try {
                        PooledSocketHandler nh = PooledSocketHandler.ConnectionDefaults
                                .newInstance();
                        nh.setSocket(s);
                        executor.execute(nh);

                    } catch (RejectedExecutionException e) {
                        if (!shutdownRequested && logger.isLoggable(Level.WARNING)) {
                            logger.log(
                                    Level.WARNING,
                                    "RejectedExecutionException calling Main.executorService.execute(ddCloudOpMakeHostConnection)",
                                    e);
                        }
                        s.close();
                    }
                } catch (IOException ioe) {
                    if (!shutdownRequested && logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING,
                                "IoException in OnPremiseHostListener.run() calling SSLSocket.accept()",
                                ioe);
                    }
                }
            }
            // The socket is cleared only if it is still open. If shutdownServer has already closed
            // it, the field keeps the closed socket, and initSocketListener clears it on the next
            // pass. It is null when shutdown came while binding failed.
            synchronized (socketLock) {
                if (null != serverSocket && !serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                    serverSocket = null;
                }
            }
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info("DDHybridOpHostListener thread has ended");
        }

    }

    /**
     * Create the server socket OPAS connects to.<br>
     * <br>
     * Makes a single attempt; on failure the server socket is left null.
     */
    final void initSocketListener() {

        if (null != serverSocket) {

            if (logger.isLoggable(Level.WARNING)) {
                logger.log(
                        Level.WARNING,
                        "DDHybridOpHostListener.initSocketListener() serverSocket is not null so cleaning it up.");
            }
        }

        // Under the same lock used by shutdownServer, any earlier socket is closed before a new
        // one is bound. On an IOException the field ends up null, which run() takes as the signal
        // to wait and retry.
        synchronized (socketLock) {
            if (null != serverSocket) {

                if (!serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException ioe) {
                        // do nothing
                    }
                }
                serverSocket = null;
            }

            try {
                if (usingSsl) {
                    serverSocket = createServerSocket(port);
                } else {
                    serverSocket = new ServerSocket(port);
                }
            } catch (IOException ioex) {
                if (!shutdownRequested && logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "IOException in OnPremiseHostListener.run()", ioex);
                }
                if (null != serverSocket) {
                    if (!serverSocket.isClosed()) {
                        try {
                            serverSocket.close();
                        } catch (IOException ioe) {
                            // do nothing
                        }
                    }
                    serverSocket = null;
                }
            }
        }
    }

    /**
     * Creates an SSL server socket on the given port with the protocols and cipher suites restricted.
     *
     * @param port
     * @return
     * @throws IOException
     */
    final ServerSocket createServerSocket(int port) throws IOException {

        // Protocols and cipher suites are restricted before the socket is returned to the accept
        // loop, so no connection is accepted with the defaults.
        SSLServerSocket ss = (SSLServerSocket) sslSocketFactory.createServerSocket(port);

        restrictProtocolsAndCiphers(ss);

        if (logger.isLoggable(Level.INFO)) {

            StringBuilder buff = new StringBuilder();
            buff.append("Enabled CipherSuites - OPAS -> ");
            for (String cipher : ss.getEnabledCipherSuites()) {
                buff.append(cipher);
                buff.append(" ");
            }
            logger.log(Level.INFO, buff.toString());

            buff = new StringBuilder();
            buff.append("Supported Cipher Suites - OPAS -> ");
            for (String cipher : ss.getSupportedCipherSuites()) {
                buff.append(cipher);
                buff.append(" ");
            }
            logger.log(Level.INFO, buff.toString());

        }
        return ss;
    }

    /**
     * Removes the enabled protocols and cipher suites that match the configured patterns.
     */
    final void restrictProtocolsAndCiphers(SSLServerSocket socket) {

        String[] allProtocols = socket.getEnabledProtocols();
        logProtocols("getEnabledProtocols()", allProtocols);
        List<String> enabled = filterSupported(allProtocols, this.allowedProtocols);
        // diff is the number of enabled protocols that matched an excluded pattern. The enabled
        // set is replaced only when diff is nonzero.
        int diff = allProtocols.length - enabled.size();
        if (0 != diff) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Found " + diff
                        + " bad protocols that will be removed from enabled protocols");
            }
            socket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
            String[] enabledProtocols = socket.getEnabledProtocols();
            logProtocols("getEnabledProtocols()", enabledProtocols);
            logRemoved(allProtocols, enabledProtocols);
        }

        String[] allCipherSuites = socket.getEnabledCipherSuites();
        logProtocols("getEnabledCipherSuites()", allCipherSuites);
        List<String> filteredCipherSuites = filterSupported(allCipherSuites, this.allowedCipherSuites);
        diff = allCipherSuites.length - filteredCipherSuites.size();
        if (0 != diff) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Found " + diff
                        + " bad ciphers that will be removed from the enabled cipher suites");
            }
            socket.setEnabledCipherSuites(filteredCipherSuites.toArray(new String[filteredCipherSuites.size()]));
            String[] enabledCipherSuites = socket.getEnabledCipherSuites();
            logProtocols("getEnabledCipherSuites()", enabledCipherSuites);
            logRemoved(allCipherSuites, enabledCipherSuites);
        }
    }

    /**
     * Returns the entries of <code>candidates</code> that match none of the regular expressions in
     * <code>negatedPatterns</code>.
     *
     * @param candidates
     * @return
     */
    final List<String> filterSupported(String[] candidates, String[] negatedPatterns) {

        List<String> enabled = new ArrayList<String>();
        for (String candidate : candidates) {
            boolean add = true;
            for (String pattern : negatedPatterns) {
                if (candidate.matches(pattern)) {
                    add = false;
                    break;
                }
            }
            if (add) {
                enabled.add(candidate);
            }

        }
        return enabled;
    }

    final void logProtocols(String call, String[] enabledProtocols) {

        if (logger.isLoggable(Level.INFO)) {

            StringBuilder buff = new StringBuilder(call);
            buff.append(" returned [protocols=");
            // The variable first starts as false and becomes true after the first entry is
            // written, so a comma goes between entries but not before the first.
            boolean first = false;
            for (String protocolVersion : enabledProtocols) {
                if (first) {
                    buff.append(',');
                } else {
                    first = true;
                }
                buff.append(protocolVersion);
            }
            buff.append(']');
            logger.log(Level.INFO, buff.toString());
        }
    }

    /**
     * Logs the entries of <code>allProtocols</code> that are missing from <code>enabledProtocols</code>.
     *
     * @param allProtocols
     * @param enabledProtocols
     */
    public void logRemoved(String[] allProtocols, String[] enabledProtocols) {

        Set<String> allowed = new HashSet<String>(enabledProtocols.length);
        for (String protocol : enabledProtocols) {
            allowed.add(protocol);
        }
        StringBuilder disallowed = new StringBuilder("Removed [protocols=");
        boolean first = false;
        for (String protocol : allProtocols) {
            if (!allowed.contains(protocol)) {
                if (first) {
                    disallowed.append(',');
                } else {
                    first = true;
                }
                disallowed.append(protocol);
            }
        }
        disallowed.append(']');
        logger.log(Level.INFO, disallowed.toString());


    }

}
