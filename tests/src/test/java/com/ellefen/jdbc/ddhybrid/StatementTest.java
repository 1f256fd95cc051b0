package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.service.StandInService;

import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Statement.execute and its results against the stand-in service (H2 behind it). */
class StatementTest {

	static StandInService service;
	/** Replies of at most about 256 bytes: every result comes in parts. */
	static StandInService parts;

	/**
	 * Column order here fixes the 1-based indexes used in readsEveryColumnType (de is 14, ts is
	 * 18, bl is 22), so inserting a column shifts every index there.
	 */
	static final String COLUMNS = "id INT NOT NULL, c CHAR(5), vc VARCHAR(20), cl CLOB, bo BOOLEAN, bt BIT, ti TINYINT,"
			+ " si SMALLINT, i INTEGER, bi BIGINT, r REAL, f FLOAT, d DOUBLE, de DECIMAL(12,4), nu NUMERIC(10,2),"
			+ " da DATE, tm TIME, ts TIMESTAMP(9), tz TIMESTAMP(9) WITH TIME ZONE, bn BINARY(4), vb VARBINARY(10), bl BLOB";
	/**
	 * Values in COLUMNS order for row id 1; bi is 2^53 + 1, which fits a long but not an int or a
	 * double, and the dates fall on a leap day.
	 */
	static final String VALUES = "1, 'ab', 'hello', 'clob text', TRUE, FALSE, -5, -300, 100000, 9007199254740993,"
			+ " 0.1, 2.25, -3.125, -1234.5678, -12.34, DATE '2024-02-29', TIME '13:45:56',"
			+ " TIMESTAMP '2024-02-29 13:45:56.123456789', TIMESTAMP WITH TIME ZONE '2024-02-29 13:45:56.5Z',"
			+ " X'01020304', X'0a0b', X'cafe'";

	@BeforeAll
	static void start() throws Exception {
		service = new StandInService(0, Map.of("alice", "secret"), List.of("statements"), null, null);
		service.start();
		parts = new StandInService(0, Map.of("alice", "secret"), List.of("parts"), null, null);
		// Set only on parts and before start(); service keeps its default limit, which
		// readsLongResultsInParts exceeds with result size instead.
		parts.setSetting(29, 256);
		parts.start();
		// Both databases get the same rows so both variants read identical data; row 2 sets only
		// id, leaving every other column null for the null checks.
		for (StandInService s : List.of(service, parts)) {
			try (Connection c = connect(s, ""); Statement st = c.createStatement()) {
				st.executeUpdate("CREATE TABLE t(" + COLUMNS + ")");
				st.executeUpdate("INSERT INTO t VALUES (" + VALUES + ")");
				st.executeUpdate("INSERT INTO t(id) VALUES (2)");
			}
		}
	}

	@AfterAll
	static void stop() {
		service.stop();
		parts.stop();
	}

	static Connection connect(StandInService s, String properties) throws SQLException {
		// Any service other than service maps to "parts", so a new service passed here would
		// connect to a database named parts.
		String db = s == service ? "statements" : "parts";
		return DriverManager.getConnection("jdbc:ellefen:ddhybrid://localhost:" + s.getPort() + ";databaseName=" + db
				+ ";EncryptionMethod=noEncryption" + properties, "alice", "secret");
	}

