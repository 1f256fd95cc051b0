/*
 * Exercises the driver's PreparedStatement binding against two StandInService instances that start
 * once for the class. One records the upload requests it receives, and the other is configured
 * with setting 36 and unsigned integers. Each test opens a connection with connect, creates its
 * own table and binds values through a PreparedStatement. It then reads them back through row or a
 * ResultSet and compares them with what was bound. The uploads list is shared state, so a test
 * clears it just before the execution it measures.
 */
package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.service.StandInService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** PreparedStatement parameters against the stand-in service (H2 behind it). */
class PreparedStatementTest {

	/**
	 * Used by every test except widensIntegerBinds and the long-form timestamp case; connect gives
	 * it the database "params".
	 */
	static StandInService service;
	/** Asks for TIMESTAMP parameters in the long form (setting 36 = 1); its integer types are unsigned. */
	static StandInService longForm;
	/** The upload requests of service, as "stream_id:more". */
	static final List<String> uploads = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void start() throws Exception {
		// Every request whose path ends with /upload is recorded, with its raw query cut down to
		// stream_id and more: "...stream_id=3...more=0..." becomes "3:0". A query lacking either
		// parameter doesn't match, so replaceAll leaves it whole. The reply itself is left to
		// super, so the driver sees the normal answer.
		service = new StandInService(0, Map.of("alice", "secret"), List.of("params"), null, null) {
			@Override
			public byte[] reply(String path, String rawQuery, String cookie, byte[] body) throws IOException {
				if (path.endsWith("/upload"))
					uploads.add(rawQuery.replaceAll(".*stream_id=(\\d+).*more=(\\d+).*", "$1:$2"));
				return super.reply(path, rawQuery, cookie, body);
			}
		};
		service.start();
		longForm = new StandInService(0, Map.of("alice", "secret"), List.of("longform"), null, null);
		// Both options are set before start; widensIntegerBinds and the long-form timestamp case
		// depend on them.
		longForm.setSetting(36, 1);
		longForm.setUnsignedIntegers(true);
		longForm.start();
	}

	@AfterAll
	static void stop() {
		service.stop();
		longForm.stop();
	}

	/**
	 * Picks the database by identity: service gets "params", and any other instance gets
	 * "longform". The port is read from the running service, so start must already have run.
	 */
	static Connection connect(StandInService s) throws SQLException {
		return DriverManager.getConnection("jdbc:ellefen:ddhybrid://localhost:" + s.getPort() + ";databaseName="
				+ (s == service ? "params" : "longform") + ";EncryptionMethod=noEncryption", "alice", "secret");
	}

