package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.service.StandInService;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Cancel, close, query timeout, session expiry, logout and transaction modes against the stand-in. */
class StatementLifecycleTest {

	/** Runs for seconds, so that a cancel that does not reach it fails the test instead of hanging it. */
	static final String LONG_QUERY = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 7000) A, SYSTEM_RANGE(1, 7000) B WHERE A.X = -B.X";
	/**
	 * Thread.sleep returns void, so SLEEPMS yields NULL and the one row is kept after about 2 s.
	 */
	static final String SLEEP_QUERY = "SELECT 1 FROM DUAL WHERE SLEEPMS(2000) IS NULL";
	/** More rows than one reply holds, so that some stay pending at the service. */
	static final String BIG_QUERY = "SELECT X, REPEAT('x', 100) FROM SYSTEM_RANGE(1, 5000)";

	static StandInService service;

	@BeforeAll
	static void start() throws Exception {
		service = start("life", 0, 0);
		try (Connection c = connect(service, ""); Statement s = c.createStatement()) {
			s.execute("CREATE ALIAS SLEEPMS FOR 'java.lang.Thread.sleep(long)'");
		}
	}

	static StandInService start(String database, int port, int sessionTimeout) throws Exception {
		StandInService s = new StandInService(port, Map.of("alice", "secret"), List.of(database), null, null);
		s.setSessionTimeout(sessionTimeout);
		s.start();
		return s;
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	static Connection connect(StandInService s, String properties) throws SQLException {
		// The database name is chosen by identity, so any service but the shared one must be the
		// expiry one.
		return DriverManager.getConnection("jdbc:ellefen:ddhybrid://localhost:" + s.getPort()
				+ ";databaseName=" + (s == service ? "life" : "expiry") + ";EncryptionMethod=noEncryption" + properties,
				"alice", "secret");
	}

	static CompletableFuture<ResultSet> run(Statement s, String sql) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return s.executeQuery(sql);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
	}

	static SQLException failure(CompletableFuture<?> f) throws Exception {
		// The 10 s bound fails the test when a cancel never reaches the query.
		ExecutionException e = assertThrows(ExecutionException.class, () -> f.get(10, TimeUnit.SECONDS));
		// supplyAsync wraps the SQLException in a RuntimeException, and get() wraps that in an
		// ExecutionException, so the cause is two levels down.
		return (SQLException) e.getCause().getCause();
	}

	/** A cancel names the statement's own execution: another statement's cancel leaves it running. */
	@Test
	void cancelEndsOwnQuery() throws Exception {
		try (Connection c = connect(service, ""); Statement s = c.createStatement(); Statement other = c.createStatement()) {
			// Gives other an execution of its own, so its cancel has something to name besides the
			// query of s.
			other.executeQuery("VALUES 1").close();
			CompletableFuture<ResultSet> query = run(s, LONG_QUERY);
			Thread.sleep(300);
			other.cancel();
			// The query must still be running 300 ms after the other statement's cancel.
			assertThrows(TimeoutException.class, () -> query.get(300, TimeUnit.MILLISECONDS));
			s.cancel();
			SQLException e = failure(query);
			assertEquals("57014", e.getSQLState());
			assertTrue(e.getMessage().contains("canceled"), e.getMessage());
			assertEquals(0, service.openExecutions());
		}
	}

	/** Closing a result set or a statement with rows pending clears the execution at the service. */
	@Test
	void closeClearsPendingRows() throws Exception {
		try (Connection c = connect(service, ""); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery(BIG_QUERY);
			assertTrue(rs.next());
			assertEquals(1, service.openExecutions());
			rs.close();
			assertEquals(0, service.openExecutions());
			// Closing the statement alone, with its result set still open, must clear the
			// execution too.
			assertTrue(s.executeQuery(BIG_QUERY).next());
			assertEquals(1, service.openExecutions());
			s.close();
			assertEquals(0, service.openExecutions());
		}
	}

	/**
	 * A reply that waits past the query timeout clears the execution and raises 6085; the timeout
	 * is the statement's own, not that of another statement of the connection.
	 */
	@Test
	void queryTimeout() throws Exception {
		try (Connection c = connect(service, ""); Statement s = c.createStatement(); Statement other = c.createStatement()) {
			s.setQueryTimeout(1);
			long start = System.nanoTime();
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery(SLEEP_QUERY));
			assertEquals(6085, e.getErrorCode());
			// The sleep takes 2 s. Ending before 1.9 s shows that the 1 s timeout cut it short.
			assertTrue(System.nanoTime() - start < 1_900_000_000L);
			assertEquals(0, service.openExecutions());
			assertTrue(other.executeQuery(SLEEP_QUERY).next());
		}
	}

	/** With enableCancelTimeout the cancel waits no longer than the query timeout for its answer. */
	@Test
	void cancelTimeout() throws Exception {
		try (Connection c = connect(service, ";enableCancelTimeout=true"); Statement s = c.createStatement()) {
			s.setQueryTimeout(1);
			CompletableFuture<ResultSet> query = run(s, SLEEP_QUERY);
			// Gives the query time to reach the service before the cancel.
			Thread.sleep(200);
			long start = System.nanoTime();
			SQLException e = assertThrows(SQLException.class, s::cancel);
			assertTrue(e.getMessage().contains("timed out"), e.getMessage());
			// The bound is the 1 s query timeout plus a margin: the cancel gave up waiting instead
			// of waiting for the sleep to end.
			assertTrue(System.nanoTime() - start < 1_600_000_000L);
			assertEquals(6085, failure(query).getErrorCode());
		}
	}

	/**
	 * A session error makes the statement log in again and run once more, with warnings 18007 and
	 * 18006; when that run fails again, its failure is thrown. A batch does the same, and close() of
	 * such a session throws the logout's error but closes the connection.
	 */
	@Test
	void expiredSessionLogsInAgain() throws Exception {
		StandInService expiring = start("expiry", 0, 1);
		try (Connection c = connect(expiring, ""); Statement s = c.createStatement()) {
			// Waits past the 1 s session timeout.
			Thread.sleep(1100);
			// 222206026: the session timed out
			assertEquals(0, s.executeUpdate("CREATE TABLE T (ID INT)"));
			assertRetried(s.getWarnings());
			// a slow parameter: each run outlasts the session timeout before its request goes out
			PreparedStatement ps = c.prepareStatement("VALUES ?");
			// An empty stream whose bulk read takes 1100 ms. The first run and the run after the
			// new login both outlast the 1 s session timeout, so the second failure is thrown and
			// only warning 18007 is left.
			ps.setBinaryStream(1, new InputStream() {
				@Override
				public int read() {
					return -1;
				}

				@Override
				public int read(byte[] b, int off, int len) {
					try {
						Thread.sleep(1100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return -1;
				}
			});
			SQLException e = assertThrows(SQLException.class, ps::execute);
			assertEquals(222206026, e.getErrorCode());
			assertEquals(18007, ps.getWarnings().getErrorCode());
			assertNull(ps.getWarnings().getNextWarning());
			// 222206013: the service has ended the session that timed out
			assertEquals(1, s.executeUpdate("INSERT INTO T VALUES (1)"));
			assertRetried(s.getWarnings());
			// a batch logs in again the same way, and the warnings of the execution before it are gone
			Thread.sleep(1100);
			s.addBatch("INSERT INTO T VALUES (2)");
			assertArrayEquals(new int[] { 1 }, s.executeBatch());
			assertRetried(s.getWarnings());
			// the logout of a session that has timed out fails, and the connection's sockets close all the same
			Thread.sleep(1100);
			long open = openFiles();
			assertEquals(222206026, assertThrows(SQLException.class, c::close).getErrorCode());
			// The fall in descriptors shows the sockets closed although close() threw.
			assertTrue(openFiles() < open);
		} finally {
			expiring.stop();
		}
	}

	static long openFiles() {
		// Only Unix-like platforms give this bean; elsewhere the cast throws ClassCastException.
		return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	static void assertRetried(SQLWarning w) {
		assertEquals(18007, w.getErrorCode());
		assertEquals(18006, w.getNextWarning().getErrorCode());
		assertNull(w.getNextWarning().getNextWarning());
	}

	/**
	 * Connection.close() closes its statements and their results (the pending rows are cleared at
	 * the service); running them then gives the closed-connection error, and closing them is harmless.
	 */
	@Test
	void closeClosesStatements() throws Exception {
		// No try-with-resources here: the test closes the connection itself and then uses what it
		// created.
		Connection c = connect(service, "");
		Statement s = c.createStatement();
		PreparedStatement ps = c.prepareStatement("VALUES ?");
		ps.setInt(1, 1);
		// Puts one row in the batch, so executeBatch has work to refuse.
		ps.addBatch();
		ResultSet rs = s.executeQuery(BIG_QUERY);
		assertTrue(rs.next());
		c.close();
		assertEquals(0, service.openExecutions());
		for (Executable call : new Executable[] { () -> s.executeQuery("VALUES 1"), ps::execute, ps::executeBatch }) {
			SQLException e = assertThrows(SQLException.class, call);
			assertEquals(6009, e.getErrorCode());
			// 08003 is the standard SQLSTATE for a connection that does not exist.
			assertEquals("08003", e.getSQLState());
		}
		assertThrows(SQLException.class, rs::next);
		// Closing after the connection is closed must not throw.
		s.close();
		rs.close();
	}

	/**
	 * NoTransactions (the default) refuses transactions with 18004; Ignore accepts and ignores
	 * setAutoCommit(false) and commit, and refuses rollback, which could undo nothing, with 18005.
	 */
	@Test
	void transactionModes() throws Exception {
		try (Connection c = connect(service, "")) {
			for (Executable call : new Executable[] { () -> c.setAutoCommit(false), c::commit, c::rollback }) {
				SQLException e = assertThrows(SQLException.class, call);
				assertEquals(18004, e.getErrorCode());
				assertEquals("HYC00", e.getSQLState());
			}
			assertTrue(c.getAutoCommit());
		}
		try (Connection c = connect(service, ";transactionMode=Ignore")) {
			c.setAutoCommit(false);
			c.createStatement().executeUpdate("CREATE TABLE ignored_tx(id INT)");
			c.createStatement().executeUpdate("INSERT INTO ignored_tx VALUES (1)");
			SQLException e = assertThrows(SQLException.class, c::rollback);
			assertEquals(18005, e.getErrorCode());
			assertEquals("25000", e.getSQLState());
			c.commit();
			// setAutoCommit(false) was ignored, so autocommit is still on.
			assertTrue(c.getAutoCommit());
		}
		try (Connection c = connect(service, "")) {
			// The row is visible from a new connection. The insert committed although autocommit
			// was set off and rollback was refused.
			assertEquals(1, BatchTest.count(c.createStatement(), "SELECT COUNT(*) FROM ignored_tx"));
		}
	}
}
