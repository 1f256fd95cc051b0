package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.service.StandInService;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Batches of a PreparedStatement and of a Statement against the stand-in service. */
class BatchTest {

	static StandInService service;
	/** The "more" flag of each upload request to service. */
	static final List<String> uploads = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 is replaced by the port read back with getPort.
		service = new StandInService(0, Map.of("alice", "secret"), List.of("batch"), null, null) {
			@Override
			public byte[] reply(String path, String rawQuery, String cookie, byte[] body) throws IOException {
				if (path.endsWith("/upload"))
					uploads.add(rawQuery.replaceAll(".*more=(\\d+).*", "$1"));
				return super.reply(path, rawQuery, cookie, body);
			}
		};
		// a small send limit, so that a batch of a few hundred rows goes in upload chunks
		service.setSetting(30, 4096);
		service.start();
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	static Connection connect(StandInService s, String database) throws SQLException {
		return DriverManager.getConnection("jdbc:ellefen:ddhybrid://localhost:" + s.getPort()
				+ ";databaseName=" + database + ";EncryptionMethod=noEncryption", "alice", "secret");
	}

	static int count(Statement s, String sql) throws SQLException {
		try (ResultSet rs = s.executeQuery(sql)) {
			// Assumes one row, and ignores the result of next().
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void eachRowGivesItsCount() throws Exception {
		try (Connection c = connect(service, "batch"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE COUNTED (ID INT PRIMARY KEY, N INT)");
			PreparedStatement insert = c.prepareStatement("INSERT INTO COUNTED VALUES (?, 0)");
			for (int i = 1; i <= 3; i++) {
				insert.setInt(1, i);
				insert.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
			PreparedStatement update = c.prepareStatement("UPDATE COUNTED SET N = N + 1 WHERE ID <= ?");
			// Limits 1, 3 and 0 change 1, 3 and 0 rows. Rows 1..3 then hold N = 2, 1, 1, which
			// sums to 4.
			for (int i : new int[] { 1, 3, 0 }) {
				update.setInt(1, i);
				update.addBatch();
			}
			assertArrayEquals(new int[] { 1, 3, 0 }, update.executeBatch());
			// the reply's warning (a row changed nothing) is the statement's
			assertEquals("02000", update.getWarnings().getSQLState());
			// The warning goes on the statement and must not also appear on the connection.
			assertNull(c.getWarnings());
			assertEquals(3, count(s, "SELECT COUNT(*) FROM COUNTED"));
			assertEquals(4, count(s, "SELECT SUM(N) FROM COUNTED"));
		}
	}

	/** The failing rows give -3 among the counts, and their errors come chained in row order. */
	@Test
	void failingRowsGiveBatchUpdateException() throws Exception {
		try (Connection c = connect(service, "batch"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE UNIQUE_IDS (ID INT PRIMARY KEY)");
			s.execute("INSERT INTO UNIQUE_IDS VALUES (2), (3)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO UNIQUE_IDS VALUES (?)");
			// IDs 2 and 3 already exist, so the batch's second and fourth rows fail. The rows
			// after a failure still run.
			for (int i : new int[] { 1, 2, 4, 3 }) {
				ps.setInt(1, i);
				ps.addBatch();
			}
			BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
			assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1, Statement.EXECUTE_FAILED }, e.getUpdateCounts());
			assertEquals("23505", e.getSQLState());
			assertTrue(e.getMessage().contains("/* key:2 */"), e.getMessage());
			SQLException next = e.getNextException();
			assertTrue(next.getMessage().contains("/* key:3 */"), next.getMessage());
			assertNull(next.getNextException());
			// The two pre-existing rows plus rows 1 and 4 make 4.
			assertEquals(4, count(s, "SELECT COUNT(*) FROM UNIQUE_IDS"));
		}
	}

	/** Rows past the send limit go to the service in upload chunks; each row arrives once. */
	@Test
	void largeBatchGoesInChunks() throws Exception {
		try (Connection c = connect(service, "batch"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE MANY (ID INT, NAME VARCHAR(40))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO MANY VALUES (?, ?)");
			for (int i = 0; i < 600; i++) {
				ps.setInt(1, i);
				ps.setString(2, "row " + i + " of a batch over the send limit");
				ps.addBatch();
			}
			// Cleared after the CREATE so only this batch's uploads are counted. The list is
			// static and shared across tests.
			uploads.clear();
			assertEquals(600, ps.executeBatch().length);
			// several chunks: each but the last says that more follow
			assertTrue(String.join("", uploads).matches("1+0"), uploads.toString());
			// Equal distinct and total counts show no row was sent twice.
			assertEquals(600, count(s, "SELECT COUNT(DISTINCT ID) FROM MANY"));
			assertEquals(600, count(s, "SELECT COUNT(*) FROM MANY"));
		}
	}

	/** Statement.addBatch(String): each SQL gives its count; a query in the batch is refused. */
	@Test
	void statementBatch() throws Exception {
		try (Connection c = connect(service, "batch"); Statement s = c.createStatement()) {
			s.addBatch("CREATE TABLE PLAIN (ID INT)");
			s.addBatch("INSERT INTO PLAIN VALUES (1), (2)");
			s.addBatch("UPDATE PLAIN SET ID = ID + 10");
			// The CREATE counts 0, the insert 2 and the update 2. The IDs become 11 and 12, which
			// sum to 23.
			assertArrayEquals(new int[] { 0, 2, 2 }, s.executeBatch());
			assertEquals(23, count(s, "SELECT SUM(ID) FROM PLAIN"));
		}
	}

	/**
	 * An empty batch and a batch of a query (batch type 1) need no request: they are answered with
	 * the service gone.
	 */
	@Test
	void emptyBatchAndQueryBatchSendNothing() throws Exception {
		// A separate service, so stopping it leaves the shared one running.
		StandInService gone = new StandInService(0, Map.of("alice", "secret"), List.of("batchgone"), null, null);
		gone.start();
		Connection c = connect(gone, "batchgone");
		PreparedStatement insert = c.prepareStatement("INSERT INTO T VALUES (?)");
		PreparedStatement query = c.prepareStatement("SELECT * FROM T WHERE ID = ?");
		query.setInt(1, 1);
		query.addBatch();
		Statement s = c.createStatement();
		// A leading space and lower case must still be recognised as a query.
		s.addBatch(" select * from T");
		// Stopped before any execute, so every answer below comes from the driver alone.
		gone.stop();
		assertArrayEquals(new int[0], insert.executeBatch());
		// The query batch fails with 6053 as a plain SQLException.
		assertEquals(6053, assertThrows(SQLException.class, query::executeBatch).getErrorCode());
		// The Statement batch fails with 6053 too, but as a BatchUpdateException with no counts.
		BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
		assertEquals(6053, e.getErrorCode());
		assertArrayEquals(new int[0], e.getUpdateCounts());
	}
}