	/**
	 * Returns only the first row, with each column read through getObject in column order. An
	 * empty result fails the assertion instead of returning null.
	 */
	static Object[] row(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			assertTrue(rs.next());
			Object[] values = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = rs.getObject(i + 1);
			return values;
		}
	}

	/** A value of every type the driver binds, and NULL of each, arrive at their exact values. */
	@Test
	void bindsEveryType() throws Exception {
		try (Connection c = connect(service); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE p(id INT, bt BOOLEAN, bo BOOLEAN, ti TINYINT, si SMALLINT, i INT, bi BIGINT,"
					+ " de DECIMAL(12,4), nu NUMERIC(10,2), r REAL, f FLOAT, d DOUBLE, bn BINARY(3), vb VARBINARY(10),"
					+ " c CHAR(4), vc VARCHAR(20), nc NCHAR(4), nv VARCHAR(20), lv VARCHAR(100), cl CLOB, nl CLOB,"
					+ " lb VARBINARY(100), bl BLOB, da DATE, tm TIME, ts TIMESTAMP(9))");
			// One placeholder plus 25 repeats makes 26, one for each column of p.
			PreparedStatement ps = c.prepareStatement("INSERT INTO p VALUES (?" + ", ?".repeat(25) + ")");
			ps.setInt(1, 1);
			ps.setObject(2, true, Types.BIT);
			ps.setBoolean(3, false);
			ps.setByte(4, (byte) -128);
			ps.setShort(5, (short) -300);
			ps.setInt(6, 100000);
			// 9007199254740993 is 2^53 + 1, the first long that a double cannot hold exactly, so
			// any pass through double would change it.
			ps.setLong(7, 9007199254740993L);
			ps.setBigDecimal(8, new BigDecimal("-1234.5678"));
			ps.setObject(9, new BigDecimal("-12.34"), Types.NUMERIC);
			ps.setFloat(10, 1.5f);
			ps.setObject(11, 2.25, Types.FLOAT);
			ps.setDouble(12, -3.125);
			ps.setObject(13, new byte[] { 1, 2, 3 }, Types.BINARY);
			// a stream bound as a short type is read once, and its value kept
			ps.setObject(14, new ByteArrayInputStream(new byte[] { 10, (byte) 0xff }), Types.VARBINARY);
			ps.setObject(15, "ab", Types.CHAR);
			ps.setObject(16, new StringReader("hello"), Types.VARCHAR);
			ps.setObject(17, "\u00e9x", Types.NCHAR);
			ps.setNString(18, "nv\u4e2d");
			// The length 9 keeps only "long text" from the reader, as the read-back expects.
			ps.setCharacterStream(19, new StringReader("long text and more"), 9);
			ps.setNClob(20, new StringReader("clob \u00e9"));
			ps.setObject(21, "nclob", Types.NCLOB);
			// The length 2 keeps only the first two bytes, 0xff and 0.
			ps.setBinaryStream(22, new ByteArrayInputStream(new byte[] { (byte) 0xff, 0, 7 }), 2);
			ps.setBlob(23, new ByteArrayInputStream(new byte[] { (byte) 0xca, (byte) 0xfe }));
			ps.setDate(24, Date.valueOf("2024-02-29"));
			ps.setTime(25, Time.valueOf("23:59:58"));
			ps.setTimestamp(26, Timestamp.valueOf("2024-02-29 13:45:56.123456789"));
			assertEquals(1, ps.executeUpdate());
			ps.setInt(1, 2);
			// Each NULL carries the type that the parameter metadata reports for its column, and
			// row 2 must read back 25 nulls.
			for (int i = 2; i <= 26; i++)
				ps.setNull(i, ps.getParameterMetaData().getParameterType(i));
			assertEquals(1, ps.executeUpdate());

			Object[] got = row(c, "SELECT * FROM p WHERE id = 1");
			// The expected Integer literals for the TINYINT and SMALLINT columns pass equals only
			// because getObject returns Integer for them.
			assertEquals(Arrays.asList(1, true, false, -128, -300, 100000, 9007199254740993L, new BigDecimal("-1234.5678"),
					new BigDecimal("-12.34"), 1.5f, 2.25, -3.125), Arrays.asList(got).subList(0, 12));
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) got[12]);
			assertArrayEquals(new byte[] { 10, (byte) 0xff }, (byte[]) got[13]);
			// CHAR(4) and NCHAR(4) come back padded with spaces to four characters.
			assertEquals(Arrays.asList("ab  ", "hello", "\u00e9x  ", "nv\u4e2d", "long text", "clob \u00e9", "nclob"),
					Arrays.asList(got).subList(14, 21));
			assertArrayEquals(new byte[] { (byte) 0xff, 0 }, (byte[]) got[21]);
			assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe }, (byte[]) got[22]);
			assertEquals(Arrays.asList(Date.valueOf("2024-02-29"), Time.valueOf("23:59:58"),
					Timestamp.valueOf("2024-02-29 13:45:56.123456789")), Arrays.asList(got).subList(23, 26));
			// EXCEPT (id) leaves the 25 bound columns, which are compared with a list of 25 nulls.
			assertEquals(Arrays.asList(new Object[25]), Arrays.asList(row(c, "SELECT * EXCEPT (id) FROM p WHERE id = 2")));

			// setObject accepts an Object with no bindable type, and the failure, code 6022, comes
			// only at executeUpdate.
			SQLException e = assertThrows(SQLException.class, () -> {
				ps.setObject(2, new Object());
				ps.executeUpdate();
			});
			assertEquals(6022, e.getErrorCode());
			// 200 is beyond the signed TINYINT range of -128 to 127, and this service isn't set
			// for unsigned integers, so execution fails with 6024.
			ps.setObject(2, 200, Types.TINYINT);
			assertEquals(6024, assertThrows(SQLException.class, ps::executeUpdate).getErrorCode());
		}
	}

	/**
	 * Where the type info flags TINYINT, SMALLINT and INTEGER unsigned, TINYINT goes as an unsigned
	 * byte, SMALLINT as INTEGER and INTEGER as BIGINT, so their unsigned maxima arrive.
	 */
	@Test
	void widensIntegerBinds() throws Exception {
		try (Connection c = connect(longForm); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE w(ti SMALLINT, si INT, i BIGINT)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO w VALUES (?, ?, ?)");
			// 255, 65535 and 4294967295 are the unsigned maxima of 8, 16 and 32 bits. Each column
			// is one size wider, so H2 can store them.
			ps.setObject(1, 255, Types.TINYINT);
			ps.setObject(2, 65535, Types.SMALLINT);
			ps.setObject(3, 4294967295L, Types.INTEGER);
			assertEquals(1, ps.executeUpdate());
			assertEquals(Arrays.asList(255, 65535, 4294967295L), Arrays.asList(row(c, "SELECT * FROM w")));
			// (byte) -1 has the bit pattern of 255, but as a value it is below an unsigned type's
			// 0, so it fails with 6024.
			ps.setByte(1, (byte) -1);
			assertEquals(6024, assertThrows(SQLException.class, ps::executeUpdate).getErrorCode());
		}
	}

	/**
	 * Rows of a batch run the statement again: an unchanged value goes as the writer's repeat
	 * marker and the service reuses the value it had; a changed value, or one after a null, in full.
	 */
	@Test
	void repeatsUnchangedValues() throws Exception {
		Object[] v = { 7, 9007199254740993L, (short) 3, (byte) 4, 1.5f, 2.5, "x", new byte[] { 1 }, new BigDecimal("1.50"),
				Date.valueOf("2024-01-02"), Time.valueOf("03:04:05"), Timestamp.valueOf("2024-01-02 03:04:05.6") };
		Object[] w = { 8, 9007199254740992L, (short) 4, (byte) 5, 2.5f, 3.5, "y", new byte[] { 2 }, new BigDecimal("2.50"),
				Date.valueOf("2024-01-03"), Time.valueOf("03:04:06"), Timestamp.valueOf("2024-01-02 03:04:05.7") };
		// Row 2 binds null to all 12 typed parameters. Row 3 equals row 0 but follows that null
		// row, and row 4 differs from v in every value, so both go in full.
		Object[][] rows = { v, v, null, v, w, w };
		try (Connection c = connect(service); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE r(n INT, i INT, bi BIGINT, si SMALLINT, ti TINYINT, re REAL, d DOUBLE,"
					+ " s VARCHAR(9), b VARBINARY(9), de DECIMAL(9,2), da DATE, tm TIME, ts TIMESTAMP(9))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO r VALUES (?" + ", ?".repeat(12) + ")");
			int[] types = { Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.REAL, Types.DOUBLE,
					Types.VARCHAR, Types.VARBINARY, Types.DECIMAL, Types.DATE, Types.TIME, Types.TIMESTAMP };
			for (int n = 0; n < rows.length; n++) {
				ps.setInt(1, n);
				for (int i = 0; i < types.length; i++)
					ps.setObject(i + 2, rows[n] == null ? null : rows[n][i], types[i]);
				ps.addBatch();
			}
			// The counter is read before and after the batch, so the difference counts only this
			// batch on the shared service.
			int repeated = service.repeatedValues();
			assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 1 }, ps.executeBatch());
			// rows 1 and 5 repeat all 12 values
			assertEquals(24, service.repeatedValues() - repeated);
			for (int n = 0; n < rows.length; n++) {
				Object[] got = row(c, "SELECT * EXCEPT (n) FROM r WHERE n = " + n);
				for (int i = 0; i < types.length; i++) {
					Object want = rows[n] == null ? null : rows[n][i];
					// Byte arrays compare by content. Other values compare by their String.valueOf
					// text, so a null row gives "null" on both sides and values of different
					// classes still match, for example BigDecimal "1.50".
					if (want instanceof byte[])
						assertArrayEquals((byte[]) want, (byte[]) got[i]);
					else
						assertEquals(String.valueOf(want), String.valueOf(got[i]), "row " + n + " column " + (i + 2));
				}
			}
		}
	}

	/**
	 * Strings and bytes at the server info's thresholds go as streams; streams larger than the
	 * send limit are uploaded in parts (a surrogate pair may span two); each arrives whole.
	 */
	@Test
	void uploadsLongValues() throws Exception {
		// The string is 16384 characters ending in a non-ASCII one. Its substring(1) bound later
		// has 16383 characters and is not streamed.
		String atThreshold = "t".repeat(16383) + "\u00e9";
		StringBuilder big = new StringBuilder();
		// Over 150000 characters, with a CJK character every 997 and a surrogate pair after every
		// fifth letter, so part boundaries can land inside a pair.
		for (int i = 0; i < 150000; i++)
			big.append((char) ('a' + i % 26)).append(i % 997 == 0 ? "\u4e2d" : "").append(i % 5 == 4 ? "\ud83d\ude00" : "");
		// Byte i holds (byte) (i * 31), so a byte that is lost or moved changes the comparison.
		byte[] bytes = new byte[200003];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31);
		try (Connection c = connect(service); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE up(id INT, c CLOB, b BLOB, vc VARCHAR(20000), vb VARBINARY(20000))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO up VALUES (?, ?, ?, ?, ?)");
			ps.setInt(1, 1);
			ps.setCharacterStream(2, new StringReader(big.toString()));
			ps.setBinaryStream(3, new ByteArrayInputStream(bytes));
			ps.setString(4, atThreshold);
			ps.setBytes(5, Arrays.copyOf(bytes, 16384));
			// Cleared just before execution, so the list holds only this statement's uploads.
			// distinct() collapses the repeated "1:1" entries of a stream sent in several parts
			// into one.
			uploads.clear();
			assertEquals(1, ps.executeUpdate());
			// streams 1 and 2 in parts, 3 and 4 (at the thresholds) whole
			assertEquals(List.of("1:1", "1:0", "2:1", "2:0", "3:0", "4:0"), uploads.stream().distinct().toList());
			ps.setInt(1, 2);
			ps.setClob(2, new StringReader(big.substring(1)));
			ps.setBlob(3, new ByteArrayInputStream(bytes, 1, bytes.length - 1));
			ps.setString(4, atThreshold.substring(1));
			ps.setBytes(5, Arrays.copyOf(bytes, 16383));
			uploads.clear();
			assertEquals(1, ps.executeUpdate());
			// Both short values are now one below their thresholds and go inline, so only streams
			// 1 and 2 upload; the stream ids again begin at 1.
			assertEquals(List.of("1:1", "1:0", "2:1", "2:0"), uploads.stream().distinct().toList());

			try (ResultSet rs = st.executeQuery("SELECT * FROM up ORDER BY id")) {
				assertTrue(rs.next());
				assertEquals(big.toString(), rs.getString(2));
				assertArrayEquals(bytes, rs.getBytes(3));
				assertEquals(atThreshold, rs.getString(4));
				assertArrayEquals(Arrays.copyOf(bytes, 16384), rs.getBytes(5));
				assertTrue(rs.next());
				assertEquals(big.substring(1), rs.getString(2));
				assertArrayEquals(Arrays.copyOfRange(bytes, 1, bytes.length), rs.getBytes(3));
				assertEquals(atThreshold.substring(1), rs.getString(4));
				assertArrayEquals(Arrays.copyOf(bytes, 16383), rs.getBytes(5));
			}
		}
	}

	/** TIMESTAMP parameters field by field, or in the long form (epoch milliseconds) where the server asks for it. */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void sendsTimestampsInEitherForm(boolean longFormServer) throws Exception {
		// The cases are full nanoseconds, a time half a second before the epoch (negative in epoch
		// milliseconds), a whole hour, and null.
		Timestamp[] values = { Timestamp.valueOf("2024-02-29 13:45:56.123456789"), Timestamp.valueOf("1969-12-31 23:59:59.5"),
				Timestamp.valueOf("2024-03-10 12:00:00"), null };
		try (Connection c = connect(longFormServer ? longForm : service); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE ts(n INT, ts TIMESTAMP(9))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO ts VALUES (?, ?)");
			for (int n = 0; n < values.length; n++) {
				ps.setInt(1, n);
				ps.setTimestamp(2, values[n]);
				assertEquals(1, ps.executeUpdate());
			}
			for (int n = 0; n < values.length; n++)
				assertEquals(values[n], row(c, "SELECT ts FROM ts WHERE n = " + n)[0]);
		}
	}

	/**
	 * Parameter metadata, and a query's column metadata before it runs, come from the describe
	 * request; an open result keeps its rows meanwhile.
	 */
	@Test
	void describesBeforeExecution() throws Exception {
		try (Connection c = connect(service); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE dsc(id INT NOT NULL, amount DECIMAL(10,3), name VARCHAR(80))");
			// 3000 rows, each name being 50 'n' characters plus the number.
			st.executeUpdate("INSERT INTO dsc SELECT X, X / 8, REPEAT('n', 50) || X FROM SYSTEM_RANGE(1, 3000)");
			PreparedStatement q = c.prepareStatement("SELECT id, amount AS a, name FROM dsc WHERE id > ? AND name <> ? ORDER BY id");
			// Column metadata is asked for before any parameter is set or the query runs.
			ResultSetMetaData md = q.getMetaData();
			assertEquals(3, md.getColumnCount());
			assertEquals("A", md.getColumnLabel(2));
			assertEquals("AMOUNT", md.getColumnName(2));
			assertEquals(Types.DECIMAL, md.getColumnType(2));
			assertEquals(3, md.getScale(2));
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
			q.setInt(1, 0);
			q.setString(2, "");
			ParameterMetaData pmd = null;
			try (ResultSet rs = q.executeQuery()) {
				int n = 0;
				while (rs.next()) {
					assertEquals(++n, rs.getInt(1));
					// The describe runs at row 20 of 3000 while the result is open, and the count
					// must still reach 3000 in order.
					if (n == 20)
						pmd = q.getParameterMetaData();
				}
				assertEquals(3000, n);
			}
			assertEquals(2, pmd.getParameterCount());
			assertEquals(Types.INTEGER, pmd.getParameterType(1));
			assertEquals(Types.VARCHAR, pmd.getParameterType(2));
			assertEquals(80, pmd.getPrecision(2));
			PreparedStatement insert = c.prepareStatement("INSERT INTO dsc VALUES (?, ?, ?)");
			// An INSERT has no result columns, yet its parameters are described from the table:
			// DECIMAL(10,3) gives precision 10 and scale 3.
			assertNull(insert.getMetaData());
			ParameterMetaData ipmd = insert.getParameterMetaData();
			assertEquals(Types.DECIMAL, ipmd.getParameterType(2));
			assertEquals(10, ipmd.getPrecision(2));
			assertEquals(3, ipmd.getScale(2));
		}
	}
}
