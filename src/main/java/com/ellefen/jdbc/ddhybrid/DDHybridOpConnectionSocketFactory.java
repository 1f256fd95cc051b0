package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpHost;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.ellefen.ddhybrid.externals.org.apache.http.protocol.HttpContext;
import com.ellefen.ddhybridcloud.message.lib.NamedThreadFactory;
import com.ellefen.jdbc.ddhybridbase.BaseLocalMessages;
import com.ellefen.jdbc.ddhybridbase.BaseMessages;
import com.progress.interfaces.AuthUserLookup;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DDHybridOpConnectionSocketFactory implements ConnectionSocketFactory {
    /**
     * Total wait for the on-premise host, polled in 5-second steps, so 120000/5000 = 24 checks.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 120000;
	private final static String THREAD_NAME_PREFIX = "pool-OPASService-thread-";
	/**
	 * Only this many leading characters of the connector id are used as the recipient; a shorter
	 * id makes substring throw.
	 */
	final static int CONNECTOR_ID_LENGTH = 36;
		
	private static Object postTarget;
	private static String opaUser, opaAddress;
	static int socketTimeoutMs;
	
	private static ExecutorService executor;
	private static OpHostListener notifierTask;
	private static WaitingConnectionsCleaner pollTask;
	private static boolean secure;
	
	private static Class<?>[] postMessageParamTypes = null;
	
	static {
		// create once
		postMessageParamTypes = new Class<?>[] { String.class, String.class, String.class };
	}
	// package only
	static Method postMessageMethod = null;
	
	public static ExecutorService getExecutor() {
		return executor;
	}
	
	public static boolean isSecure() {
		return secure;
	}

	/**
	 * Global set-up shared by all instances; it must run before any instance is built, because
	 * nextId() needs idCounter.
	 */
	public static void initFactory(Object target, String opUser, String opAddress, Integer retry_interval_s, Integer max_retries, Integer thread_count, Integer port, Integer timeout, Boolean enableSSL, Boolean secure, String allowedProtocols, String allowedCipherSuites, AuthUserLookup authUserLookup) throws SecurityException, NoSuchMethodException, ClassNotFoundException {

		// Fails immediately with NoSuchMethodException when the target has no postMessage(String,
		// String, String).
		postMessageMethod = target.getClass().getMethod("postMessage", postMessageParamTypes);
		
		postTarget = target;
		DDHybridOpConnectionSocketFactory.opaUser = opUser;
		DDHybridOpConnectionSocketFactory.opaAddress = opAddress;
		// The timeout is given in seconds and stored in milliseconds; a null value throws on
		// unboxing.
		DDHybridOpConnectionSocketFactory.socketTimeoutMs = timeout * 1000;
		DDHybridOpConnectionSocketFactory.secure = secure;
		
		PooledSocketHandler.ConnectionDefaults.setMaxWaiting(thread_count);
		// create thread pool
		executor = Executors.newFixedThreadPool(thread_count,
			new NamedThreadFactory(THREAD_NAME_PREFIX) );
		
			// notification listener
		notifierTask = new OpHostListener(executor, port, enableSSL, splitList(allowedCipherSuites), splitList(allowedProtocols));
		executor.execute(notifierTask);
			
			// maintenance task - retry connecting, cleanup
		pollTask = new WaitingConnectionsCleaner(executor, retry_interval_s, max_retries, authUserLookup);
		executor.execute(pollTask);

		idCounter = new AtomicLong();
	}
	
	/**
	 * Stops the background tasks before the pool; it may be called more than once because each
	 * field is cleared.
	 */
	public static void destroy() {
		if (null != pollTask) {
			pollTask.shutdownServer();
			pollTask = null;
		}
		if (null != notifierTask) {
			notifierTask.shutdownServer();
			notifierTask = null;
		}
		if (null != executor) {
			executor.shutdown();
			executor = null;
		}
	}
	
    private DDHybridImplConnection connection;
    private String connectorId;
    private long connectorVersion;
    Socket socket;
    SQLException lastError;
    Thread waitingThread;
    InterruptReason interruptReason = InterruptReason.INTERRUPT_NONE;
    private BaseMessages messages;
    BaseLocalMessages localMessages;


	public DDHybridImplConnection getConnection() {
		return connection;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public long getConnectorVersion() {
		return connectorVersion;
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

    public BaseMessages getMessages() {
		return messages;
	}

	public DDHybridOpConnectionSocketFactory() {
    }

	private static AtomicLong idCounter;
    public long objectId;
	private static long nextId() {
		return idCounter.getAndIncrement();
	}

	public long getObjectId() {
		return objectId;
	}

	/**
	 * Connector version -1 means the version string could not be parsed; it is only logged.
	 */
	public DDHybridOpConnectionSocketFactory(DDHybridImplConnection connection) {
		this.objectId = nextId();
		this.connection = connection;
		this.connectorId = connection.connectorId;
        this.connectorVersion = parseVersion(connection.connectorVersion);
        this.messages = connection.exceptions.getMessages();
        this.localMessages = messages.getLocalMessages();

        if (-1 == connectorVersion) {
			Logger logger = connection.logger;
			if (logger.isLoggable(Level.WARNING)) {
				logger.logp(Level.WARNING, logger.getName(), connection.sessionId, 
						"INVALID CONNECTOR VERSION:[version=" + connection.connectorVersion + "][connectorId=" + connectorId + "][obj-id=" + getObjectId() + "]");
			}
		}
	}

	private int retryCount = 0;
	Date connectTime;
	public int getRetryCount() {
		return retryCount;
	}

	public void incrementRetryCount() {
		retryCount++;
	}


	public Date getConnectTime() {
		return connectTime;
	}

	// connectSocket may be called multiple times
	@Override
	public Socket connectSocket(int connectTimeout, Socket socket,
			HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context)
					throws IOException {
		
		Logger logger = connection.logger;		
        
		// Because connectSocket can run repeatedly, any socket from an earlier attempt is closed
		// first.
		if (null != this.socket) {
			if (false == this.socket.isClosed())
				this.socket.close();
			this.socket = null;
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, logger.getName(), connection.sessionId, 
					"OPCONNECTION:[connectorId=" + connectorId + "][obj-id=" + getObjectId() +  "]");
		}

		// Callbacks interrupt this thread with the outcome, so it must be set before the
		// notification is sent.
		waitingThread = Thread.currentThread();
		connectTime = new Date();
		retryCount = 0;
		interruptReason = InterruptReason.INTERRUPT_NONE;
		
		// ask the on-premise host to connect, then wait until this thread is interrupted with the outcome
		sendOpNotification(false);

		try {
			// set timeout
			for (int ii = 0; CONNECT_TIMEOUT_MILLIS/5000 > ii; ++ii) {
				// The interrupt reason is checked before each sleep, so an outcome that arrives
				// before sleeping still ends the wait.
				if (InterruptReason.INTERRUPT_NONE != interruptReason) {
					throw new InterruptedException();
				}
				Thread.sleep(5000);
			}
			// timed out
			connection.setPendingException(createTimeoutException());
			// Pushes the retry count past the limit, so the cleaner makes no further attempt for
			// this connection.
			retryCount = WaitingConnectionsCleaner.getMaxRetryCount() + 1;
			throw new SocketTimeoutException();
		}

		catch (InterruptedException e) {
			// the outcome's interrupt may still be pending when the loop threw on its own
			Thread.interrupted();
			switch (interruptReason) {
			case INTERRUPT_CONNECTED:
				// connected to on-premise host listener

				if (logger.isLoggable(Level.INFO)) {
					logger.logp(Level.INFO, logger.getName(), connection.sessionId, 
							"OPCONNECTION: Connected to On-Premise Host [connectorId=" + connectorId +
							"][address=" + this.socket.getRemoteSocketAddress().toString() +
							"][obj-id=" + getObjectId() + "]" );
				}

				if (null != this.socket) {
					this.socket.setSoTimeout(socketTimeoutMs);
				}
				return this.socket;

			case INTERRUPT_CANCELED:
				// canceled
				connection.setPendingException(null);
				throw new CancellationException();

			case INTERRUPT_CONNECT_TIMEOUT:
				// timed out
				connection.setPendingException(createTimeoutException());
				throw new SocketTimeoutException();

			case INTERRUPT_ERROR:
				connection.setPendingException(lastError);
				throw new SocketException();

			default:
				throw new IOException();
			}
		}
	}

	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		this.httpContext = context;

		socket = new Socket();
		return socket;
	}

	HttpContext httpContext = null;


	/**
	 * The reason must be stored before the interrupt, because the waiting thread reads it once it
	 * wakes.
	 */
	private final void interruptWith(InterruptReason reason) {
		interruptReason = reason;
		waitingThread.interrupt();
	}


	// notification that connection is accepted
	public void onConnected(Socket socket, boolean secure) {
		if (null != socket) {
			this.socket = socket;
			interruptWith(InterruptReason.INTERRUPT_CONNECTED);
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	// notification that connection should be canceled
	public void cancel() {
		interruptWith(InterruptReason.INTERRUPT_CANCELED);
	}

	// notification that exception occurred
	public void onError(int messageId, int status, int connectionMessageId, String[] strings) {
		lastError = createException(messageId, status, connectionMessageId, strings);
		interruptWith(InterruptReason.INTERRUPT_ERROR);
	}

	public void onConnectTimeout() {
		lastError = createTimeoutException();
		interruptWith(InterruptReason.INTERRUPT_CONNECT_TIMEOUT);
	}


	public SQLException createTimeoutException() {
		
		// The message text depends on whether the factory runs in secure mode.
		return createException(18010, 404, 18013, new String[]{connectorId, localMessages.getMessage(
				(secure ? 18025 : 18026), null)});
	}

	enum InterruptReason {
		INTERRUPT_CONNECTED,
		INTERRUPT_CANCELED,
		INTERRUPT_CONNECT_TIMEOUT,
		INTERRUPT_ERROR,
		INTERRUPT_NONE;
	}

	
	
	
	
	
	
	
	// helpers
	
	public SQLException createException(int messageId, int status, int connectionMessageId, String[] strings) {
		Logger logger = this.connection.logger;		

		// build the SQLException from the driver messages
		String errmsg = MessageFormat.format(localMessages.getMessage(connectionMessageId, null), strings);
		String origin = localMessages.getMessage(messageId, null);
		if (null != origin) {
			errmsg += " Origin=" + origin + ".";
		}
 
        if (logger.isLoggable(Level.INFO)) {
            logger.logp (Level.INFO, logger.getName(), connection.sessionId,
                		 "[obj-id]=" + getObjectId() + "] REQUEST RETURNED: " + status + " " + errmsg);
        }
        
        return this.connection.exceptions.createException(
				18002, new String[]{Integer.toString(status), errmsg}, "08S01", origin);			

	}

	
	public static long parseVersion(String version) {
		String[] vix = version.split("\\.");
		if (4 != vix.length) {
			return -1;
		}

		long versionid = 0;
		long multiplier = 1;
		try {
			for (int ii = 0; 3 >= ii; ++ii) {
				String versionStr= vix[3 - ii];
				versionid += Long.parseLong(versionStr) * multiplier;
				multiplier *= (0 == ii ? 10000 : 1000);
			}
		}
		catch (NumberFormatException e) {
			return -1;
		}
		return versionid;
	}


	// posts the notification through reflection
	public void sendOpNotification(boolean isRetry) {
		if (null != connectorId) {
			String stackOrNull = null;
			// The configured address may contain a literal backslash-n, which is turned into real
			// newlines in the payload.
			String payload = "OPAS\nIP\n" + opaAddress.replace("\\n", "\n");
			Logger logger = this.connection.logger;		
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, logger.getName(), connection.sessionId, 
						"SENDING OP NOTIFICATION:[connectorId="+connection.connectorId+"][opaAddress="+opaAddress.replace("\n", ":")+"][isRetry="+Boolean.toString(isRetry)+"][obj-id="+getObjectId()+"]"
				);
			}

			String recipientId = connectorId.substring(0, CONNECTOR_ID_LENGTH);

			try {
				// Only the first attempt registers with the cleaner, so retries are not added
				// twice.
				if (!isRetry) {
					// register as waiting
					WaitingConnectionsCleaner.addWaiting(this);
				}
				// Failures while posting are logged and not rethrown; the caller then waits until
				// the timeout.
				if (null != postMessageMethod) {
					postMessageMethod.invoke(postTarget, new Object[] { opaUser, payload, recipientId });
				}
			}
			catch (IllegalArgumentException e) {
				stackOrNull = "IllegalArgumentException" + e.getMessage() +
						", cause: " + stackTraceToString(e);
			}
			catch (IllegalAccessException e) {

				stackOrNull = "IllegalAccessException" + e.getMessage() +
						", cause: " + stackTraceToString(e);
			}
			catch (InvocationTargetException e) {
				if (e.getCause() instanceof SQLException) {
					stackOrNull = "SQLException" + e.getMessage() +
							", cause: " + stackTraceToString(e.getTargetException());
				} else {
					stackOrNull = "InvocationTargetException " + e.getMessage() +
							", cause: " + stackTraceToString(e.getTargetException());
				}
			} 
			catch (Exception e) {
				stackOrNull = "Unexpected exception: " + e.getMessage() +
						", cause: " + stackTraceToString(e);
			}
			finally {
				// log the failure, if any
				if (null != stackOrNull) {
					if (logger.isLoggable(Level.WARNING)) {						
						logger.logp(Level.WARNING, logger.getName(), connection.sessionId,
								"EXCEPTION SENDING OP NOTIFICATION:[connectorId="+connectorId+"][connectorVersion="+connection.connectorVersion+"[obj-id="+getObjectId()+"]\n"+stackOrNull);
					}
				}
			}
		}
	}

	public static String stackTraceToString(Throwable e) {
		StringBuffer buf = new StringBuffer();
		buf.append(e.toString() + "\n");
		StackTraceElement el[] = e.getStackTrace();
		for( int i = 0; i < el.length; i++ ){
			StackTraceElement element = el[i];
			buf.append(element.toString() + "\n");
		}
		return buf.toString();
	}

	// returns empty array if not set
	static String[] splitList(String csv) {
		String[] list;
		if (null == csv) {
			list = new String[0];
		} else {
			// Splits on commas with surrounding whitespace; an empty string gives a one-element
			// array that holds "".
			list = csv.split("\\s*,\\s*");
			for (int ii = 0; ii < list.length; ++ii) {
				list[ii] = list[ii].trim();
			}
		}
		return list;

	}
}
