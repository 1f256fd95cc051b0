/*
 * Stand-in for the hybrid SQL service, which cannot be had here. It exists so that the driver's
 * tests and examples have a service to log in to: it serves the driver's protocol over HTTP(S) on
 * the loopback address and runs every statement on an in-memory H2 database per data source.
 */
package com.ellefen.stub.service;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.ddhybridcloud.message.LoginMessage;
import com.ellefen.ddhybridcloud.message.SqlErrorMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.h2.jdbcx.JdbcDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in: {@code --port N} (0 picks a free port), {@code --user name:password}
 * (repeatable), {@code --database NAME} (repeatable), and optionally {@code --keystore FILE
 * --keystore-password PW} to serve HTTPS with the key in that store, and {@code --session-timeout
 * SECONDS} to end sessions idle for longer. Answers login and logout itself and hands every
 * other request to the caller's {@link Session}.
 */
public class StandInService
{
	public static final String SERVICE_PATH = "/cloudservice/CloudSql";
	/** Session id header as the driver sends it: {@code Cookie: JSESSIONID=<id>}. */
	static final String SESSION_COOKIE = "JSESSIONID";

	/** Error codes of the service itself; 0 is what the driver expects for a protocol mismatch. */
	static final int ERROR_PROTOCOL = 0;
	static final int ERROR_LOGIN = 1;
	static final int ERROR_DATA_SOURCE = 2;
	static final int ERROR_REQUEST = 3;
	/** The driver logs in again when it gets one of these codes: session unknown, session timed out. */
	static final int ERROR_NO_SESSION = 222206013;
	static final int ERROR_SESSION_TIMEOUT = 222206026;

	private final int requestedPort;
	private final Map<String, String> users;
	private final Map<String, JdbcDataSource> dataSources = new LinkedHashMap<>();
	private final File keystore;
	private final char[] keystorePassword;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;
	/** A session idle for longer ends (0: never). */
	private volatile long sessionTimeoutMillis;
	/** Server info int settings that replace the service's own (--setting N=V). */
	private final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
	/** The type info reports TINYINT, SMALLINT and INTEGER as unsigned (--unsigned-integers true). */
	private volatile boolean unsignedIntegers;

	public StandInService(int port, Map<String, String> users, List<String> databases, File keystore,
			char[] keystorePassword)
	{
		this.requestedPort = port;
		this.users = new HashMap<>(users);
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
		for (String name : databases)
		{
			JdbcDataSource ds = new JdbcDataSource();
			// kept open for the life of the service, so data outlives a session like a real data source
			ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
			ds.setUser("sa");
			dataSources.put(name, ds);
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = -1;
		Map<String, String> users = new LinkedHashMap<>();
		List<String> databases = new ArrayList<>();
		File keystore = null;
		String keystorePassword = null;
		int sessionTimeout = 0;
		Map<Integer, Integer> settings = new HashMap<>();
		boolean unsignedIntegers = false;
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			String value = args[i + 1];
			switch (args[i])
			{
			case "--port":
				port = Integer.parseInt(value);
				break;
			case "--user":
				int colon = value.indexOf(':');
				if (colon < 1)
					usage("--user takes name:password, not " + value);
				users.put(value.substring(0, colon), value.substring(colon + 1));
				break;
			case "--database":
				databases.add(value);
				break;
			case "--keystore":
				keystore = new File(value);
				break;
			case "--keystore-password":
				keystorePassword = value;
				break;
			case "--session-timeout":
				sessionTimeout = Integer.parseInt(value);
				break;
			case "--setting":
				int eq = value.indexOf('=');
				settings.put(Integer.parseInt(value.substring(0, eq)), Integer.parseInt(value.substring(eq + 1)));
				break;
			case "--unsigned-integers":
				unsignedIntegers = Boolean.parseBoolean(value);
				break;
			default:
				usage("unknown option " + args[i]);
			}
		}
		if (args.length % 2 != 0 || port < 0 || users.isEmpty() || databases.isEmpty())
			usage("--port, --user and --database are required");
		StandInService service = new StandInService(port, users, databases, keystore,
				keystorePassword == null ? null : keystorePassword.toCharArray());
		service.setSessionTimeout(sessionTimeout);
		settings.forEach(service::setSetting);
		service.setUnsignedIntegers(unsignedIntegers);
		service.start();
		System.out.println("Stand-in service on " + (keystore != null ? "https" : "http") + "://localhost:"
				+ service.getPort() + SERVICE_PATH + ", data sources " + databases);
	}

	private static void usage(String problem)
	{
		System.err.println(problem);
		System.err.println("usage: StandInService --port N --user name:password [--user ...] --database NAME"
				+ " [--database ...] [--keystore FILE --keystore-password PW] [--session-timeout SECONDS]"
				+ " [--setting N=V ...] [--unsigned-integers true]");
		System.exit(2);
	}

