/*
 * Implements a JDBC connection that runs SQL through a remote web service over HTTP or HTTPS,
 * built on Apache HttpClient. initProperties registers the connection properties, taking defaults
 * from files found relative to the driver's install directory. connect() then reads the options,
 * builds the service URL and target host, and calls login(). login() creates the HTTP client
 * through createHttpClient() and posts a tagged login message; afterwards connect() builds type
 * lookup maps from the request handler's type table. Every response is read as a stream of tags
 * that ends at 255: tag 5 errors become chained SQLExceptions through buildSqlException, and tag 6
 * warnings go to handleWarning. urlBuilder keeps the service path as a prefix that every request
 * path is appended to, and sessionId, the HTTP clients and the cookie store are shared between
 * login, logout and the request paths.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybrid.externals.org.apache.http.HttpClientConnection;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpHost;
import com.ellefen.ddhybrid.externals.org.apache.http.HttpResponse;
import com.ellefen.ddhybrid.externals.org.apache.http.NoHttpResponseException;
import com.ellefen.ddhybrid.externals.org.apache.http.auth.AuthScope;
import com.ellefen.ddhybrid.externals.org.apache.http.auth.UsernamePasswordCredentials;
import com.ellefen.ddhybrid.externals.org.apache.http.client.CredentialsProvider;
import com.ellefen.ddhybrid.externals.org.apache.http.client.HttpClient;
import com.ellefen.ddhybrid.externals.org.apache.http.client.config.RequestConfig;
import com.ellefen.ddhybrid.externals.org.apache.http.config.Registry;
import com.ellefen.ddhybrid.externals.org.apache.http.config.RegistryBuilder;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.ConnectTimeoutException;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.ConnectionKeepAliveStrategy;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.ellefen.ddhybrid.externals.org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import com.ellefen.ddhybrid.externals.org.apache.http.impl.client.BasicCookieStore;
import com.ellefen.ddhybrid.externals.org.apache.http.impl.client.BasicCredentialsProvider;
import com.ellefen.ddhybrid.externals.org.apache.http.impl.client.CloseableHttpClient;
import com.ellefen.ddhybrid.externals.org.apache.http.impl.client.HttpClientBuilder;
import com.ellefen.ddhybrid.externals.org.apache.http.impl.client.HttpClients;
import com.ellefen.ddhybrid.externals.org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import com.ellefen.ddhybrid.externals.org.apache.http.protocol.HttpContext;
import com.ellefen.ddhybrid.externals.org.apache.http.ssl.SSLContextBuilder;
import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.BaseDriverConnection;
import com.ellefen.jdbc.ddhybridbase.ConnectionInfo;
import com.ellefen.jdbc.ddhybridbase.PropertySet;
import com.ellefen.jdbc.ddhybridbase.StatementHandler;
import com.ellefen.jdbc.ddhybridbase.TypeInfo;
import com.ellefen.jdbc.ddhybridbase.TypeInfoTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class DDHybridImplConnection extends BaseDriverConnection
{
	/**
	 * Fallback server name, used as the serverName property default in initProperties and again in
	 * connect when no server name is set.
	 */
	protected String defaultServerName = "sql.hybrid.example";
    /**
     * Port used when portNumber is absent, both as the property default and in connect.
     */
    private static final String defaultPort = "443";

	/**
	 * Every request path starts with this prefix. It is 22 characters long ("/cloudservice" is 13
	 * and "/CloudSql" is 9), which equals cloudProtocolCode, so
	 * urlBuilder.setLength(cloudProtocolCode) cuts the builder back to this prefix before "/login"
	 * or "/logout" is appended.
	 */
	public static final String servicePath = "/cloudservice/CloudSql";
	public static final int cloudProtocolCode = 22;
	public static final int connectionErrorCode = 222206013;
	public static final int timeoutErrorCode = 222206026;

	public static final String sqlStateCommFailure = "08S01"; // communication link failure
	/**
	 * Fallback SQLSTATE that buildSqlException uses when the server sends none; initProperties
	 * also uses it for install-directory and defaults-file errors.
	 */
	public static final String sqlStateGeneralError = "HY000";
	/**
	 * translateIoException returns HYT00 for socket or connect timeouts after login, and HYT01
	 * when they happen during login.
	 */
	public static final String sqlStateTimeout = "HYT00";
	public static final String sqlStateConnectTimeout = "HYT01";
	public static final String sqlStateInvalidAuth = "28000";

	public static final String sqlStateIntegrityViolation = "23000";
	public static final String sqlStateRejected = "08004";

	public static final String sqlStateNumericOutOfRange = "22003";
	public static final String sqlStateStringTruncation = "22001";

	/*
	 * driver properties
	 */
	public static final String proxyHostKey = "proxyhost";
	/**
	 * The proxy keys are read only in the non-connector branch of createHttpClient; a proxy is set
	 * only when both host and port are non-empty.
	 */
	public static final String proxyPasswordKey = "proxypassword";
	public static final String proxyPortKey = "proxyport";
	public static final String proxyUserKey = "proxyuser";

	/**
	 * Data store credentials are passed unchanged into the login message, separately from the
	 * service user and password.
	 */
	public static final String datasourceUserIdKey = "datasourceUserId";
	public static final String datasourcePasswordKey = "datasourcePassword";
	/**
	 * In login, the value internalProgressID (case-insensitive) selects login flag 3; any other
	 * value, or none, selects 1.
	 */
	public static final String authenticationMethodKey = "authenticationMethod";

	/**
	 * Registered only when the defaults file supplies an encryption method; connect accepts
	 * exactly noEncryption or SSL and rejects any other value with error 6103.
	 */
	public static final String encryptionMethodKey = "encryptionMethod";
	
	/**
	 * These four certificate and trust store properties are used only when createHttpClient builds
	 * a client without a connector ID.
	 */
	public static final String hostNameInCertificateKey = "HOSTNAMEINCERTIFICATE";
	public static final String trustStorePasswordKey = "TRUSTSTOREPASSWORD";
	public static final String trustStoreKey = "TRUSTSTORE";
	public static final String validateServerCertificateKey = "VALIDATESERVERCERTIFICATE";

	/**
	 * connect parses both values with Integer.parseInt and rejects negatives with error 6103; zero
	 * passes the check.
	 */
	public static final String wsRetryCountKey = "wsretrycount";
	public static final String wsTimeoutKey = "wstimeout";
	/**
	 * Any value other than Ignore (case-insensitive) gives NoTransactions mode.
	 */
	public static final String transactionModeKey = "transactionmode";
	public static final String transactionModeIgnore = "Ignore";
    public static final String transactionModeNoTransactions = "NoTransactions";
    public static final String defaultTransactionMode = transactionModeNoTransactions;

	/**
	 * connect strips one pair of enclosing parentheses from this value, and login sends the rest
	 * as the data source name.
	 */
	public final static String extendedPropertiesKey = "extendedProperties";
	/**
	 * When set, connect appends an owner to it, and login and createHttpClient take their
	 * connector-specific paths.
	 */
	public static final String connectorIdKey = "connectorID";
	public static final String connectorVersionKey = "connectorVersion";

	/**
	 * Milliseconds, so the default is 120 seconds. The value serves as the connect timeout, the
	 * socket timeout and the keep-alive duration.
	 */
	public static final int defaultWsTimeout = 120000;
	public static final int defaultWsRetryCount = 3;

	public int wsTimeout = defaultWsTimeout;
	public int wsRetryCount = defaultWsRetryCount;
	public int queryTimeout = 0;

	/**
	 * Internal transaction mode codes: Ignore is 1 and NoTransactions is 2.
	 */
	final static int modeIgnore = 1;
	final static int modeNoTransactions = modeIgnore + 1;

	/**
	 * Assigned in login before any request is sent. Every log call below passes sessionId as the
	 * source method name.
	 */
	Logger logger;
	/**
	 * Set from tag 1 of the login response. A null value tells logout there is nothing to log out;
	 * connect clears it when login fails, and login clears it unless it is a relogin.
	 */
	String sessionId;
	private String serviceUrl;
	private boolean useSsl;
	private CloseableHttpClient httpClient;
	/**
	 * Built lazily by getSharedHttpClient; login and logout both close it and set it to null.
	 */
	private CloseableHttpClient sharedHttpClient;

	/**
	 * Given as the default cookie store to every non-connector client, including the shared one.
	 * login clears it when it replaces an existing client, so old session cookies are not sent
	 * again.
	 */
	BasicCookieStore cookieStore = new BasicCookieStore();

	/**
	 * Created on first use by getLargeMessageBuffer and reused after that.
	 */
	private HttpTransport largeMessageBuffer;
	private int transactionMode;

	/** request counter */
	private int		requestCounter = 0;

	/**
	 * Created once in the constructor and reused for the login and logout exchanges; login points
	 * its logger at the current logger.
	 */
	private final HttpTransport messageBuffer;
	final com.ellefen.ddhybridutil.ValueConverter valueConverter;
	final com.ellefen.ddhybridcloud.message.ServerInfo serverInfo;
	/**
	 * After connect it holds servicePath only; request paths are built by truncating back to that
	 * prefix and appending.
	 */
	final StringBuilder urlBuilder = new StringBuilder(256);

	private final static String driverNamePrefix = "[Acme]";
	/**
	 * login strips the brackets and compares the result to "##". Because they match, the vendor ID
	 * is sent as null.
	 */
	private final static String emptyOriginMarker = "[##]";
	/**
	 * Filled by the static block with upper-case aliases. login compares the upper-cased default
	 * zone ID against it and sends "GMT" on a match.
	 */
	public final static HashSet<String> utcZoneIds = new HashSet<String>();
	private static final String [] utcAliases = 
	{
		"ETC/GMT", 
		"ETC/GMT+0", 
		"ETC/UCT", 
		"ETC/UTC", 
		"ETC/UNIVERSAL", 
		"ETC/ZULU",
		"GMT0", 
		"GREENWICH", 
		"UCT", 
		"UTC", 
		"UNIVERSAL", 
		"ZULU",
		"ETC/GMT-0", 
		"ETC/GMT0", 
		"ETC/GREENWICH" };

	/**
	 * Copies utcAliases into the set once, when the class loads.
	 */
	static 
	{
		for(int i=0; i< utcAliases.length; i++)
		{
			utcZoneIds.add(utcAliases[i]);
		}
	}


	/**
	 * The host name the custom verifier last saw. translateIoException replaces it with the
	 * configured certificate host name in peer-unverified messages.
	 */
	private String lastPeerName;

	/**
	 * Cleared at the start of createHttpClient. If it is set when login fails, it is thrown in
	 * place of the exception that was caught.
	 */
	SQLException pendingException;
	/**
	 * Scheme, host and port of the service, built in connect from the same values as serviceUrl.
	 */
	HttpHost targetHost;

	/**
	 * Stores an exception for login to rethrow in place of the error it catches.
	 */
	public void setPendingException(SQLException x)
	{
		pendingException = x;
	}

	/**
	 * Cached server version info
	 */
	private ConnectionInfo serverSession;
	/**
	 * Both maps store typeIndex+1 as the value. A later entry with the same name or data type
	 * overwrites an earlier one.
	 */
	public TypeInfoTable typeInfoTable;
	public HashMap<String, Short> typeCodeByName;
	public HashMap<Short, Short>  typeByCode;
	/**
	 * Derived in connect from the unsigned attribute of the TINYINT, SMALLINT and INTEGER entries
	 * in the type table.
	 */
	boolean tinyintSigned = false;
	boolean tinyintSignedAndUnsigned = false;
	boolean smallintUnsigned = false;
	boolean integerUnsigned = false;
	/**
	 * The extendedProperties value with one pair of enclosing parentheses removed; sent as the
	 * data source name at login.
	 */
	private String extendedProps; 

	public String connectorId;

	public String connectorVersion;

	/**
	 * driver option flags (bit mask, bit 0 enables tracing)
	 */ 
	public int traceOptions;

	/**
	 * Calendar with UTC time zone for tracing
	 */
	public Calendar traceCalendar;
	
	/**
	 * Temporary buffer for tracing
	 */
	public StringBuilder traceBuffer;

	/**
	 * Set only when clientTimezone is given. In that case getClientCalendar always returns it.
	 */
	private Calendar clientCalendar;

	/**
	 * Used when no clientTimezone is given; getClientCalendar rebuilds it whenever the JVM default
	 * zone changes.
	 */
	private Calendar defaultCalendar;

	private TimeZone defaultTimeZone;

	public final static int defaultFlag = 1;

	/**
	 * Both default to 32768. createValueHandler compares a column's precision against them to
	 * choose between an inline handler and a streamed one.
	 */
	public int varbinaryLongThreshold;
	public int varcharLongThreshold;

	/**
	 * When true, login adds 8 to the login flags.
	 */
	public boolean requestD2cInfo;

	/**
	 * Read from the server info during login. connect zeroes the first two entries when the
	 * session does not honor protocol versions.
	 */
	public int[] protocolVersions;
	/**
	 * Starts at 10 for every login and is changed at most once, from the server's "up to" protocol
	 * error message.
	 */
	public int negotiatedVersion;

	/**
	 * Boolean.parseBoolean of enableCancelTimeout, so a missing value gives false.
	 */
	public boolean cancelTimeoutEnabled;
	boolean isClosed;

	/**
	 * Recorded by initProperties, which cannot throw; connect throws it before doing any other
	 * work.
	 */
	SQLException initError;

	/**
	 * Keeps every connection alive for wsTimeout milliseconds, whatever the response says; only
	 * the connector-branch client uses it.
	 */
	ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy()
	{
		@Override
		public long getKeepAliveDuration(HttpResponse response, HttpContext context)
		{
			return wsTimeout;
		}
	};

	/**
	 * getErrorOrigin maps the numeric origin of a server error onto one of these labels.
	 */
	private static final String defaultOrigin = "Service";
	private static final String serviceOrigin = "Service";
	private static final String onPremiseOrigin = "ONPREMISE SERVER";
	private static final String cloudAccessorOrigin = "CLOUD ACCESSOR";
	private static final String cloudConnectorOrigin = "CLOUD CONNECTOR";

	/**
	 * The value converter, the server info holder and the standard message buffer, with sizes 1024
	 * and 2048, exist before connect runs.
	 */
	public DDHybridImplConnection()
	{
		valueConverter = new com.ellefen.ddhybridutil.DefaultValueConverter();
		serverInfo = new com.ellefen.ddhybridcloud.message.ServerInfo(false);
		messageBuffer = new HttpTransport(this, 1024, 2048);
	}

	@Override
	protected ConnectionInfo getProtocolHandler() throws SQLException
	{
		return serverSession;
	}

	@Override
	protected boolean isStreamingSupported()
	{
		return true;
	}

	/**
	 * Finds the install directory from this class's resource URL. For example,
	 * "file:/opt/drv/lib/d.jar!/com/x/C.class" loses "file:", is cut at '!' to give
	 * "/opt/drv/lib/d.jar", and is cut at the last '/' to give "/opt/drv/lib". From that directory
	 * it looks in ../SSLCertificates for the trust store and in .. for hybridDefaults.properties,
	 * and then registers every property with its default.
	 */
	@Override
	protected void initProperties(PropertySet ps)
	{
		initError = null;
		java.net.URL clazz = this.getClass().getResource(this.getClass().getSimpleName()+".class");
		String path = clazz.getPath();
		String dir = null;
		try
		{
		    // Decodes escapes such as %20 in the path. Java guarantees UTF-8 support, so the catch
		    // is empty.
		    dir = URLDecoder.decode(path, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
		}
		int p;

		// strip the URL scheme, the jar entry and the file name to get the installation directory
		if(dir.startsWith("file:")) dir = dir.substring(5);
		if((p = dir.indexOf('!')) > 0) dir = dir.substring(0,p);
		// For a class loaded from a directory, this cuts off the class file name instead of a jar
		// name.
		if((p = dir.lastIndexOf('/')) > 0) dir = dir.substring(0,p);
		// The failure is recorded rather than thrown because this method cannot throw; connect
		// reports it.
		if(! new File(dir).exists())
		{
			initError = new SQLException("Unable to determine installation directory: "+dir+" ["+path+"]",sqlStateGeneralError);
			return;
		}

		String sslTrustStoreFileName = null;
		String sslTrustStoreFileName2 = dir + File.separator + ".." + File.separator +
			"SSLCertificates" + File.separator + "trustStore.jks";
		// The default trust store is set only when the file exists; otherwise the TRUSTSTORE
		// default stays null.
		if(new File(sslTrustStoreFileName2).exists())
		{
			sslTrustStoreFileName = sslTrustStoreFileName2;
		}

		String defaultServer = defaultServerName;
		String defaultPortNbr = defaultPort;
		String defaultEncryptionMethod = null;


		String propertiesFileName = dir + File.separator + ".." + File.separator +
			"hybridDefaults.properties";
		File propertiesFile = new File(propertiesFileName);
		// The defaults file is optional. When it is missing, the built-in server and port are used
		// and no encryption method property is registered.
		if(propertiesFile.exists())
		{
			try
			{
				Properties defaultProperties = new Properties();
				try (FileInputStream in = new FileInputStream(propertiesFile))
				{
					defaultProperties.load(in);
				}
				// Keys are matched case-insensitively. If a key appears in more than one case,
				// whichever one the iteration reaches last wins, and unrecognized keys are
				// ignored.
				for(Iterator i = defaultProperties.keySet().iterator(); i.hasNext();)
				{
					String key = (String) i.next();
					String skey = key.toUpperCase();
			
					if(skey.equals("SERVERNAME"))
					{
						defaultServer = defaultProperties.getProperty(key);
						continue;
					}
					if(skey.equals("PORTNUMBER"))
					{
						defaultPortNbr = defaultProperties.getProperty(key);
						continue;
					}
					if(skey.equals("ENCRYPTIONMETHOD"))
					{
						defaultEncryptionMethod = defaultProperties.getProperty(key);
						continue;
					}
				}
			}
			catch(Exception e)
			{
				// Any failure to read or parse the file stops registration; connect then throws
				// this error.
				initError = new SQLException("Error with "+propertiesFileName+" : "+e.getMessage(), sqlStateGeneralError);
				return;
			}
		}


		// Add core extended properties to the property set.
		//              key Name    Description Default Value Values Required
		ps.addProperty("user",                "user ID", "", null, false );
		ps.addProperty("password",            "Password", "", null, false );
		// portNumber is the only property registered as required.
		ps.addProperty("portNumber",          "Port Number", defaultPortNbr, null, true );

		// Add extended properties
		ps.addProperty("databaseName",           "Database Name", "", null, false );
		ps.addProperty(datasourceUserIdKey,      "Data Store User Id", "", null, false );
		ps.addProperty(datasourcePasswordKey,    "Data Store Password", "", null, false );

		ps.addProperty("serverName",          "Server Name", defaultServer, null, false );

		ps.addProperty(proxyHostKey,          "Proxy Host", "", null, false );
		ps.addProperty(proxyPortKey,          "Proxy Port", "", null, false );
		ps.addProperty(proxyUserKey,          "Proxy User", "", null, false );
		ps.addProperty(proxyPasswordKey,      "Proxy Password", "", null, false );

		ps.addProperty("loginTimeout",        "Login Timeout", "0", null, false );
		ps.addProperty(wsTimeoutKey, "Web Service Timeout", Integer.toString(defaultWsTimeout), null, false );
		ps.addProperty(wsRetryCountKey, "Web Service Retry Count", Integer.toString(defaultWsRetryCount), null, false );
		// The allowed values are listed, and NoTransactions is the default.
		ps.addProperty(transactionModeKey, "Transaction Mode", defaultTransactionMode, new String [] {transactionModeNoTransactions, transactionModeIgnore}, false );
		ps.addProperty("logconfigfile", "Log Config File", logConfigFileName, null, false);
		// Registered only when the defaults file supplied a method. Without it, connect finds no
		// value and uses SSL.
		if(defaultEncryptionMethod != null)
		{
			ps.addProperty(encryptionMethodKey, 
				 "Encryption Method", 
				 defaultEncryptionMethod, 
				 new String [] {"noEncryption", "SSL"}, false);
		}
		ps.addProperty(trustStoreKey, "The location of the trust store used for SSL server authentication",
			 sslTrustStoreFileName, null, false);
		ps.addProperty(trustStorePasswordKey, "The password needed to access the contents of the trust store",
			 null, null, false);
		ps.addProperty(hostNameInCertificateKey, "Specifies the name the driver will use to compare with the Common Name "+
			 "in the certificate returned by the database server during the SSL session establishment.",
			 null, null, false);
		// Certificate validation stays on unless the value is exactly "false", compared
		// case-insensitively in createHttpClient.
		ps.addProperty(validateServerCertificateKey, "Specifies whether the driver will validate the server certificate "+
			 "returned by the database server.", "true", null, false);
		ps.addProperty("bulkLoadBatchSize",
			 "Specifies the number of rows that the driver sends to the database at a time during bulk operations.",
			 "10000", null, false);
	}

	@Override
	public int getDriverTypeCode()
	{
		return 4;
	}

	/**
	 * The capacity depends on server info value 29 plus 1024, so the first call must come after
	 * login has read the server info. It is created once and never resized.
	 */
	public HttpTransport getLargeMessageBuffer()
	{
		if (null == largeMessageBuffer)
		{
			largeMessageBuffer = new HttpTransport(this, 0, serverInfo.getInt(29) + 1024);
		}
		return largeMessageBuffer;
	}


	@Override
	public void connect() throws SQLException
	{
		// Throws any failure recorded by initProperties before it reads any other property.
		if(initError != null) throw initError;
		
		extendedProps = getPropertyOrDefault(extendedPropertiesKey, null);
		
		int len;

		// strip enclosing parentheses
		if(null != extendedProps && (len=extendedProps.length()) > 0 &&  ( extendedProps.charAt(0) == '(' && extendedProps.charAt(len-1) == ')' ) )

		{
			extendedProps = extendedProps.substring(1, len-1);
		}

		// The connector ID gets an owner suffix: OPowner if present, otherwise the user's
		// characters. For example, ID "C1" with user "u1" becomes "C1u1".
		String extId = connectorId = getPropertyOrDefault(connectorIdKey, null);
		
		if (null != extId)
		{
			String inOwnr = super.connectProperties.getValue("OPowner");
			if (null != inOwnr)
			{
				StringBuilder tmp = new StringBuilder(extId.length() + inOwnr.length());
				tmp.append(extId).append(inOwnr);
				extId = tmp.toString();
			}
			else
			{
				char[] ownr = super.connectProperties.getUser();
				if (null != ownr)
				{
					StringBuilder tmp = new StringBuilder(extId.length() + ownr.length);
					tmp.append(extId).append(ownr);
					extId = tmp.toString();
				}
			}
			connectorId = extId;
			connectorVersion = getPropertyOrDefault(connectorVersionKey, "2.0.0.0");
		}

	    cancelTimeoutEnabled = Boolean.parseBoolean(super.connectProperties.getValue("enableCancelTimeout")); 

		if(getPropertyOrDefault(transactionModeKey, defaultTransactionMode).equalsIgnoreCase(transactionModeIgnore))
		{
			transactionMode = modeIgnore;
		}
		else
		{
			transactionMode = modeNoTransactions;
		}

		// A missing value means SSL. Only the exact spellings noEncryption and SSL are accepted.
		String s = super.connectProperties.getValue("EncryptionMethod");
		if(s != null)
		{
			if(s.equals("noEncryption"))
			{
				useSsl = false;
			}
			else if(s.equals("SSL"))
			{
				useSsl = true;
			}
			else
			{
				String [] substitutionList = {"EncryptionMethod="+s};
				throw( super.exceptions.createException(6103,substitutionList,"08001"));
			}
		}
		else
		{
			useSsl = true; // assume default is SSL unless overridden above
		}

		// Bit 0 turns on tracing, which gets a UTC calendar and a small growable buffer.
		s = super.connectProperties.getValue("OnPremiseTraceOptions");
		if(s != null)
		{
			traceOptions = Integer.parseInt(s);
			if((traceOptions&1) != 0) // TRACE
			{
				traceCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// instantiate a default size buffer that will expand as needed
				traceBuffer = new StringBuilder(32);
			}
		}
		else
		{
			traceOptions = 0;
		}

		// A missing threshold defaults to 32768; a non-numeric one ends connect with
		// NumberFormatException.
		s = super.connectProperties.getValue("varcharToLongThreshold");
		if(s != null)
		{
			varcharLongThreshold = Integer.parseInt(s);
		}
		else
		{
			varcharLongThreshold = 32768;
		}

		s = super.connectProperties.getValue("varbinaryToLongThreshold");
		if(s != null)
		{
			varbinaryLongThreshold = Integer.parseInt(s);
		}
		else
		{
			varbinaryLongThreshold = 32768;
		}

		/* grab variable to see if we need to request processing data to cloud */
		s = super.connectProperties.getValue("requestD2Cinfo");
		if(s != null)
		{
			requestD2cInfo = Boolean.parseBoolean(s);
		}
		else
		{
			requestD2cInfo = false;	/* default to false */
		}
		
		String serverName = super.connectProperties.getValue("serverName");
		String portNbr = super.connectProperties.getValue("portNumber");

		// A zero value passes this check; only negative values are rejected.
		s = super.connectProperties.getValue(wsTimeoutKey);
		wsTimeout = Integer.parseInt(s);
		if(wsTimeout < 0) 
			throw ( super.exceptions.createException(6103,new String[]{wsTimeoutKey},"08001"));

		s = super.connectProperties.getValue(wsRetryCountKey);
		wsRetryCount = Integer.parseInt(s);
		if(wsRetryCount < 0) 
			throw ( super.exceptions.createException(6103,new String[]{wsRetryCountKey},"08001"));

		// The URL is the scheme, then server, colon, port and servicePath. The scheme is https
		// unless encryption is turned off.
		urlBuilder.setLength(0);
		if(useSsl)
		{
			urlBuilder.append("https://");
		}
		else
		{
			urlBuilder.append("http://");
		}
		if(serverName == null) serverName = defaultServerName;
		if(portNbr == null) portNbr = defaultPort;
		urlBuilder.append(serverName);
		urlBuilder.append(":");
		urlBuilder.append(portNbr);

		urlBuilder.append(servicePath);
		serviceUrl = urlBuilder.toString();
		// Integer.parseInt of the port throws NumberFormatException for a non-numeric port.
		targetHost = new HttpHost(serverName, Integer.parseInt(portNbr), (useSsl?"https":"http"));
		// Resetting to servicePath leaves the 22-character prefix that login and logout truncate
		// back to.
		urlBuilder.setLength(0);
		urlBuilder.append(servicePath);
		
		try
		{
			// The request handler is created only after login succeeds, because it works over the
			// session login set up.
			login(false);
			typeCodeByName = new HashMap<String, Short>();
            typeByCode = new HashMap<Short, Short>();
			serverSession = new HybridRequestHandler(this);
			typeInfoTable = ((HybridRequestHandler)serverSession).createTypeInfo();
			int signedTinyints = 0;
			int unsignedTinyints = 0;
			// Each type maps to typeIndex+1, so index 0 is stored as 1.
			for(int i=0; i<typeInfoTable.size(); i++)
			{
				TypeInfo typeInfo = typeInfoTable.get(i);
				typeCodeByName.put(typeInfo.typeName,(short)(typeInfo.typeIndex+1));
				typeByCode.put(typeInfo.dataType,(short)(typeInfo.typeIndex+1));
				if(typeInfo.dataType == Types.TINYINT)
				{
					if(typeInfo.unsignedAttribute)
						unsignedTinyints = 1;
					else
						signedTinyints = 1;
				}
				else if(typeInfo.dataType == Types.SMALLINT)
				{
					if(typeInfo.unsignedAttribute)
					{
						smallintUnsigned = true;
					}
				}
				else if(typeInfo.dataType == Types.INTEGER)
				{
					if(typeInfo.unsignedAttribute)
					{
						integerUnsigned = true;
					}
				}
			}
			// Signed and unsigned TINYINT both present sets tinyintSignedAndUnsigned. Only signed,
			// or no TINYINT at all, sets tinyintSigned. Only unsigned leaves both flags false.
			if(signedTinyints != 0 && unsignedTinyints != 0)
				tinyintSignedAndUnsigned = true;
			else if(unsignedTinyints == 0)
				tinyintSigned = true;
			// reset protocolVersions if the server session does not honor them
			if(protocolVersions != null && ! serverSession.honorsProtocolVersions)
			{
				if(protocolVersions.length > 0)
					protocolVersions[0] = 0;
				if(protocolVersions.length > 1)
					protocolVersions[1] = 0;
			}
			// serverOptionEnabled is true unless server info value 38 equals 1.
			applyServerOption(serverInfo.getInt(27));
			super.serverOptionEnabled = (serverInfo.getInt(38) != 1);
		}
		catch(SQLException e)
		{
			// null httpClient after closing; the session goes with it, so close() sends no logout
			if(httpClient != null)
			{
				closeHttpClient(httpClient);
				httpClient = null;
			}
			sessionId = null;
			throw e;
		}
	}

	@Override
	public boolean supportsTransactions()
	{
		return true;
	}

	/**
	 * Returns 1 for Ignore or 2 for NoTransactions, as chosen in connect.
	 */
	final int getTransactionMode()
	{
		return transactionMode;
	}

	/**
	 * Reads a system property inside doPrivileged, so the read uses this code's own permissions
	 * when a security manager is active.
	 */
	static String getSystemProperty(final String name)
	{
		return AccessController.doPrivileged(new PrivilegedAction<String>()
			{
				@Override
				public String run()
				{
					return System.getProperty(name);
				}
			});
	}

	/**
	 * When no user is given, an auth token is required; when a user is given, a password is
	 * required. relogin=true keeps the current sessionId; otherwise it is cleared before the
	 * request is sent.
	 */
	final void login(boolean relogin) throws SQLException
	{
		// check for AUTHTOKEN property first.
		String oAuthToken = super.connectProperties.getValue("AUTHTOKEN");
		String user = String.valueOf(super.connectProperties.getUser());
		String password = String.valueOf(super.connectProperties.getPassword());
		if (isEmpty(user))
		{
			if (isEmpty(oAuthToken))
			{
				throw (super.exceptions.createException(6097, new String[] { "user" }, "08001"));
			}
		}
		else
		{
			if (isEmpty(password))
			{
				throw (super.exceptions.createException(6097, new String[] { "password" }, "08001"));
			}
		}
		
		// Stays -1 unless no database name is given and DATABASEID is read instead.
		int databaseId = -1;
		String databaseName = super.connectProperties.getValue("DATABASENAME");

		if(null != connectorId)
		{
			// force all accounts into one logger
			logger = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");
		}
		else if (isEmpty(databaseName))
		{
			try
			{
				// A missing or non-numeric DATABASEID is reported as the missing databaseName
				// property.
				databaseId = super.connectProperties.getInt("DATABASEID");
				logger = Logger.getLogger("datadirect.jdbc.ddhybrid."+user+"."+databaseId);
			}
			catch (NumberFormatException e)
			{
				throw (super.exceptions.createException(6097, new String[] { "databaseName" }, "08001"));
			}
		}
		else
		{
			logger = Logger.getLogger("datadirect.jdbc.ddhybrid."+user+"."+databaseName);
		}

		// Closes the old client and clears its cookies before a new client replaces it.
		if(httpClient != null)
		{
			closeHttpClient(httpClient);
			cookieStore.clear();
		}

		httpClient = createHttpClient();

		// close the shared client if open
		if(this.sharedHttpClient != null)
		{
			closeHttpClient(sharedHttpClient);
			sharedHttpClient = null;
		}
			
		messageBuffer.logger = logger;
		if(! relogin) sessionId = null; // prevent login retry from sending any
		// remnant cookie
		com.ellefen.ddhybridcloud.message.DataWriter msg = messageBuffer.prepareRequestMessage();

		try
		{
			com.ellefen.ddhybridcloud.message.LoginMessage request = new com.ellefen.ddhybridcloud.message.LoginMessage();
			// first login request is sent with default protocol version of 10
			negotiatedVersion = 10;
			request.setProtocolVersion(negotiatedVersion);
			request.setDataSource(databaseName);
			request.setDataSourceId(databaseId);
			request.setUserId(user);
			request.setPassword(password);
            // Add authentication Token.
			request.setAuthToken(oAuthToken);
			request.setDataStoreUserId(super.connectProperties.getValue(datasourceUserIdKey));
			request.setDataStorePassword(super.connectProperties.getValue(datasourcePasswordKey));
			request.setDataSourceName(extendedProps);
			// strip the surrounding brackets of the marker
			request.setVendorId(emptyOriginMarker.substring(1, emptyOriginMarker.length()-1).toUpperCase().equals("##") ? null : emptyOriginMarker.substring(1, emptyOriginMarker.length()-1));
			// The prefix is under 100 characters, so its brackets are removed, and then " JDBC (",
			// the driver version and ")" are appended.
			String ownerString = driverNamePrefix.length() > 100
					? driverNamePrefix.substring(1, 100)
					: driverNamePrefix.substring(1,driverNamePrefix.length()-1);
			ownerString = ownerString.concat(" JDBC (");
			ownerString = ownerString.concat(getDriverVersion());
			ownerString = ownerString.concat(")");
			request.setClientId(ownerString);
			String clientTz = super.connectProperties.getValue("clientTimezone");
			if(clientTz == null)
			{
				defaultCalendar = Calendar.getInstance(defaultTimeZone = TimeZone.getDefault());
				clientTz = defaultTimeZone.getID();
				// For example, a default zone of "Etc/UTC" upper-cases to "ETC/UTC", which is in
				// the set, so "GMT" is sent.
				if(utcZoneIds.contains(clientTz.toUpperCase()))
				{
					clientTz = "GMT";
				}
			}
			else
			{
				// The zone ID is sent exactly as given. Java's TimeZone falls back to GMT for IDs
				// it does not know, so the calendar can differ from the ID that is sent.
				clientCalendar = Calendar
						.getInstance(TimeZone.getTimeZone(clientTz));
			}
			request.setTimezone(clientTz);
			String s = super.connectProperties.getValue(authenticationMethodKey);
			// The flag is 1 or 3, plus 8 when requestD2cInfo is set, giving 9 or 11.
			int authMethod = ( s != null && s.equalsIgnoreCase("internalProgressID"))? 3 : 1;

			if(requestD2cInfo)
			{
				// turn on bit for return processing stream
				authMethod += 8;
			}
			request.setFlags(authMethod);

			// First attempt is always with default V. 10; one retry with the version the server offers
			boolean bRetry = true;
			loginAttempt:
			for (;;)
			{
			// Each attempt writes the whole request and the 255 end tag into a freshly prepared
			// message.
			request.writeTo(msg);
			msg.writeByte(255);
			// Truncating to 22 characters leaves servicePath, so the path becomes servicePath
			// followed by "/login".
			urlBuilder.setLength(cloudProtocolCode);
			urlBuilder.append("/login");
			com.ellefen.ddhybridcloud.message.DataReader dr = messageBuffer.executePost(urlBuilder.toString(), false);

			// The base class's request sequence starts again from zero for the new session.
			super.requestSequence = 0;
				// Reads tags until the 255 end marker; any tag that is not handled throws error
				// 18001.
				for (int messageType = dr.readTag(); messageType != 255; messageType = dr
							.readTag())
				{
				switch (messageType)
				{
				case 1:
					sessionId = dr.readString();
					break;
				// Server info is read with the D2C flag applied first, and then its protocol
				// versions are kept.
				case 3:
					serverInfo.setRequestD2cInfo(requestD2cInfo);
					serverInfo.read(dr);
					protocolVersions = serverInfo.getProtocolVersions();
					break;
				case 5:
				{
					SQLException ex = null;
					SQLException rootEx = null;
						com.ellefen.ddhybridcloud.message.SqlErrorMessage error = new com.ellefen.ddhybridcloud.message.SqlErrorMessage(
								5);
					for (;;)
					{
						error.readFrom(dr);
						SQLException next = buildSqlException(error);
							// Retries once, and only for error code 0 with a message containing
							// "Protocol". For example, "... up to 12." yields "12": the text runs
							// from after "up to " to just before the last character. A parse
							// failure falls through and is reported as a normal error.
							if (error.getErrorCode() == 0 && bRetry && error.getMessage().contains("Protocol"))
						{
							String text = error.getMessage();
							int i = text.indexOf("up to ");
							if (i > -1)
							{
								try
								{
									negotiatedVersion = Integer.parseInt(text
											.substring(i + 6,
													text.length() - 1));
									request.setProtocolVersion(negotiatedVersion);
									msg = messageBuffer.prepareRequestMessage();
									bRetry = false;
									continue loginAttempt;
								}
								catch (NumberFormatException nf)
								{
									// report the original error
								}
							}
						}
						// The first error becomes the thrown head, and each later one is linked to
						// the previous error through setNextException.
						if (null == ex)
						{
							ex = next;
						}
						else
						{
							rootEx.setNextException(next);
						}
						boolean moreErrors;
						try
						{
							// Another tag 5 continues the chain. Any other tag, or a failed read,
							// ends the chain and it is thrown.
							moreErrors = dr.readTag() == 5;
						}
						catch (Throwable t)
						{
							moreErrors = false;
						}
						if (!moreErrors)
						{
							throw ex;
						}
						rootEx = next;
					}
				}
				case 6:
					handleWarning(dr);
					break;
				default:
					throw (super.exceptions.createException(18001));
					}
				}
				// Reached only after the 255 tag, once the session ID and server info have been
				// read.
				return;
			}

		}
		catch (IOException e)
		{
			// login=true maps socket and connect timeouts to HYT01.
			throw (null != pendingException ? pendingException : translateIoException(e, true));
		}
		catch (SQLException e)
		{
			if(null != pendingException)
				throw pendingException;
			else
				throw(e);
		}
	}

	// check for a null or empty string
	private static boolean isEmpty(final String input)
	{
		return input == null || input.length() == 0;
	}
	
	/**
	 * create an HttpClient with options properly set 
	 * @return client HttpClient to return
	 * @throws SQLException
	 */
	public CloseableHttpClient createHttpClient() throws SQLException
	{
		try
		{
			// reset pending exception
			pendingException = null;
			CloseableHttpClient httpClient;
			// Only the "http" scheme is registered here; this client gets no SSL, proxy, timeout
			// or cookie settings.
			if(null != connectorId)
			{
				DDHybridOpConnectionSocketFactory sf = new DDHybridOpConnectionSocketFactory(this);
				Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create().register("http", sf).build();
			    KeepAliveConnectionManager ccm = new KeepAliveConnectionManager(reg);
			    httpClient = HttpClients.custom().setConnectionManager(ccm).setKeepAliveStrategy(keepAliveStrategy).build();
			}
			else
			{
					SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
				HttpClientBuilder clientBuilder = HttpClients.custom();
				
				// With validation turned off, TrustSelfSignedStrategy accepts self-signed chains
				// and NoopHostnameVerifier accepts any host name.
				if(getPropertyOrDefault(
										validateServerCertificateKey, "true").equalsIgnoreCase("false"))
				{
						sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
				    clientBuilder.setSSLSocketFactory(
									new SSLConnectionSocketFactory(sslContextBuilder.build(),
																   new NoopHostnameVerifier()));
				}
				else
				{	// Validate server certificate
					String trustStoreName = super.connectProperties.getValue(trustStoreKey);
					if(trustStoreName != null)
					{
						String trustStorePassword =
								super.connectProperties.getValue(trustStorePasswordKey);
						// An empty TRUSTSTOREPASSWORD falls back to the
						// javax.net.ssl.trustStorePassword system property.
						if(trustStorePassword == null || trustStorePassword.length() == 0)
						{
							trustStorePassword =
							System.getProperty("javax.net.ssl.trustStorePassword");
						}
						// Evaluates to null when there is no password, otherwise to its
						// characters.
						final char [] keyStorePass = (trustStorePassword == null)? 
							null :
							(trustStorePassword != null )? trustStorePassword.toCharArray() :
							null;
						String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
						if(trustStoreType == null)
						{
							// try and decide keystore type based on file extension
								trustStoreType = KeyStore.getDefaultType();
								int nDot = trustStoreName.lastIndexOf('.');
							if (nDot != -1)
							{
									String suffix = trustStoreName.substring(nDot)
											.toLowerCase();
									if (suffix.equals(".pfx")
											|| suffix.equals(".p12"))
								{
									trustStoreType = "PKCS12";
								}
							}
						}
						// Loads trust material from the given file with the password, which may be
						// null.
						sslContextBuilder.loadTrustMaterial(new File(trustStoreName), keyStorePass);
						clientBuilder.setSSLContext(sslContextBuilder.build());
					}
						String hostNameInCertificate = super.connectProperties.getValue(
												   hostNameInCertificateKey);
					// The factory is built from the same builder, so it carries any trust store
					// loaded above; only the host check is replaced.
					if (hostNameInCertificate != null)
					{
							clientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContextBuilder.build(),
																						 new HostnameVerifier()
						{
							@Override
							public boolean verify(String host,
												  SSLSession sess)
								{
									// Remembered so translateIoException can rewrite
									// peer-unverified messages.
									lastPeerName = host;
									X509Certificate cert;
									String altName;
									try
									{
										// The first certificate is the server's own. If the peer
										// is unverified, the check fails.
										cert = (X509Certificate) sess.getPeerCertificates()[0];
										altName = null;
									}
									catch (SSLPeerUnverifiedException e)
									{
										return false;
									}
									try
									{
										Collection altNames = cert.getSubjectAlternativeNames();
										if (altNames != null)
										{
											for (List entry : (Collection<List>) altNames)
											{
												// entry type 2 is a DNS name
												if (((Integer) entry.get(0)).intValue() == 2)
												{
													altName = (String) entry.get(1);
													// Any DNS alternative name that matches
													// case-insensitively is accepted immediately.
													if (hostNameInCertificate.equalsIgnoreCase(altName))
													{
														return true;
													}
												}
											}
										}
									}
									catch (Exception e)
									{
									}
									// altName is still null only when no DNS alternative name was
									// seen. If DNS names existed but none matched, the check fails
									// at the final return.
									if (altName == null)
									{
										// no DNS alternative names: compare the common name
										String subject = cert.getSubjectX500Principal().getName();
										// For example, in "CN=h1,O=x" the CN starts at 0 and the
										// comma is at 5, so substring(3,5) gives "h1". Without a
										// comma, the name runs to the end of the string.
										int start = subject.indexOf("CN=");
										if (start == -1)
										{
											start = subject.indexOf("cn=");
										}
										if (start == -1)
										{
											return false;
										}
										int end = subject.indexOf(',', start);
										if (end == -1)
										{
											end = subject.length();
										}
										String commonName = subject.substring(start + 3, end);
										if (commonName == null)
										{
											return false;
										}
										if (!commonName.equalsIgnoreCase(hostNameInCertificate))
										{
											return false;
										}
										return true;
									}
									return false;
							}
						}));
					}
				}


				String proxyHost = super.connectProperties.getValue(proxyHostKey);
				String proxyPort = super.connectProperties.getValue(proxyPortKey);

				if (proxyHost != null && proxyHost.length() != 0
						&& proxyPort != null && proxyPort.length() != 0)
				{
					// A non-numeric port throws here, and the generic catch wraps it.
					int port = Integer.parseInt(proxyPort);
							String proxyUser = super.connectProperties.getValue(proxyUserKey);
							String proxyPassword = super.connectProperties
									.getValue(proxyPasswordKey);

							// Credentials apply only to the proxy host and port; user and password
							// may be null.
							CredentialsProvider credsProvider = new BasicCredentialsProvider();
							credsProvider.setCredentials(new AuthScope(
									proxyHost, port),
									new UsernamePasswordCredentials(proxyUser,
																	proxyPassword));
							clientBuilder.setDefaultCredentialsProvider(credsProvider);
							clientBuilder.setProxy(new HttpHost(proxyHost, port));
				}
				// wsTimeout, in milliseconds, is used for both the connect and socket timeouts. In
				// Apache HttpClient a value of 0 means no timeout.
				RequestConfig.Builder reqBuilder = RequestConfig.custom();
				reqBuilder.setConnectTimeout(wsTimeout);
				reqBuilder.setSocketTimeout(wsTimeout);
				reqBuilder.setCookieSpec("default");
				RequestConfig info = reqBuilder.build();
				clientBuilder.setDefaultRequestConfig(info);
				// Every client built on this branch, including the shared one, uses the same
				// cookie store, so they share session cookies.
				clientBuilder.setDefaultCookieStore(this.cookieStore);
				httpClient = clientBuilder.build();
			}
			return httpClient;
		}
		catch (IOException e)
		{
			throw translateIoException(e, false);
		}
		catch (Exception e)
		{
			throw (super.exceptions.createException(e));
		}
	}

	/**
	 * Builds major.minor.servicePack.build. When nothing can be read, the result is "-1.-1.-1.??".
	 */
	private final String getDriverVersion()
	{
		String brand = super.baseConnection.brandName.toLowerCase();
		int major = readVersionProperty("driverMajorVersion", brand);
		int minor = readVersionProperty("driverMinorVersion", brand);
		int servicePack = readVersionProperty("servicePackNumber", brand);
		String build = "??";
		try
		{
			com.ellefen.ddhybridutil.ResourceProperties resource = new com.ellefen.ddhybridutil.ResourceProperties(
					super.baseConnection.implConnection.getClass(), super.baseConnection.brandName.toLowerCase()
							+ ".properties");
			build = resource.load().getProperty("buildid", build);
		}
		catch (Exception e)
		{
			// Use default
		}
		return major + "." + minor + "." + servicePack + "." + build;
	}

	/**
	 * Looks in the brand properties file first, then in base.properties next to the base metadata
	 * class. Any failure, including a non-numeric value, returns -1.
	 */
	private final int readVersionProperty(String key, String brand)
	{
		try
		{
			com.ellefen.ddhybridutil.ResourceProperties resource = new com.ellefen.ddhybridutil.ResourceProperties(
					this.getClass(), brand + ".properties");
			String value = resource.load().getProperty(key, "");
			if (value.length() == 0)
			{
				Class<?> driverClass = Class
						.forName("com.ellefen.jdbc.ddhybridbase.BaseDatabaseMetaData");
				resource = new com.ellefen.ddhybridutil.ResourceProperties(driverClass,
						"base.properties");
				value = resource.load().getProperty(key, "");
			}
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			// Use default
		}
		return -1;
	}
	
	@Override
	protected String getProductName() throws SQLException
	{
		return serverInfo.getString(17);
	}

	/**
	 * Does nothing when no session exists; otherwise it sends GET to servicePath plus "/logout".
	 * The finally block runs even on that early return or on a server error, closing both clients
	 * and clearing sessionId.
	 */
	@Override
	public void logout() throws SQLException
	{
		try
		{
			if(sessionId == null)
				return; // assume user not logged in
			urlBuilder.setLength(cloudProtocolCode);
			urlBuilder.append("/logout");
			com.ellefen.ddhybridcloud.message.DataReader dr = messageBuffer
					.executeGet(urlBuilder.toString(), true, false, -1);
			try
			{
				int messageType = dr.readTag();
				while(messageType != 255)
				{
					switch(messageType)
					{
					case 5:
							// The server's errors are thrown as a chain; the finally block still
							// releases the clients.
							throw readErrors(dr, null);
					case 6:
						handleWarning(dr);
						messageType = dr.readTag();
						break;
					default:
							throw (super.exceptions.createException(18001));
					}
				}
			}
			catch(IOException e)
			{
				// I/O errors while reading the reply are only logged at CONFIG level, so logout
				// still completes.
				if(logger.isLoggable(Level.CONFIG)) logger.logp(Level.CONFIG, logger.getName(), sessionId,
						"IOException: " + e.getMessage(), e);
			}
		}
		finally
		{
			// also when the service refuses the logout (a session it has expired)
			if(httpClient != null)
				closeHttpClient(httpClient);
			if(sharedHttpClient != null)
			{
				closeHttpClient(sharedHttpClient);
				sharedHttpClient = null;
			}
			sessionId = null;
		}
	}
	/**
	 * Ignore mode accepts the call; NoTransactions mode rejects it with HYC00.
	 */
	@Override
	protected void verifyNoTransactions() throws SQLException
	{
		if(transactionMode == modeIgnore)
			return; // JDBC mode
		throw (super.exceptions.createException(18004,"HYC00"));
	}

	/**
	 * The reverse of verifyNoTransactions: only Ignore mode fails, with state 25000.
	 */
	@Override
	protected void verifyTransactionsEnabled() throws SQLException
	{
		if(transactionMode == modeIgnore)
			throw (super.exceptions.createException(18005,"25000"));
	}
	@Override
	public boolean supportsScrollableResults()
	{
		return true;
	}
	@Override
	protected void resetWarnings() throws SQLException
	{
	}
	@Override
	protected void clearState() throws SQLException
	{
	}
	/**
	 * The result set type and concurrency are not used; every statement gets the same remote
	 * handler.
	 */
	@Override
	protected StatementHandler createStatementHandler(
																	  int rsType, int rsConcurrency) throws SQLException
	{
		return new DDHybridRemoteStatement(this);
	}
	final int nextRequestId()
	{
		// Pre-increment, so the first ID is 1.
		return ++requestCounter;
	}

	final String getServiceUrl()
	{
		return serviceUrl;
	}

	/**
	 * Timeouts and socket errors map to HYT01 during login and HYT00 otherwise. No-response errors
	 * map to 08S01. Unknown hosts get an "Unknown host:" message, and peer-unverified messages
	 * have the seen host replaced by the configured certificate host name. Everything else is
	 * wrapped generically.
	 */
	final SQLException translateIoException(IOException e, boolean login)
	{
		if(logger.isLoggable(Level.CONFIG)) logger.logp(Level.CONFIG, logger.getName(), sessionId,
				"IOException: " + e.getMessage(), e);
		if (e instanceof SocketTimeoutException
				|| e instanceof ConnectTimeoutException
				|| e instanceof SocketException)
		{
			if (login)
				return (super.exceptions.createException(e, sqlStateConnectTimeout));
			return (super.exceptions.createException(e, sqlStateTimeout));
		}

		if (e instanceof UnknownHostException)
		{
			e = new IOException("Unknown host:" + e.getMessage());
		}
		else if (e instanceof NoHttpResponseException)
		{
			return (super.exceptions.createException(e, sqlStateCommFailure));
		}
		else if (e instanceof SSLPeerUnverifiedException)
		{
			String m = e.getMessage();
			m = m.replaceFirst("'" + lastPeerName + "'",
					"'"
							+ super.connectProperties.getValue(hostNameInCertificateKey) + "'");
			e = new SSLPeerUnverifiedException(m);
		}
		return (super.exceptions.createException(e));
	}

	final SQLException translateUtilException(com.ellefen.ddhybridutil.UtilException e)
	{
		if(logger.isLoggable(Level.CONFIG)) logger.logp(Level.CONFIG, logger.getName(), sessionId,
				"UtilException: " + e.getMessage(), e);
		return (super.exceptions.createException(e));
	}

	/**
	 * Produces "ERROR - CODE: c SQLSTATE: s ORIGIN: o ROW: r COLUMN: k MESSAGE: m" for CONFIG
	 * logging.
	 */
	final private static String formatErrorMessage(com.ellefen.ddhybridcloud.message.SqlErrorMessage e)
	{
		StringBuilder msgBuf = new StringBuilder(256);
		msgBuf.append("ERROR");
		msgBuf.append(" - ");
		msgBuf.append("CODE: ");
		msgBuf.append(e.getErrorCode());
		msgBuf.append(" ");
		msgBuf.append("SQLSTATE: ");
		msgBuf.append(e.getSqlState());
		msgBuf.append(" ");
		msgBuf.append("ORIGIN: ");
		msgBuf.append(com.ellefen.ddhybridcloud.message.SqlErrorMessage.originName(e.getOrigin()));
		msgBuf.append(" ");
		msgBuf.append("ROW: ");
		msgBuf.append(e.getRow());
		msgBuf.append(" ");
		msgBuf.append("COLUMN: ");
		msgBuf.append(e.getCol());
		msgBuf.append(" ");
		msgBuf.append("MESSAGE: ");
		msgBuf.append(e.getMessage());
		return msgBuf.toString();
	}

	/**
	 * Reads consecutive tag 5 errors into a chain and returns its head. It stops at any other tag
	 * or when a read fails. If a 255 tag ends the chain, refreq, when given, is marked finished;
	 * the tag that ends the chain is consumed.
	 */
	final SQLException readErrors(com.ellefen.ddhybridcloud.message.DataReader dr, StatementExecutor refreq)
			throws IOException
	{
		SQLException ex = null;
		SQLException rootEx = null;																				  
		com.ellefen.ddhybridcloud.message.SqlErrorMessage error = new com.ellefen.ddhybridcloud.message.SqlErrorMessage(
				5);
		do
		{
			error.readFrom(dr);
			SQLException next = buildSqlException(error);
			if (null == ex)
			{
				ex = next;
			}
			else
			{
				rootEx.setNextException(next);
			}
			rootEx = next;
			try
			{
				int nt = dr.readTag();
				if(nt == 5) continue;
				if(nt == 255 && refreq != null)
				{
					refreq.markFinished();
				}
				break;
			}
			catch(Throwable t)
			{
				break;
			}
		}
		while(true);
		return ex;
	}

	/**
	 * When the message, SQLSTATE or origin is missing, details go to a new temp file and defaults
	 * are used: "No error message", HY000 and the default origin. The origin can be null only from
	 * origin code 2.
	 */
	final SQLException buildSqlException(com.ellefen.ddhybridcloud.message.SqlErrorMessage error)
	{
		if(logger.isLoggable(Level.CONFIG)) 
		{
			String message = formatErrorMessage(error);
			logger.logp(Level.CONFIG, logger.getName(), sessionId, message);
		}

		String origin = getErrorOrigin(error);
		String message = error.getMessage();
		String sqlstate = error.getSqlState();
		if(message == null || sqlstate == null || origin == null)
		{ 
			// try and log this to get more info
	        java.io.File logFile;
			try
			{
				// Each call creates a new temp file; write errors are ignored.
				logFile = java.io.File.createTempFile("ddhybrid",".log");
				FileOutputStream fos = new FileOutputStream(logFile,true);
				PrintStream pt = new PrintStream(fos);
				pt.print("\t");
				pt.println(new Date());
				pt.print("message:  ");
				pt.println((message == null)?"<null>":message);
				pt.print("SQLState: ");
				pt.println((sqlstate == null)?"<null>":sqlstate);
				pt.print("Origin:   ");
				if(origin == null) pt.println(error.getOrigin());
				else               pt.println(origin);
				
				pt.print("errCode:  ");
				pt.println((error.getErrorCode()));
				pt.flush();
				pt.close();
			}
			catch(FileNotFoundException e)
			{
			}
			catch(IOException e)
			{
			}
			if(message == null)
			{
				message = "No error message";
				
			}
			if(sqlstate == null)
			{
				sqlstate = sqlStateGeneralError;
			}
			if(origin == null)
			{
				origin = defaultOrigin;
				
			}
		}
		return (super.exceptions.createException(message, sqlstate, error.getErrorCode(), origin));
	}

	/**
	 * Unlike buildSqlException, it fills in no missing values. It copies the message, state and
	 * code into a BatchUpdateException with the given update counts.
	 */
	final BatchUpdateException buildBatchException(com.ellefen.ddhybridcloud.message.SqlErrorMessage error, int[] result)
	{
		if(logger.isLoggable(Level.CONFIG))
		{
			String message = formatErrorMessage(error);
			logger.logp(Level.CONFIG, logger.getName(), sessionId, message);
		}

		String origin = getErrorOrigin(error);
		SQLException ex = super.exceptions.createException(error.getMessage(),error.getSqlState(), error.getErrorCode(), origin);
		return new BatchUpdateException(ex.getMessage(), ex
										.getSQLState(), ex.getErrorCode(), result);
	}
	/**
	 * Codes 2 and 3 take server info string 2, and only code 3 falls back to the default. Codes 4
	 * to 7 map to fixed labels, and any other code gets the default.
	 */
	private final String getErrorOrigin(com.ellefen.ddhybridcloud.message.SqlErrorMessage error)
	{
		String origin;
		switch (error.getOrigin())
		{
		case 2:
			origin = serverInfo.getString(2);
			break;
		case 3:
				origin = serverInfo.getString(2);
			if (origin == null)
			{
				origin = defaultOrigin;
			}
			break;
		case 4:
			origin = serviceOrigin;
			break;
		case 5:
			origin = onPremiseOrigin;
			break;
		case 6:
			origin = cloudAccessorOrigin;
			break;
		case 7:
			origin = cloudConnectorOrigin;
			break;
		default:
			origin = defaultOrigin;
		}
		return origin;
	}

	/**
	 * For codes 51 and 156, a precision at or below the matching threshold gets an inline handler;
	 * a larger one is streamed. For example, precision 40000 exceeds the default 32768. Code 51
	 * and code 57 both fall to the streamed character handler after the switch. Code 156 above its
	 * threshold falls through to the code 60 stream handler.
	 */
	@Override
	public com.ellefen.jdbc.ddhybridbase.BaseData createValueHandler(
												  int jdbcType, ColumnInfo rsmd)
	{
		switch(jdbcType)
		{
		case 51:
		{
			int charSize =  rsmd.getPrecision();
			if (charSize <= this.varcharLongThreshold)
			{
				return (new CharStreamValue(super.baseConnection,charSize,this.valueConverter));
			}
			break;
		}
		case 52:
			return new LongSection(super.baseConnection);
		case 53:
			return new ShortSection(super.baseConnection);
		case 54:
			return new DateSection(super.baseConnection);
		case 55:
			return new IntSection(super.baseConnection);
		case 56:
			return new FloatSection(super.baseConnection);
		case 57:
			break;
		case 58:
			return new BooleanSection(super.baseConnection);
		case 59:
			return new FloatSection(super.baseConnection);
		case 156:
		{
		    int binarySize =  rsmd.getPrecision();
			if (binarySize <= this.varbinaryLongThreshold)
			{
				return (new CursorSection(super.baseConnection, binarySize));
			}
		}
		//$FALL-THROUGH$
		case 60:
			return (new StreamSection(super.baseConnection, this, this.valueConverter));
		case 61:
			return new RealSection(super.baseConnection);
		case 151:
			return (new TimestampValue(super.baseConnection, rsmd.getScale()));
		case 152:
			return (new DateTimeValue(super.baseConnection, rsmd.getScale()));
		case 153:
			return (new ByteSection(super.baseConnection));
		case 154:
			return (new TimeValue(super.baseConnection));
		case 155:
			{
				int precision =  rsmd.getPrecision();
				int scale = rsmd.getScale();			
				return (new DecimalSection(super.baseConnection, this,
					DecimalSection.bytesForPrecision(precision, scale), precision, scale));
			}
		default:
			return (super.createValueHandler(jdbcType, rsmd));
		}
		// long character data
		return new StreamedCharValue(super.baseConnection,this,this.valueConverter);
	}

	/**
	 * Runs at most once per class load, even when the file is missing or unreadable. The file name
	 * is resolved against the working directory.
	 */
	static synchronized void initLoggingConfig()
	{
		if(!loggingInitialized)
		{
			File configFile = new File(logConfigFileName);
			if(configFile.exists())
			{
				LogManager lm = LogManager.getLogManager();
				try (FileInputStream ifs = new FileInputStream(configFile))
				{
					lm.readConfiguration(ifs);
				}
				catch(FileNotFoundException e)
				{
					logConfigFailure(configFile, e);
				}
				catch(SecurityException e)
				{
					logConfigFailure(configFile, e);
				}
				catch(IOException e)
				{
					logConfigFailure(configFile, e);
				}
			}
			loggingInitialized = true;
		}
	}

	/**
	 * Returns null unless the spy logger logs at FINER; FINEST also adds logIS=yes.
	 */
	public static String getSpyLogOptions(String loginName, String logConfigName)
	{
		initLoggingConfig();
		String loggerName = "datadirect.jdbc.spy."+loginName+"."+logConfigName;
		Logger logger = Logger.getLogger(loggerName);
		String spyLogOptions = null;
		if(logger.isLoggable(Level.FINER)) 
		{
			StringBuilder opts = new StringBuilder();
			opts.append("(log=(generic)com.ellefen.jdbc.ddhybrid.DDHybridCommonLoggingWriter:");
			opts.append(loggerName);
			if(logger.isLoggable(Level.FINEST)) opts.append(";logIS=yes");
			opts.append(")");
			spyLogOptions = opts.toString();
		}
		return spyLogOptions;
	}

	public final static String logConfigFileName = "ddhybridlogging.properties";
	public final static String logConfigFileKey = "logconfigfile";
	static boolean loggingInitialized = false;
	/**
	 * Failures are logged at CONFIG and do not stop the driver from loading.
	 */
	private static void logConfigFailure(File configFile, Exception e)
	{
		Logger configLogger = Logger.getLogger("datadirect.jdbc.ddhybrid");
		configLogger.config("Failed to initialize logging from file: "+
							configFile.getAbsolutePath()+
							" Exception message: "+
							e.getMessage());
	}
	/**
	 * An empty value counts as missing and gets the default.
	 */
	final String getPropertyOrDefault(String prop, String def) 
	{
		String value = super.connectProperties.getValue(prop);
		if(isEmpty(value))
			return def;
		return value;
	}

	
	/**
	 * Reads the error number, skips three numeric fields, then reads the SQLSTATE and message, and
	 * adds a 6001 warning.
	 */
	public void handleWarning(com.ellefen.ddhybridcloud.message.DataReader dr) throws IOException  
	{
		int errorNumber = dr.readVarInt();
		// skip the remaining numeric fields
		dr.readVarInt();
		dr.readVarInt();
		dr.readVarInt();
		String sqlState = dr.readString();
		String message = dr.readString();

		super.warnings.addWarning(6001, new String[] { message }, sqlState, errorNumber);
	}

	/**
	 * A fixed client calendar wins. Otherwise the default calendar is rebuilt whenever the JVM
	 * default zone has changed since the last call.
	 */
	public Calendar getClientCalendar() 
	{
		if(clientCalendar != null) return clientCalendar;
		// trap changes in default time zone
		TimeZone tz = TimeZone.getDefault();
		if (tz.equals(defaultTimeZone) == false)
		{
			defaultTimeZone = tz;
			defaultCalendar = Calendar.getInstance(defaultTimeZone);
		}
		return defaultCalendar;
	}
	public HttpClient getHttpClient() 
	{
		return httpClient;
	}

	/**
	 * Built on first use by createHttpClient, which also clears pendingException; login and logout
	 * close it.
	 */
	public HttpClient getSharedHttpClient() throws SQLException 
	{
		if(this.sharedHttpClient == null)
			sharedHttpClient = createHttpClient();
		return sharedHttpClient;
	}

	@Override
	public int[] getProtocolVersions() throws SQLException
	{
		return protocolVersions;
	}

	/**
	 * Close failures are ignored because the client is being discarded.
	 */
	private final void closeHttpClient(CloseableHttpClient client)
	{
		try
		{
			client.close();
		}
		catch(IOException ignore)
		{
		}			
	}

	/**
	 * BasicHttpClientConnectionManager closes its one connection when a new lease's state differs
	 * from the stored state. Storing null on release keeps the connection reusable for later
	 * leases that have no state.
	 */
	private static class KeepAliveConnectionManager extends BasicHttpClientConnectionManager
	{
		KeepAliveConnectionManager(Registry<ConnectionSocketFactory> reg)
		{
			super(reg);
		}

		@Override
		public synchronized void releaseConnection(HttpClientConnection conn, Object state, long keepAlive, TimeUnit unit)
		{
			super.releaseConnection(conn, null, keepAlive, unit);
		}

	}

}
