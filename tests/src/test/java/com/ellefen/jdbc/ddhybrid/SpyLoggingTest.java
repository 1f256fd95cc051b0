/*
 * Checks the text that the driver's spy writes when JDBC calls go through it. The spy is enabled
 * by SpyAttributes in the URL or properties, or by the logging configuration file. capture
 * attaches a handler that appends each record's message to a StringBuilder, and each test matches
 * that text after its connection closes. Each test uses its own logger name, so records from one
 * test never reach another's handler.
 */
package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.service.StandInService;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Spy logging of JDBC calls, turned on by SpyAttributes or by ddhybridlogging.properties. */
class SpyLoggingTest {
	/**
	 * SpyAttributes names this writer class as (generic), followed by a colon and the name of the
	 * logger the spy writes to.
	 */
	static final String WRITER = "com.ellefen.jdbc.ddhybrid.DDHybridCommonLoggingWriter";
	static StandInService service;
	static final List<Logger> LOGGERS = new ArrayList<>(); // a logger that nobody holds loses its level

	@BeforeAll
	static void start() throws Exception {
		service = new StandInService(0, Map.of("test", "secret"), List.of("demo"), null, null);
		service.start();
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/** Collects the messages that reach a logger, from FINER on. */
	static StringBuilder capture(Logger logger) {
		// Only the message text is kept, without level or parameters, and the regular expressions
		// match that text line by line.
		StringBuilder log = new StringBuilder();
		LOGGERS.add(logger);
		logger.setLevel(Level.FINER);
		logger.addHandler(new Handler() {
			@Override public void publish(LogRecord r) { log.append(r.getMessage()).append('\n'); }
			@Override public void flush() { }
			@Override public void close() { }
		});
		return log;
	}

	static Connection connect(String properties) throws SQLException {
		// The extra properties are appended after the fixed options, for example
		// ";SpyAttributes=(...)".
		return DriverManager.getConnection(LoginTest.url(service, ";databaseName=demo;EncryptionMethod=noEncryption" + properties),
				"test", "secret");
	}

	@Test
	void spyAttributesInUrlLogTheCallsOfAQuery() throws Exception {
		StringBuilder log = capture(Logger.getLogger("spy.url"));
		try (Connection c = connect(";SpyAttributes=(log=(generic)" + WRITER + ":spy.url)");
				Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT 42");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			assertTrue(rs.getStatement() == s);
			// the driver's own exception comes through the spy as it is, and is logged
			assertThrows(SQLException.class, () -> s.executeQuery("SELECT nothing FROM nowhere"));
		}
		// (?s) lets .* span lines, skipping whatever is logged between the failed query's call and
		// its EXCEPTION line. The closes appear in reverse order of opening: Statement, then
		// Connection.
		assertTrue(log.toString().matches("(?s)Connection\\[\\d+]\\.createStatement\\(\\)\nOK \\(Statement\\[\\d+]\\)\n"
				+ "Statement\\[\\d+]\\.executeQuery\\(SELECT 42\\)\nOK \\(ResultSet\\[\\d+]\\)\n"
				+ "ResultSet\\[\\d+]\\.next\\(\\)\nOK \\(true\\)\nResultSet\\[\\d+]\\.getInt\\(1\\)\nOK \\(42\\)\n"
				+ ".*Statement\\[\\d+]\\.executeQuery\\(SELECT nothing FROM nowhere\\)\nEXCEPTION: java.sql.SQL.*"
				+ "Statement\\[\\d+]\\.close\\(\\)\nOK\nConnection\\[\\d+]\\.close\\(\\)\nOK\n"), log.toString());
	}

	/** SpyAttributes in the properties win over the URL's; the metadata is spied too. */
	@Test
	void spyAttributesInPropertiesWinOverTheUrl() throws Exception {
		StringBuilder log = capture(Logger.getLogger("spy.props"));
		Properties info = new Properties();
		info.setProperty("user", "test");
		info.setProperty("password", "secret");
		info.setProperty("SpyAttributes", "(log=(generic)" + WRITER + ":spy.props)");
		// The URL names a writer class that cannot load and a logger spy.none, so records reaching
		// spy.props show that the properties value was used.
		try (Connection c = DriverManager.getConnection(LoginTest.url(service, ";databaseName=demo;EncryptionMethod=noEncryption"
				+ ";SpyAttributes=(log=(generic)com.ellefen.NoSuchWriter:spy.none)"), info)) {
			assertEquals("H2", c.getMetaData().getDatabaseProductName());
		}
		assertTrue(log.toString().matches("(?s).*DatabaseMetaData\\[\\d+]\\.getDatabaseProductName\\(\\)\nOK \\(H2\\)\n.*"), log.toString());
	}

	/** logIS=yes, the second option inside the parentheses of the URL, logs what is read from a stream, given or handed out. */
	@Test
	void logIsLogsTheDataOfStreams() throws Exception {
		StringBuilder log = capture(Logger.getLogger("spy.streams"));
		try (Connection c = connect(";SpyAttributes=(log=(generic)" + WRITER + ":spy.streams;logIS=yes)");
				PreparedStatement ps = c.prepareStatement("SELECT CAST(? AS VARCHAR)")) {
			ps.setCharacterStream(1, new StringReader("hi"));
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			Reader r = rs.getCharacterStream(1);
			char[] buf = new char[16];
			assertEquals(2, r.read(buf));
		}
		// The bound reader is logged as Reader[n] and its data when the driver reads it. The
		// reader that getCharacterStream hands out logs read(16) with the same two characters.
		assertTrue(log.toString().matches("(?s)Connection.*PreparedStatement\\[\\d+]\\.setCharacterStream\\(1, Reader\\[\\d+]\\)\n"
				+ ".*Reader\\[\\d+]\\.read\\(\\d+\\) = 2 \"hi\"\n.*OK \\(Reader\\[\\d+]\\)\nReader\\[\\d+]\\.read\\(16\\) = 2 \"hi\"\n.*"),
				log.toString());
	}

	@Test
	void loggingPropertiesTurnSpyOnForUserAndDatabase() throws Exception {
		// The next connect reads this file only while loggingInitialized is false.
		File config = new File(DDHybridImplConnection.logConfigFileName);
		Files.writeString(config.toPath(), ".level=FINER\n"); // every logger, the spy logger of user and database among them
		DDHybridImplConnection.loggingInitialized = false;
		try (Connection c = connect("")) {
			// the file is read during connect, which resets the loggers: capture after it
			String spy = Collections.list(LogManager.getLogManager().getLoggerNames()).stream()
					.filter(name -> name.endsWith(".spy.test.demo")).findFirst().orElseThrow();
			StringBuilder log = capture(Logger.getLogger(spy));
			c.createStatement().executeQuery("SELECT 1").close();
			assertTrue(log.toString().contains(".executeQuery(SELECT 1)\nOK (ResultSet["), log.toString());
		} finally {
			// Deleting the file, clearing the flag and rereading the default configuration keep
			// the FINER level from reaching later tests.
			Files.delete(config.toPath());
			DDHybridImplConnection.loggingInitialized = false;
			LogManager.getLogManager().readConfiguration();
		}
	}

	@Test
	void spyThatFailsToLoadGivesThePlainConnection() throws Exception {
		try (Connection c = connect(";SpyAttributes=(log=(generic)com.ellefen.NoSuchWriter:spy.none)")) {
			// A writer class that cannot load gives the driver's own connection rather than a
			// dynamic proxy, and that connection still runs queries.
			assertFalse(Proxy.isProxyClass(c.getClass()));
			c.createStatement().executeQuery("SELECT 1").close();
		}
	}
}
