package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.service.StandInService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DatabaseMetaData over the stand-in service (H2 behind it). */
class DatabaseMetaDataTest {

	static StandInService service;

	@BeforeAll
	static void start() throws Exception {
		service = new StandInService(0, Map.of("alice", "secret"), List.of("meta"), null, null);
		service.start();
		try (Connection c = connect(""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE PARENT (ID INT PRIMARY KEY, NAME VARCHAR(20))");
			s.execute("CREATE TABLE CHILD (ID INT PRIMARY KEY, PARENT_ID INT REFERENCES PARENT(ID))");
			s.execute("CREATE TABLE GRANDCHILD (ID INT PRIMARY KEY, CHILD_ID INT REFERENCES CHILD(ID))");
		}
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	static Connection connect(String properties) throws Exception {
		return DriverManager.getConnection("jdbc:ellefen:ddhybrid://localhost:" + service.getPort()
				+ ";databaseName=meta;EncryptionMethod=noEncryption" + properties, "alice", "secret");
	}

	/** A request goes to the server and comes back under the JDBC column names. */
	@Test
	void listsTablesAndColumns() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			try (ResultSet rs = md.getTables(null, null, "PARENT", new String[] { "TABLE", "BASE TABLE" })) {
				assertEquals("TABLE_NAME", rs.getMetaData().getColumnName(3));
				assertTrue(rs.next());
				assertEquals("PARENT", rs.getString("TABLE_NAME"));
				assertFalse(rs.next());
			}
			try (ResultSet rs = md.getColumns(null, null, "PARENT", "%")) {
				assertTrue(rs.next());
				assertEquals("ID", rs.getString("COLUMN_NAME"));
				assertTrue(rs.next());
				assertEquals("NAME", rs.getString("COLUMN_NAME"));
				assertEquals(java.sql.Types.VARCHAR, rs.getInt("DATA_TYPE"));
				assertFalse(rs.next());
			}
		}
	}

	/** The foreign-key table travels in argument slots 5 to 7 and the index flags in 4 and 14. */
	@Test
	void keysAndIndexesReachTheirTables() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			try (ResultSet rs = md.getImportedKeys(null, null, "CHILD")) {
				assertTrue(rs.next());
				assertEquals("PARENT", rs.getString("PKTABLE_NAME"));
				assertEquals("PARENT_ID", rs.getString("FKCOLUMN_NAME"));
				assertFalse(rs.next());
			}
			try (ResultSet rs = md.getCrossReference(null, null, "PARENT", null, null, "CHILD")) {
				assertTrue(rs.next());
				assertEquals("CHILD", rs.getString("FKTABLE_NAME"));
				assertFalse(rs.next());
			}
			try (ResultSet rs = md.getIndexInfo(null, null, "CHILD", true, false)) {
				assertTrue(rs.next());
				do {
					assertFalse(rs.getBoolean("NON_UNIQUE"));
				} while (rs.next());
			}
		}
	}

	/** Type info and catalogs are built by the driver, from login and from the catalogs request. */
	@Test
	void typeInfoAndCatalogs() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			boolean integer = false;
			try (ResultSet rs = md.getTypeInfo()) {
				assertEquals(18, rs.getMetaData().getColumnCount());
				while (rs.next()) {
					integer |= rs.getInt("DATA_TYPE") == java.sql.Types.INTEGER && "INTEGER".equals(rs.getString("TYPE_NAME"));
				}
			}
			assertTrue(integer);
			try (ResultSet rs = md.getCatalogs()) {
				assertTrue(rs.next());
				assertEquals("META", rs.getString("TABLE_CAT"));
			}
		}
	}

	/** The transaction mode decides the transaction answers; the rest comes from the server info. */
	@Test
	void answersFollowTransactionModeAndServer() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			assertFalse(md.supportsTransactions());
			assertEquals(Connection.TRANSACTION_NONE, md.getDefaultTransactionIsolation());
			assertEquals("alice", md.getUserName());
			assertTrue(md.supportsGroupBy());
			assertTrue(md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY));
			assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
		}
		try (Connection c = connect(";transactionMode=Ignore")) {
			DatabaseMetaData md = c.getMetaData();
			assertTrue(md.supportsTransactions());
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, md.getDefaultTransactionIsolation());
		}
	}

	/** A request type the handler does not serve gives an empty result with the JDBC columns. */
	@Test
	void unservedRequestIsEmpty() throws Exception {
		try (Connection c = connect("")) {
			try (ResultSet rs = c.getMetaData().getPseudoColumns(null, null, "PARENT", "%")) {
				assertEquals(12, rs.getMetaData().getColumnCount());
				assertFalse(rs.next());
			}
		}
	}
}
