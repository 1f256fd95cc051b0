/*
 * Checks that the driver's DatabaseMetaData gives the same answers as H2's own. A StandInService
 * serves a database that the class fills once with three keyed tables, an index, a view, an alias,
 * a second user and a grant. Each comparison runs one lambda against the driver's metadata and
 * against a direct connection to the in-memory H2 database named meta, so that must be the
 * database the service serves. Other tests call the request handler directly, change the shared
 * service's session timeout and set the sessionsLost flag, each restored before the test ends so
 * later tests see normal sessions.
 */
package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.ColumnDescriptors;
import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.ConnectionInfo;
import com.ellefen.jdbc.ddhybridbase.ExecutionOptions;
import com.ellefen.stub.service.StandInService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DatabaseMetaData over the stand-in service (H2 behind it). */
class DatabaseMetaDataTest {

	/**
	 * Shared by every test in the class; it is started once before them and stopped once after
	 * them.
	 */
	static StandInService service;
	/** While set, every execute request names no session, so the service answers 222206013. */
	static volatile boolean sessionsLost;

	@BeforeAll
	static void start() throws Exception {
		// The port is not fixed here; connect reads it back through getPort.
		service = new StandInService(0, Map.of("alice", "secret"), List.of("meta"), null, null) {
			@Override
			public byte[] reply(String path, String rawQuery, String cookie, byte[] body) throws IOException {
				// Only execute requests lose their cookie, so a login made after the session
				// expires still succeeds and only the retried execute fails.
				return super.reply(path, rawQuery, sessionsLost && path.endsWith("/execute") ? null : cookie, body);
			}
		};
		service.start();
		// The fixture is built through the driver itself, so it lands in the database the service
		// serves.
		try (Connection c = connect(""); Statement s = c.createStatement()) {
			// CHILD references PARENT and GRANDCHILD references CHILD, so CHILD has one imported
			// key and one exported key for the key tests.
			s.execute("CREATE TABLE PARENT (ID INT PRIMARY KEY, NAME VARCHAR(20))");
			s.execute("CREATE TABLE CHILD (ID INT PRIMARY KEY, PARENT_ID INT REFERENCES PARENT(ID))");
			s.execute("CREATE TABLE GRANDCHILD (ID INT PRIMARY KEY, CHILD_ID INT REFERENCES CHILD(ID))");
			// With the primary key index, this gives PARENT two getIndexInfo rows; asking for
			// unique indexes only leaves one.
			s.execute("CREATE INDEX PARENT_NAME ON PARENT(NAME)");
			// The view is the only row of getTables limited to VIEW, and the fourth object listed
			// under PUBLIC beside the three tables.
			s.execute("CREATE VIEW NAMES AS SELECT NAME FROM PARENT");
			// The alias gives getProcedures one row and getProcedureColumns two.
			s.execute("CREATE ALIAS ABS_INT FOR 'java.lang.Math.abs(int)'");
			// The second user and its grant give getTablePrivileges one row, and
			// getColumnPrivileges one row for each of PARENT's two columns.
			s.execute("CREATE USER BOB PASSWORD 'b'");
			s.execute("GRANT SELECT ON PARENT TO BOB");
		}
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/**
	 * The properties string is appended after the fixed ones, so callers begin it with a semicolon
	 * or pass "" for none.
	 */
	static Connection connect(String properties) throws Exception {
		return DriverManager.getConnection("jdbc:ellefen:ddhybrid://localhost:" + service.getPort()
				+ ";databaseName=meta;EncryptionMethod=noEncryption" + properties, "alice", "secret");
	}

	/**
	 * Lets a single lambda be applied both to the driver's metadata and to H2's.
	 */
	interface Call {
		ResultSet on(DatabaseMetaData md) throws SQLException;
	}

	/** The column labels, then each row's values as strings; closes the result. */
	static List<List<String>> read(ResultSet rs) throws SQLException {
		List<List<String>> rows = new ArrayList<>();
		// try (rs) closes the result even when a getter throws partway through.
		try (rs) {
			int n = rs.getMetaData().getColumnCount();
			List<String> labels = new ArrayList<>();
			for (int i = 1; i <= n; i++)
				labels.add(rs.getMetaData().getColumnLabel(i));
			rows.add(labels);
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= n; i++)
					row.add(String.valueOf(rs.getObject(i)));
				rows.add(row);
			}
		}
		return rows;
	}

	/** The call through the driver gives H2's own answer to it, with the given number of rows (-1: any). */
	static void same(DatabaseMetaData md, DatabaseMetaData h2, int rows, Call call) throws SQLException {
		// H2 is asked first; its answer is both the expected list and the source of the row count.
		List<List<String>> expected = read(call.on(h2));
		assertEquals(expected, read(call.on(md)));
		// A count of -1 skips the size check, for getTableTypes and getTypeInfo, whose sizes the
		// test does not fix.
		if (rows >= 0)
			assertEquals(rows, expected.size() - 1);
	}

	/**
	 * Each request reaches the H2 method its arguments fit (argument slots included: cross reference
	 * 1-3/5-7, imported keys 5-7, index flags 4/14, best row 1/9-12); type info and catalogs too.
	 */
	@Test
	void everyMethodAnswersFromTheDatabase() throws Exception {
		try (Connection c = connect(""); Connection h2 = DriverManager.getConnection("jdbc:h2:mem:meta", "sa", "")) {
			DatabaseMetaData md = c.getMetaData(), h = h2.getMetaData();
			// Four objects: the three tables and the view.
			same(md, h, 4, m -> m.getTables(null, "PUBLIC", "%", null));
			same(md, h, 1, m -> m.getTables(null, "PUBLIC", "%", new String[] { "VIEW" }));
			// An empty array of table types matches no type, so no rows come back.
			same(md, h, 0, m -> m.getTables(null, "PUBLIC", "%", new String[0]));
			// Seven columns: two in each of the three tables plus one in the view.
			same(md, h, 7, m -> m.getColumns(null, "PUBLIC", "%", "%"));
			same(md, h, 1, m -> m.getProcedures(null, null, "ABS_INT"));
			same(md, h, 2, m -> m.getProcedureColumns(null, null, "ABS_INT", "%"));
			same(md, h, 0, m -> m.getFunctions(null, null, "%"));
			same(md, h, 0, m -> m.getFunctionColumns(null, null, "%", "%"));
			// These arguments fill the best-row slots named in the method comment: scope
			// bestRowSession and nullable true.
			same(md, h, 1, m -> m.getBestRowIdentifier(null, "PUBLIC", "CHILD", DatabaseMetaData.bestRowSession, true));
			same(md, h, 0, m -> m.getVersionColumns(null, "PUBLIC", "CHILD"));
			same(md, h, -1, m -> m.getTableTypes());
			same(md, h, 2, m -> m.getSchemas());
			// Filtered by the catalog META and the schema pattern PUB%, so only PUBLIC remains.
			same(md, h, 1, m -> m.getSchemas("META", "PUB%"));
			same(md, h, 1, m -> m.getCatalogs());
			same(md, h, -1, m -> m.getTypeInfo());
			same(md, h, 2, m -> m.getColumnPrivileges(null, "PUBLIC", "PARENT", "%"));
			same(md, h, 1, m -> m.getTablePrivileges(null, "PUBLIC", "%"));
			same(md, h, 1, m -> m.getPrimaryKeys(null, "PUBLIC", "CHILD"));
			same(md, h, 1, m -> m.getImportedKeys(null, "PUBLIC", "CHILD"));
			same(md, h, 1, m -> m.getExportedKeys(null, "PUBLIC", "CHILD"));
			// The one foreign key from CHILD to PARENT; GRANDCHILD's key points elsewhere and is
			// left out.
			same(md, h, 1, m -> m.getCrossReference(null, "PUBLIC", "PARENT", null, "PUBLIC", "CHILD"));
			same(md, h, 2, m -> m.getIndexInfo(null, "PUBLIC", "PARENT", false, true));
			same(md, h, 1, m -> m.getIndexInfo(null, "PUBLIC", "PARENT", true, false));
			same(md, h, 0, m -> m.getUDTs(null, null, "%", new int[] { Types.STRUCT }));
			same(md, h, 0, m -> m.getSuperTypes(null, null, "%"));
			same(md, h, 0, m -> m.getSuperTables(null, null, "%"));
			same(md, h, 0, m -> m.getAttributes(null, null, "%", "%"));
		}
	}

	/** Columns the server sends beyond the expected ones are described and appended. */
	@Test
	void serverColumnsBeyondTheExpectedAreAppended() throws Exception {
		try (Connection c = connect("")) {
			// Going through BaseConnection.implConnection bypasses DatabaseMetaData, so the raw
			// request can be sent with a hand-made list of column descriptors.
			DDHybridImplConnection impl = (DDHybridImplConnection) ((BaseConnection) c).implConnection;
			// Only one VARCHAR column is described, fewer than the server sends, so the handler
			// has to add the rest to this list in place.
			ColumnDescriptors columns = new ColumnDescriptors();
			columns.add(new ColumnInfo(Types.VARCHAR));
			ExecutionOptions rows = ((HybridRequestHandler) impl.getProtocolHandler())
					.executeRequest(ConnectionInfo.SCHEMAS, new ArgumentReader("META", "PUBLIC"), null, columns);
			// Index 1 is the second descriptor, the one appended from the server's reply.
			assertEquals("TABLE_CATALOG", columns.get(1).columnName);
			assertTrue(rows.move(1));
			// The appended column carries the catalog, META.
			assertEquals("META", rows.getValue(2, -1).getString(-1, impl.exceptions));
			// Closed explicitly because the rows are not held in a try-with-resources block.
			rows.close();
		}
	}

	/**
	 * The transaction mode decides the transaction answers; product and capability answers are H2's,
	 * from the server info; the driver answers its own name, version and URL.
	 */
	@Test
	void answersFollowTransactionModeAndServer() throws Exception {
		try (Connection c = connect(""); Connection h2 = DriverManager.getConnection("jdbc:h2:mem:meta", "sa", "")) {
			DatabaseMetaData md = c.getMetaData(), h = h2.getMetaData();
			// With no transactionMode property the metadata reports no transaction support and
			// TRANSACTION_NONE.
			assertFalse(md.supportsTransactions());
			assertEquals(Connection.TRANSACTION_NONE, md.getDefaultTransactionIsolation());
			assertEquals("alice", md.getUserName());
			// The product name, version and major version are joined into one string, so a failure
			// shows all three at once.
			assertEquals(h.getDatabaseProductName() + " " + h.getDatabaseProductVersion() + " " + h.getDatabaseMajorVersion(),
					md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + " " + md.getDatabaseMajorVersion());
			assertEquals(h.getSQLKeywords(), md.getSQLKeywords());
			assertEquals(h.storesUpperCaseIdentifiers(), md.storesUpperCaseIdentifiers());
			assertTrue(md.supportsGroupBy());
			// The reported URL keeps databaseName but leaves out EncryptionMethod.
			assertEquals("jdbc:ellefen:ddhybrid://localhost:" + service.getPort() + ";databaseName=meta", md.getURL());
			assertEquals("DDHybrid", md.getDriverName());
			java.sql.Driver driver = DriverManager.getDriver(md.getURL());
			// The driver's version string must begin with the Driver's major and minor numbers
			// followed by a further dot.
			assertTrue(md.getDriverVersion().startsWith(driver.getMajorVersion() + "." + driver.getMinorVersion() + "."));
			assertTrue(md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY));
			assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
		}
		// transactionMode=Ignore switches the answers to transaction support at READ_UNCOMMITTED.
		try (Connection c = connect(";transactionMode=Ignore")) {
			DatabaseMetaData md = c.getMetaData();
			assertTrue(md.supportsTransactions());
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, md.getDefaultTransactionIsolation());
			// the connection's own level is the one its metadata names
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, c.getTransactionIsolation());
			// Setting the level the connection already has is accepted; any other level, such as
			// SERIALIZABLE, throws.
			c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			assertThrows(SQLException.class, () -> c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE));
		}
	}

	/**
	 * A request that fails because the session expired logs in again and is retried once, with
	 * warnings 18007 and 18006; when the retry fails too, its error is thrown.
	 */
	@Test
	void expiredSessionLogsInAgainOnce() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			// With the timeout set to 1 and a 1.5 second pause, the session has expired before
			// getCatalogs is sent.
			service.setSessionTimeout(1);
			try {
				Thread.sleep(1500);
				try (ResultSet rs = md.getCatalogs()) {
					assertTrue(rs.next());
				}
			} finally {
				// Reset in finally, so other tests on the shared service keep their sessions even
				// if this one fails.
				service.setSessionTimeout(0);
			}
			SQLWarning w = c.getWarnings();
			// The warning from the re-login comes first in the chain, followed by the warning
			// about the retry.
			assertEquals(18007, w.getErrorCode());
			assertEquals(18006, w.getNextWarning().getErrorCode());
			// Cleared so that the next checks see only the warnings of the failing call.
			c.clearWarnings();
			sessionsLost = true;
			try {
				SQLException e = assertThrows(SQLException.class, () -> md.getTables(null, null, "PARENT", null));
				assertEquals(222206013, e.getErrorCode());
			} finally {
				sessionsLost = false;
			}
			// This time there is only the first warning and no 18006 after it, because the retried
			// request failed instead of succeeding.
			assertEquals(18007, c.getWarnings().getErrorCode());
			assertNull(c.getWarnings().getNextWarning());
		}
	}

	/** A request type the handler does not serve gives an empty result with the JDBC columns. */
	@Test
	void unservedRequestIsEmpty() throws Exception {
		try (Connection c = connect("")) {
			try (ResultSet rs = c.getMetaData().getPseudoColumns(null, null, "PARENT", "%")) {
				// JDBC defines twelve columns for getPseudoColumns, and the empty result still
				// describes all of them.
				assertEquals(12, rs.getMetaData().getColumnCount());
				assertFalse(rs.next());
			}
		}
	}
}