	/** DDL and DML give their update counts; the statement's result state follows each execution. */
	@Test
	void givesUpdateCountsAndResults() throws Exception {
		try (Connection c = connect(service, ""); Statement st = c.createStatement()) {
			assertEquals(0, st.executeUpdate("CREATE TABLE counts(a INT)"));
			assertFalse(st.execute("INSERT INTO counts VALUES (1), (2), (3)"));
			assertEquals(3, st.getUpdateCount());
			assertNull(st.getResultSet());
			assertEquals(2, st.executeUpdate("UPDATE counts SET a = a + 1 WHERE a > 1"));
			assertTrue(st.execute("SELECT a FROM counts ORDER BY a"));
			// execute returned true, meaning a result set, so there is no update count and it
			// reads -1.
			assertEquals(-1, st.getUpdateCount());
			ResultSet rs = st.getResultSet();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("A"));
			// getMoreResults closes the open result set and returns false because no further
			// result follows; the -1 update count then marks the end of all results.
			assertFalse(st.getMoreResults());
			assertTrue(rs.isClosed());
			assertNull(st.getResultSet());
			assertEquals(-1, st.getUpdateCount());
		}
	}

	/**
	 * Every column type at its exact value and as null, with its metadata: inline (tag 51, rows
	 * buffered), and in parts with the long readers (character and binary columns over the
	 * thresholds).
	 */
	@ParameterizedTest
	@ValueSource(strings = { "inline", "parts" })
	void readsEveryColumnType(String variant) throws Exception {
		StandInService s = variant.equals("inline") ? service : parts;
		// Limits of 4 characters and 2 bytes sit below the widths of CHAR(5), VARCHAR(20),
		// BINARY(4) and VARBINARY(10), so those columns go through the long readers, yet the type
		// assertions below are the same for both variants.
		String thresholds = variant.equals("inline") ? "" : ";varcharToLongThreshold=4;varbinaryToLongThreshold=2";
		try (Connection c = connect(s, thresholds); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT id AS ident, c, vc, cl, bo, bt, ti, si, i, bi, r, f, d, de, nu, da, tm, ts, tz, bn, vb, bl"
						+ " FROM t ORDER BY id")) {
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(22, md.getColumnCount());
			// bo and bt both report BOOLEAN, and ts and tz both report TIMESTAMP, so the time zone
			// column is not reported with a zoned type.
			int[] types = { Types.INTEGER, Types.CHAR, Types.VARCHAR, Types.CLOB, Types.BOOLEAN, Types.BOOLEAN,
					Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE,
					Types.DECIMAL, Types.NUMERIC, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP,
					Types.BINARY, Types.VARBINARY, Types.BLOB };
			for (int i = 1; i <= types.length; i++)
				assertEquals(types[i - 1], md.getColumnType(i), md.getColumnLabel(i));
			assertEquals("IDENT", md.getColumnLabel(1));
			assertEquals("ID", md.getColumnName(1));
			assertEquals("CHARACTER VARYING", md.getColumnTypeName(3));
			assertEquals(20, md.getPrecision(3));
			assertEquals(12, md.getPrecision(14));
			assertEquals(4, md.getScale(14));
			assertEquals(9, md.getScale(18));
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
			assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
			assertEquals("T", md.getTableName(2));
			assertEquals("java.lang.Float", md.getColumnClassName(11));

			// no current row before the first and after the last
			assertEquals("24000", assertThrows(SQLException.class, () -> rs.getInt(1)).getSQLState());
			assertTrue(rs.next());
			// Only the first 19 columns are compared with equals, since arrays compare by
			// identity; the CHAR(5) value comes back padded to five characters, REAL as Float and
			// FLOAT as Double.
			Object[] expected = { 1, "ab   ", "hello", "clob text", true, false, -5, -300, 100000, 9007199254740993L,
					0.1f, 2.25, -3.125, new BigDecimal("-1234.5678"), new BigDecimal("-12.34"), Date.valueOf("2024-02-29"),
					Time.valueOf("13:45:56"), Timestamp.valueOf("2024-02-29 13:45:56.123456789"),
					Timestamp.from(java.time.Instant.parse("2024-02-29T13:45:56.5Z")) };
			for (int i = 1; i <= expected.length; i++)
				assertEquals(expected[i - 1], rs.getObject(i), md.getColumnLabel(i));
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, rs.getBytes(20));
			assertArrayEquals(new byte[] { 10, 11 }, (byte[]) rs.getObject(21));
			assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe }, rs.getBinaryStream(22).readAllBytes());
			assertEquals("0a0b", rs.getString("VB"));
			// getString and getLong keep all digits of 9007199254740993, while getInt cannot hold
			// it and fails with 6024.
			assertEquals("9007199254740993", rs.getString(10));
			assertEquals(9007199254740993L, rs.getLong(10));
			assertEquals(6024, assertThrows(SQLException.class, () -> rs.getInt(10)).getErrorCode());
			assertEquals(100000L, rs.getLong(9));
			assertEquals(-5, rs.getByte(7));
			assertEquals(new BigDecimal("-1234.5678"), rs.getBigDecimal(14));
			// The DECIMAL -1234.5678 read as int gives -1234, cut toward zero rather than rounded
			// to -1235.
			assertEquals(-1234, rs.getInt(14));
			assertEquals("-12.34", rs.getString(15));
			assertEquals(new BigDecimal("-3.125"), rs.getBigDecimal(13));
			assertEquals(0.1f, rs.getFloat(11));
			// The REAL reads as exactly 0.1 in text and as a BigDecimal, not as the float's longer
			// binary expansion.
			assertEquals("0.1", rs.getString(11));
			assertEquals(new BigDecimal("0.1"), rs.getBigDecimal(11));
			// Column 18 yields its date and its time separately; the DATE column 16 read as a
			// timestamp is midnight.
			assertEquals(Date.valueOf("2024-02-29"), rs.getDate(18));
			assertEquals(Time.valueOf("13:45:56"), rs.getTime(18));
			assertEquals(Timestamp.valueOf("2024-02-29 00:00:00"), rs.getTimestamp(16));
			assertEquals("2024-02-29 13:45:56.123456789", rs.getString(18));
			assertEquals("13:45:56", rs.getString(17));
			try (Reader r = rs.getCharacterStream(4)) {
				char[] text = new char[20];
				// A single read into 20 chars is expected to return the whole 9-character CLOB.
				assertEquals("clob text", new String(text, 0, r.read(text)));
			}
			assertEquals("hello", rs.getString(3));
			assertTrue(rs.getBoolean(5));

			assertTrue(rs.next());
			// Starts at 2 because id is NOT NULL; getLong of a null gives 0 for every type,
			// strings and binaries included.
			for (int i = 2; i <= types.length; i++) {
				assertNull(rs.getObject(i), md.getColumnLabel(i));
				assertTrue(rs.wasNull());
				assertEquals(0, rs.getLong(i));
			}
			assertNull(rs.getString(2));
			assertNull(rs.getBytes(22));
			assertNull(rs.getTimestamp(18));
			assertFalse(rs.next());
			assertEquals("24000", assertThrows(SQLException.class, () -> rs.getString(3)).getSQLState());
			// An unknown column label raises 6004, separate from the 24000 cursor error above.
			assertEquals(6004, assertThrows(SQLException.class, () -> rs.getString("missing")).getErrorCode());
		}
	}

	/**
	 * A result over the reply limit comes in parts (continuation), long values in chunks through
	 * the large message buffer; setMaxRows limits the rows.
	 */
	@Test
	void readsLongResultsInParts() throws Exception {
		try (Connection c = connect(service, ""); Statement st = c.createStatement()) {
			// 5000 rows of over 100 characters exceed one reply, so the loop reads across
			// continuations; ++n runs before the comparison, so row k must carry suffix k and any
			// lost or repeated part breaks the match.
			st.executeUpdate("CREATE TABLE big AS SELECT X AS id, REPEAT('x', 100) || X AS s FROM SYSTEM_RANGE(1, 5000)");
			try (ResultSet rs = st.executeQuery("SELECT * FROM big ORDER BY id")) {
				long n = 0;
				while (rs.next())
					assertEquals("x".repeat(100) + ++n, rs.getString(2));
				assertEquals(5000, n);
			}
			st.setMaxRows(10);
			try (ResultSet rs = st.executeQuery("SELECT * FROM big")) {
				int n = 0;
				while (rs.next())
					n++;
				assertEquals(10, n);
			}
			// 0 removes the limit again so the queries below see every row.
			st.setMaxRows(0);

			// The CLOB repeats a 4-character string holding a 2-byte and a 3-byte UTF-8 character
			// 40000 times; row 1 is read whole with getString and getBytes, row 2 through streams,
			// so both access paths cover the chunked values.
			try (ResultSet rs = st.executeQuery("SELECT CAST(REPEAT('ab\u00e9\u4e2d', 40000) || X AS CLOB),"
					+ " CAST(STRINGTOUTF8(REPEAT('xyz', 60000) || X) AS BLOB), X FROM SYSTEM_RANGE(1, 2)")) {
				assertTrue(rs.next());
				assertEquals("ab\u00e9\u4e2d".repeat(40000) + 1, rs.getString(1));
				assertArrayEquals(("xyz".repeat(60000) + 1).getBytes(StandardCharsets.UTF_8), rs.getBytes(2));
				assertTrue(rs.next());
				try (Reader r = rs.getCharacterStream(1)) {
					StringBuilder read = new StringBuilder();
					char[] buf = new char[8192];
					// Reads 8192 chars at a time until read returns -1, appending only the k chars
					// each call filled.
					for (int k; (k = r.read(buf)) > 0;)
						read.append(buf, 0, k);
					assertEquals("ab\u00e9\u4e2d".repeat(40000) + 2, read.toString());
				}
				assertArrayEquals(("xyz".repeat(60000) + 2).getBytes(StandardCharsets.UTF_8), rs.getBinaryStream(2).readAllBytes());
				assertEquals(2, rs.getInt(3));
				assertFalse(rs.next());
			}
		}
	}

	/**
	 * A database error becomes an SQLException with its SQLSTATE, code and origin, at execution
	 * or amid the rows; a warning of the reply is the statement's, until the next execution.
	 */
	@Test
	void reportsErrorsAndWarnings() throws Exception {
		try (Connection c = connect(service, ""); Statement st = c.createStatement()) {
			// A missing table gives SQLSTATE 42S02 with H2's code 42102, and the message carries
			// the [H2] origin prefix.
			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM nosuch"));
			assertEquals("42S02", e.getSQLState());
			assertEquals(42102, e.getErrorCode());
			assertTrue(e.getMessage().contains("[H2]Table \"NOSUCH\" not found"), e.getMessage());
			// executeUpdate on a query fails with 07000, and executeQuery on a statement that
			// returns no rows fails with 6006.
			assertEquals("07000", assertThrows(SQLException.class, () -> st.executeUpdate("SELECT 1")).getSQLState());
			assertEquals(6006, assertThrows(SQLException.class, () -> st.executeQuery("SET @x = 1")).getErrorCode());

			// Lazy execution makes H2 compute rows as they are fetched, so the division by zero at
			// X = 4000 surfaces inside next() after 3999 rows rather than at executeQuery; without
			// the error the count would be 5000 and fail.
			st.execute("SET LAZY_QUERY_EXECUTION TRUE");
			ResultSet rs = st.executeQuery("SELECT X, REPEAT('y', 100), 1 / (X - 4000) FROM SYSTEM_RANGE(1, 5000)");
			int rows = 0;
			try {
				while (rs.next())
					rows++;
			} catch (SQLException amid) {
				assertEquals("22012", amid.getSQLState());
			}
			assertEquals(3999, rows);

			st.executeUpdate("CREATE TABLE w(a INT)");
			// A DELETE that matches nothing leaves warning 02000, code 100, on the statement only;
			// the next successful execution clears it.
			assertEquals(0, st.executeUpdate("DELETE FROM w WHERE a = 1"));
			SQLWarning w = st.getWarnings();
			assertEquals("02000", w.getSQLState());
			assertEquals(100, w.getErrorCode());
			assertNull(c.getWarnings());
			assertEquals(1, st.executeUpdate("INSERT INTO w VALUES (1)"));
			assertNull(st.getWarnings());
		}
	}
}
