package com.ellefen.jdbc.ddhybridbase;

import com.ellefen.ddhybridutil.ParameterList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A JDBC prepared statement: one SQL text with '?' parameter markers, run with the values set,
 * alone or as a batch of parameter rows.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {
	private ParameterSource parameters;
	private ParameterList batchRows = new ParameterList();

	public BasePreparedStatement(BaseConnection connection, String sql) throws SQLException {
		super(connection);
		handler.initialize(new StatementDescriptor(sql));
		handler.enableParameters();
		parameters = new ParameterSource(countMarkers(sql));
	}

	/**
	 * Counts the '?' outside quoted text.
	 */
	static int countMarkers(String sql) {
		int count = 0;
		char quote = 0;
		for (char c : sql.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '?') {
				count++;
			}
		}
		return count;
	}

	private void set(int index, int sqlType, Object value) throws SQLException {
		if (index < 1 || index > parameters.getParameterCount()) {
			throw connection.exceptions.createException(6005, new String[] { Integer.toString(index) }, "07009");
		}
		parameters.values[index - 1] = new DataValue(connection, sqlType, value);
	}

	private void checkParameters() throws SQLException {
		for (int i = 1; i <= parameters.getParameterCount(); i++) {
			if (parameters.getValue(i) == null) {
				throw connection.exceptions.createException(6003, new String[] { Integer.toString(i) }, "07002");
			}
		}
	}

	@Override
	public boolean execute() throws SQLException {
		checkParameters();
		ParameterList rows = new ParameterList();
		rows.add(parameters);
		handler.parameterSets = rows;
		return run();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return queryResult(execute());
	}

	@Override
	public int executeUpdate() throws SQLException {
		return updateResult(execute());
	}

	@Override
	public void addBatch() throws SQLException {
		checkParameters();
		batchRows.add(parameters.copy());
	}

	@Override
	public void clearBatch() {
		batchRows = new ParameterList();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		getMoreResults();
		handler.parameterSets = batchRows;
		batchRows = new ParameterList();
		handler.autoCommit = connection.getAutoCommit();
		handler.warnings.clear();
		runHandler(true);
		return handler.getUpdateCounts();
	}

	@Override
	public void clearParameters() {
		parameters = new ParameterSource(parameters.getParameterCount());
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		ColumnDescriptors columns = handler.describeColumns(null);
		return columns == null ? null : new BaseColumnMetaData(columns, connection.exceptions);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		handler.describeParameters(parameters);
		ColumnDescriptors list = new ColumnDescriptors();
		list.addAll(Arrays.asList(parameters.metadata));
		return new BaseColumnMetaData(list, connection.exceptions);
	}

	@Override
	public void setNull(int index, int sqlType) throws SQLException {
		set(index, sqlType, null);
	}

	@Override
	public void setNull(int index, int sqlType, String typeName) throws SQLException {
		set(index, sqlType, null);
	}

	@Override
	public void setBoolean(int index, boolean x) throws SQLException {
		set(index, Types.BOOLEAN, x);
	}

	@Override
	public void setByte(int index, byte x) throws SQLException {
		set(index, Types.TINYINT, x);
	}

	@Override
	public void setShort(int index, short x) throws SQLException {
		set(index, Types.SMALLINT, x);
	}

	@Override
	public void setInt(int index, int x) throws SQLException {
		set(index, Types.INTEGER, x);
	}

	@Override
	public void setLong(int index, long x) throws SQLException {
		set(index, Types.BIGINT, x);
	}

	@Override
	public void setFloat(int index, float x) throws SQLException {
		set(index, Types.REAL, x);
	}

	@Override
	public void setDouble(int index, double x) throws SQLException {
		set(index, Types.DOUBLE, x);
	}

	@Override
	public void setBigDecimal(int index, BigDecimal x) throws SQLException {
		set(index, Types.DECIMAL, x);
	}

	@Override
	public void setString(int index, String x) throws SQLException {
		set(index, Types.VARCHAR, x);
	}

	@Override
	public void setNString(int index, String x) throws SQLException {
		set(index, Types.VARCHAR, x);
	}

	@Override
	public void setBytes(int index, byte[] x) throws SQLException {
		set(index, Types.VARBINARY, x);
	}

	@Override
	public void setDate(int index, Date x) throws SQLException {
		set(index, Types.DATE, x);
	}

	@Override
	public void setTime(int index, Time x) throws SQLException {
		set(index, Types.TIME, x);
	}

	@Override
	public void setTimestamp(int index, Timestamp x) throws SQLException {
		set(index, Types.TIMESTAMP, x);
	}

	/**
	 * Dates, times and timestamps are sent in the connection's client calendar; cal is not used.
	 */
	@Override
	public void setDate(int index, Date x, Calendar cal) throws SQLException {
		setDate(index, x);
	}

	@Override
	public void setTime(int index, Time x, Calendar cal) throws SQLException {
		setTime(index, x);
	}

	@Override
	public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(index, x);
	}

	@Override
	public void setBinaryStream(int index, InputStream x) throws SQLException {
		set(index, Types.LONGVARBINARY, x);
	}

	@Override
	public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
		setBinaryStream(index, x, (long) length);
	}

	@Override
	public void setBinaryStream(int index, InputStream x, long length) throws SQLException {
		try {
			setBinaryStream(index, x == null ? null : new ByteArrayInputStream(x.readNBytes(Math.toIntExact(length))));
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		}
	}

	@Override
	public void setBlob(int index, InputStream x) throws SQLException {
		setBinaryStream(index, x);
	}

	@Override
	public void setBlob(int index, InputStream x, long length) throws SQLException {
		setBinaryStream(index, x, length);
	}

	@Override
	public void setCharacterStream(int index, Reader x) throws SQLException {
		set(index, Types.LONGVARCHAR, x);
	}

	@Override
	public void setCharacterStream(int index, Reader x, int length) throws SQLException {
		setCharacterStream(index, x, (long) length);
	}

	@Override
	public void setCharacterStream(int index, Reader x, long length) throws SQLException {
		CharBuffer text = CharBuffer.allocate(x == null ? 0 : Math.toIntExact(length));
		try {
			while (x != null && text.hasRemaining() && x.read(text) >= 0) {
			}
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		}
		setCharacterStream(index, x == null ? null : new StringReader(text.flip().toString()));
	}

	@Override
	public void setNCharacterStream(int index, Reader x) throws SQLException {
		setCharacterStream(index, x);
	}

	@Override
	public void setNCharacterStream(int index, Reader x, long length) throws SQLException {
		setCharacterStream(index, x, length);
	}

	@Override
	public void setClob(int index, Reader x) throws SQLException {
		setCharacterStream(index, x);
	}

	@Override
	public void setClob(int index, Reader x, long length) throws SQLException {
		setCharacterStream(index, x, length);
	}

	@Override
	public void setAsciiStream(int index, InputStream x) throws SQLException {
		setCharacterStream(index, x == null ? null : new InputStreamReader(x, StandardCharsets.US_ASCII));
	}

	@Override
	public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
		setAsciiStream(index, x, (long) length);
	}

	@Override
	public void setAsciiStream(int index, InputStream x, long length) throws SQLException {
		setCharacterStream(index, x == null ? null : new InputStreamReader(x, StandardCharsets.US_ASCII), length);
	}

	/**
	 * The SQL type follows the Java class of x: String VARCHAR, Integer INTEGER, and so on.
	 */
	@Override
	public void setObject(int index, Object x) throws SQLException {
		int type = x == null || x instanceof String ? Types.VARCHAR : x instanceof Integer ? Types.INTEGER
				: x instanceof Long ? Types.BIGINT : x instanceof Short ? Types.SMALLINT : x instanceof Byte ? Types.TINYINT
				: x instanceof Boolean ? Types.BOOLEAN : x instanceof BigDecimal ? Types.DECIMAL : x instanceof Double ? Types.DOUBLE
				: x instanceof Float ? Types.REAL : x instanceof byte[] ? Types.VARBINARY : x instanceof Timestamp ? Types.TIMESTAMP
				: x instanceof Date ? Types.DATE : x instanceof Time ? Types.TIME : x instanceof InputStream ? Types.LONGVARBINARY
				: x instanceof Reader ? Types.LONGVARCHAR : Types.JAVA_OBJECT;
		set(index, type, x);
	}

	@Override
	public void setObject(int index, Object x, int targetSqlType) throws SQLException {
		set(index, targetSqlType, x);
	}

	@Override
	public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		set(index, targetSqlType, x);
	}

	@Override
	public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setRef(int index, Ref x) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setBlob(int index, Blob x) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setClob(int index, Clob x) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setArray(int index, Array x) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setURL(int index, URL x) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setRowId(int index, RowId x) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setNClob(int index, NClob x) throws SQLException {
		throw unsupported();
	}

	@Override
	public void setNClob(int index, Reader x) throws SQLException {
		setClob(index, x);
	}

	@Override
	public void setNClob(int index, Reader x, long length) throws SQLException {
		setClob(index, x, length);
	}

	@Override
	public void setSQLXML(int index, SQLXML x) throws SQLException {
		throw unsupported();
	}
}
