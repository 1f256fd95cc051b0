package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseData;
import com.ellefen.jdbc.ddhybridbase.BaseMessages;
import com.ellefen.jdbc.ddhybridbase.BaseResultSet;
import com.ellefen.jdbc.ddhybridbase.BufferedExecutionOptions;
import com.ellefen.jdbc.ddhybridbase.ColumnDescriptors;
import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.DataValue;
import com.ellefen.jdbc.ddhybridbase.DateTimeParts;
import com.ellefen.jdbc.ddhybridbase.DriverContext;
import com.ellefen.jdbc.ddhybridbase.ErrorMessages;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValueHolderTest {
	static BaseConnection conn;

	@BeforeAll
	static void connection() throws SQLException {
		conn = DriverContext.createConnection(DDHybridDriver.class.getName());
		conn.exceptions = new ErrorMessages(new BaseMessages(DDHybridDriver.class.getName()), false);
	}

	/** A result set over rows in memory: getters by label, SQL NULL, a BIGINT kept whole. */
	@Test
	void readsRowsByLabelAndNull() throws SQLException {
		ColumnDescriptors columns = new ColumnDescriptors();
		ColumnInfo name = new ColumnInfo(Types.VARCHAR);
		name.columnName = "NAME";
		columns.add(name);
		columns.add(new ColumnInfo(Types.BIGINT));
		BaseData[][] rows = { { new DataValue(conn, Types.VARCHAR, "42"), new DataValue(conn, Types.BIGINT, 9007199254740993L) },
				{ new DataValue(conn, Types.VARCHAR, null), new DataValue(conn, Types.BIGINT, null) } };
		ResultSet rs = new BaseResultSet(null, conn, new BufferedExecutionOptions(rows), columns);
		assertTrue(rs.next());
		assertEquals(42, rs.getInt("name"));
		assertEquals(9007199254740993L, rs.getLong(2));
		assertThrows(SQLException.class, () -> rs.getInt(2));
		assertTrue(rs.next());
		assertNull(rs.getString(1));
		assertEquals(0, rs.getLong(2));
		assertTrue(rs.wasNull());
		assertThrows(SQLException.class, () -> rs.getString("missing"));
	}

	/** The reader's wire date 7,232,3,15 (one-based month) is 2024-03-15. */
	@Test
	void decodesWireDate() throws SQLException {
		DateSection date = new DateSection(conn);
		date.isNull = false;
		System.arraycopy(new byte[] { 7, (byte) 232, 3, 15 }, 0, date.data, 0, 4);
		date.dataLength = 4;
		assertEquals(Date.valueOf("2024-03-15"), date.copy().getDate(null, conn.exceptions));
	}

	/** A timestamp parameter gives the fields NumericEncoder writes, month 0-based, with nanos. */
	@Test
	void splitsTimestampParameter() throws SQLException {
		DateTimeParts parts = new DataValue(conn, Types.TIMESTAMP, Timestamp.valueOf("2024-03-15 10:20:30.123456789"))
				.getDateTime(conn.exceptions);
		assertEquals(2024, parts.getYear());
		assertEquals(2, parts.getMonth());
		assertEquals(30, parts.getSecond());
		assertEquals(123456789, parts.getNanos());
		assertEquals(Timestamp.valueOf("2024-03-15 10:20:30.123456789"), parts.toTimestamp());
	}
}