	public synchronized void start() throws Exception
	{
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort);
		if (keystore != null)
		{
			KeyStore ks = KeyStore.getInstance(keystore, keystorePassword);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keystorePassword);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		}
		else
		{
			server = HttpServer.create(address, 0);
		}
		// several threads, so that a cancel runs beside the request it cancels
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext(SERVICE_PATH, this::handle);
		server.start();
	}

	public void setSessionTimeout(int seconds)
	{
		sessionTimeoutMillis = seconds * 1000L;
	}

	/** Server info int setting number (e.g. 36 TIMESTAMP form, 29/30 reply/send limit) gets value in new sessions. */
	public void setSetting(int number, int value)
	{
		settings.put(number, value);
	}

	/** New sessions' type info reports TINYINT, SMALLINT and INTEGER as unsigned types. */
	public void setUnsignedIntegers(boolean unsigned)
	{
		unsignedIntegers = unsigned;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** Executions of all sessions that still run or still have rows or values to send. */
	public int openExecutions()
	{
		return sessions.values().stream().mapToInt(Session::openExecutions).sum();
	}

	/** Parameter values that the sessions took again on the driver's repeat marker. */
	public int repeatedValues()
	{
		return sessions.values().stream().mapToInt(s -> s.repeatedValues).sum();
	}

	/** Stops serving, ends every session and drops the databases. */
	public synchronized void stop()
	{
		server.stop(0);
		executor.shutdownNow();
		for (Session s : sessions.values())
			s.close();
		sessions.clear();
		for (JdbcDataSource ds : dataSources.values())
		{
			try (Connection c = ds.getConnection(); Statement st = c.createStatement())
			{
				st.execute("SHUTDOWN");
			}
			catch (SQLException ignored)
			{
				// already gone
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			byte[] reply = reply(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
					exchange.getRequestHeaders().getFirst("Cookie"), exchange.getRequestBody().readAllBytes());
			if (reply == null)
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(reply);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// a request the service cannot read at all
			exchange.sendResponseHeaders(400, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * One request (path, raw query, Cookie header or null, body) -> the reply body of a 200, or null
	 * for a 404; an exception means a request the service cannot read (400). The on-premise
	 * connector stand-in calls this for the requests it reads off its socket.
	 */
	public byte[] reply(String path, String rawQuery, String cookie, byte[] body) throws IOException
	{
		String op = path.length() > SERVICE_PATH.length() + 1 ? path.substring(SERVICE_PATH.length() + 1) : "";
		Map<String, String> query = parseQuery(rawQuery);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataWriter out = RowCodec.writer(reply);
		if (op.equals("login"))
		{
			login(RowCodec.reader(body), out);
		}
		else
		{
			Session session = sessions.get(sessionId(cookie));
			long now = System.currentTimeMillis();
			if (session != null && sessionTimeoutMillis > 0 && now - session.lastUsed > sessionTimeoutMillis)
			{
				sessions.remove(session.id);
				session.close();
				writeError(out, ERROR_SESSION_TIMEOUT, "08S01", "Session timed out.");
			}
			else if (session == null)
			{
				writeError(out, ERROR_NO_SESSION, "08S01", "Session not found.");
			}
			else if (op.equals("logout"))
			{
				sessions.remove(session.id);
				session.close();
			}
			else if (!session.serve(op, query, body, out, now))
			{
				return null;
			}
		}
		out.writeTag(255);
		return reply.toByteArray();
	}

	/**
	 * Login request: tag 16 and the LoginMessage. Reply: tag 1 session id, tag 3 server info,
	 * tag 6 for each warning; or tag 5 with the error.
	 */
	private void login(DataReader in, DataWriter out) throws IOException
	{
		LoginMessage login = new LoginMessage();
		try
		{
			if (in.readTag() != 16)
				throw new IOException("Protocol error: a login request must start with tag 16.");
			login.readFrom(in);
		}
		catch (IOException e)
		{
			// LoginMessage's own text for a version it does not accept ("... up to N.")
			writeError(out, ERROR_PROTOCOL, "08001", e.getMessage());
			return;
		}
		String password = login.getUserId() == null ? null : users.get(login.getUserId());
		if (password == null || !password.equals(login.getPassword()))
		{
			writeError(out, ERROR_LOGIN, "28000", "Invalid user name or password for user '" + login.getUserId() + "'.");
			return;
		}
		JdbcDataSource ds = login.getDataSource() == null ? null : dataSources.get(login.getDataSource());
		if (ds == null)
		{
			writeError(out, ERROR_DATA_SOURCE, "08001", "Data source '" + login.getDataSource() + "' does not exist.");
			return;
		}
		Session session;
		try
		{
			session = new Session(newSessionId(), login, ds.getConnection(), settings, unsignedIntegers);
		}
		catch (SQLException e)
		{
			Session.writeSqlError(out, e);
			return;
		}
		sessions.put(session.id, session);
		out.writeTag(1);
		out.writeString(session.id);
		out.writeTag(3);
		session.serverInfo.write(out);
		session.writeWarnings(out);
	}

	private String newSessionId()
	{
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes)
			id.append(String.format("%02x", b));
		return id.toString();
	}

	private static String sessionId(String header)
	{
		for (String cookie : header == null ? new String[0] : header.split(";"))
		{
			String c = cookie.trim();
			if (c.startsWith(SESSION_COOKIE + "="))
				return c.substring(SESSION_COOKIE.length() + 1);
		}
		return "";
	}

	private static Map<String, String> parseQuery(String query)
	{
		Map<String, String> result = new HashMap<>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return result;
	}

	/** An error of the service itself (origin SERVICE). */
	static void writeError(DataWriter out, int code, String sqlState, String message) throws IOException
	{
		SqlErrorMessage error = new SqlErrorMessage(5);
		error.setErrorCode(code);
		error.setOrigin(SqlErrorMessage.ORIGIN_SERVICE);
		error.setSqlState(sqlState);
		error.setMessage(message);
		error.writeTo(out);
	}
}
