package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.onpremise.OnPremiseConnector;
import com.ellefen.stub.onpremise.OnPremiseHost;
import com.ellefen.stub.service.StandInService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On-premise mode: the host's listener, a connector dialing in, and a connection over its socket. */
public class OnPremiseTest {

	/**
	 * Lower case here. URL ends in "connectorID=", and the id is appended to it.
	 */
	static final String ID = "123e4567-e89b-12d3-a456-426614174000";
	static final String URL = "jdbc:ellefen:ddhybrid://localhost;databaseName=onprem;EncryptionMethod=noEncryption;connectorID=";
	static final StandInService SERVICE = new StandInService(0, Map.of("alice", "secret"), List.of("onprem"), null, null);

	/**
	 * The host's part, counting the notifications it sends and timing the last one; its postMessage
	 * returns delay ms after it sent, busy all the while, as a host that is slow to return.
	 */
	public static class CountingHost extends OnPremiseHost {
		final AtomicInteger notifications = new AtomicInteger();
		volatile long last;
		volatile long delay;

		public CountingHost(int connectorPort) {
			super(connectorPort, Map.of());
		}

		@Override
		public void postMessage(String user, String message, String recipientId) throws IOException {
			notifications.incrementAndGet();
			// The time is taken before the send, so delay runs from the moment the message went
			// out.
			last = System.currentTimeMillis();
			super.postMessage(user, message, recipientId);
			// A spin is used instead of sleep, which would throw and clear an interrupt. Any
			// interrupt set while the host is busy stays visible to the caller's check.
			while (System.currentTimeMillis() < last + delay)
				Thread.onSpinWait();
		}
	}

	OnPremiseConnector connector;
	int port;

	/** Starts connector ID for alice (null service: it answers 503) and the host's part (retry interval 3 s). */
	CountingHost start(StandInService service, SocketFactory dialer, int retries, boolean ssl,
			String protocols, String cipherSuites) throws Exception {
		connector = new OnPremiseConnector(ID, "alice", service, dialer);
		connector.start(0);
		// The free port is only looked up here. The socket closes at once so the listener can bind
		// that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		CountingHost host = new CountingHost(connector.getPort());
		// retries comes from the caller; with 1, the no-connector test expects exactly two
		// notifications.
		DDHybridOpConnectionSocketFactory.initFactory(host, "host", "127.0.0.1\n" + port, 3, retries, 8, port,
				10, ssl, ssl, protocols, cipherSuites, host);
		return host;
	}

	@AfterEach
	void stop() throws IOException {
		// The socket factory is set up through static calls. destroy runs before the connector
		// stops, so no listener or state carries into the next test.
		DDHybridOpConnectionSocketFactory.destroy();
		connector.stop();
	}

	static String query(String sql) throws SQLException {
		StringBuilder rows = new StringBuilder();
		try (Connection c = DriverManager.getConnection(URL + ID, "alice", "secret");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next())
				rows.append(rs.getInt(1)).append(' ').append(rs.getInt(2)).append(';');
		}
		return rows.toString();
	}

	/** Sends GET / and returns the status line. */
	static String probe(Socket s) throws IOException {
		// try (s) closes the socket once the status line is read.
		try (s) {
			s.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	/**
	 * Login and a query run over the socket the connector dialed in with; when the connector is in
	 * before the host's postMessage returns, the caller's thread is left uninterrupted.
	 */
	@Test
	void queryRunsOverTheConnectorSocket() throws Exception {
		// postMessage stays busy for 300 ms after sending, so the connector dials in before it
		// returns.
		start(SERVICE, SocketFactory.getDefault(), 5, false, null, null).delay = 300;
		assertEquals("1 1;2 4;3 9;", query("SELECT X, X * X FROM SYSTEM_RANGE(1, 3)"));
		// Thread.interrupted also clears the flag, so a stray interrupt does not reach later tests
		// on this thread.
		assertFalse(Thread.interrupted());
	}

	/** A connector answering a failure status fails the connection naming it; a health probe gets 200. */
	@Test
	void failureStatusAndHealthProbe() throws Exception {
		// With a null service the connector answers 503 for every request.
		start(null, SocketFactory.getDefault(), 5, false, null, null);
		SQLException e = assertThrows(SQLException.class, () -> query("SELECT 1, 2"));
		assertTrue(e.getMessage().contains("On-Premise Connector " + ID + "alice could not connect to the On-Premise Access Service"),
				e.getMessage());
		// After the failed connection, the listener still answers a plain GET with 200.
		assertEquals("HTTP/1.1 200 OK", probe(new Socket("127.0.0.1", port)));
	}

	/**
	 * With no connector the cleaner notifies again after the retry interval, then expires the
	 * connection with the timeout error (long before the socket factory's own 120 s wait ends).
	 */
	@Test
	void noConnectorIsNotifiedAgainThenTimesOut() throws Exception {
		CountingHost host = start(SERVICE, SocketFactory.getDefault(), 1, false, null, null);
		// No connector dials in for this id, so every attempt waits for the timeout.
		String other = "00000000-0000-0000-0000-000000000000";
		long begin = System.currentTimeMillis();
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL + other, "alice", "secret"));
		// The timeout here comes from the retry logic, well before the socket factory's own 120 s
		// wait.
		assertTrue(System.currentTimeMillis() - begin < 60000);
		// The last notification comes at least one retry interval (3 s) after the first attempt
		// began.
		assertTrue(host.last - begin >= 3000);
		assertTrue(e.getMessage().contains("Timed out waiting for On-Premise Connector " + other + "alice to connect to the On-Premise listener"),
				e.getMessage());
		assertEquals(2, host.notifications.get());
	}

	/** Over SSL the listener takes the connector and probes, without the protocols and cipher suites it removes. */
	@Test
	void sslListenerRemovesProtocolsAndCipherSuites(@TempDir Path dir) throws Exception {
		String keystore = dir.resolve("listener.p12").toString();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "listener", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost",
				"-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// the listener takes its key from the JVM's default SSL context, as a host sets it up
		System.setProperty("javax.net.ssl.keyStore", keystore);
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(KeyStore.getInstance(new java.io.File(keystore), "changeit".toCharArray()));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);

		// The last two arguments are regular expressions, so the dot in TLSv1\.3 is escaped. They
		// name the protocols and cipher suites the listener removes.
		start(SERVICE, tls.getSocketFactory(), 5, true, "TLSv1\\.3", ".*_CHACHA20_.*");
		assertEquals("42 7;", query("SELECT 42, 7"));

		SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port);
		assertEquals("HTTP/1.1 200 OK", probe(s));
		// With TLS 1.3 removed, the handshake settles on TLS 1.2.
		assertEquals("TLSv1.2", s.getSession().getProtocol());
		assertFalse(s.getSession().getCipherSuite().contains("CHACHA20"));
		SSLSocket tls13 = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port);
		// This client offers only TLS 1.3, which the listener no longer enables, so the handshake
		// fails.
		tls13.setEnabledProtocols(new String[] { "TLSv1.3" });
		assertThrows(SSLException.class, () -> probe(tls13));
		SSLSocket chacha = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port);
		// TLS 1.2 is pinned so that the only cipher suite offered is a ChaCha20 one, which the
		// listener has removed.
		chacha.setEnabledProtocols(new String[] { "TLSv1.2" });
		chacha.setEnabledCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256" });
		assertThrows(SSLException.class, () -> probe(chacha));
	}
}
