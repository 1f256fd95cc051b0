package com.ellefen.jdbc.ddhybridbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only JDBC result set over the rows of an ExecutionOptions and the columns
 * described by a ColumnDescriptors. Getters convert through the column's value holder.
 */
public class BaseResultSet implements ResultSet {
	private final Statement statement;
	private final BaseConnection connection;
	private final ExecutionOptions rows;
	private final ColumnDescriptors columns;
	private final ErrorMessages exceptions;
	private boolean wasNull;
	private boolean closed;
	private int row;
	private boolean onRow;

	/**
	 * @param statement the statement that made the result, or null
	 */
	public BaseResultSet(Statement statement, BaseConnection connection, ExecutionOptions rows, ColumnDescriptors columns) {
		this.statement = statement;
		this.connection = connection;
		this.rows = rows;
		this.columns = columns;
		this.exceptions = connection.exceptions;
	}

	/**
	 * The value of a column of the current row; wasNull follows it.
	 */
	private BaseData value(int columnIndex) throws SQLException {
		if (closed) {
			throw exceptions.createException(6002, "HY010");
		}
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw exceptions.createException(6005, new String[] { Integer.toString(columnIndex) }, "07009");
		}
		if (!onRow) {
			throw exceptions.createException(6011, "24000");
		}
		BaseData v = rows.getValue(columnIndex, -1);
		wasNull = v.isNull();
		return v;
	}

	@Override
	public boolean next() throws SQLException {
		if (closed) {
			throw exceptions.createException(6002, "HY010");
		}
		onRow = rows.move(1);
		if (onRow) {
			row++;
			return true;
		}
		return false;
	}

	@Override
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			rows.close();
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean wasNull() {
		return wasNull;
	}

	/**
	 * Finds a column by its label (or name), ignoring case.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		for (int i = 0; i < columns.size(); i++) {
			ColumnInfo c = columns.get(i);
			if (columnLabel.equalsIgnoreCase(c.columnLabel != null ? c.columnLabel : c.columnName)) {
				return i + 1;
			}
		}
		throw exceptions.createException(6004, new String[] { columnLabel }, "42S22");
	}

	@Override
	public ResultSetMetaData getMetaData() {
		return new BaseColumnMetaData(columns, exceptions);
	}

	@Override
	public Statement getStatement() {
		return statement;
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return value(columnIndex).getString(-1, exceptions);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return value(columnIndex).getBoolean(exceptions);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return value(columnIndex).getByte(exceptions);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return value(columnIndex).getShort(exceptions);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return value(columnIndex).getInt(exceptions);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return value(columnIndex).getLong(exceptions);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return value(columnIndex).getFloat(exceptions);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return value(columnIndex).getDouble(exceptions);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return value(columnIndex).getBigDecimal(exceptions);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return value(columnIndex).getScaledDecimal(scale, exceptions);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return value(columnIndex).getBytes(-1, exceptions);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return getDate(columnIndex, null);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return value(columnIndex).getDate(cal, exceptions);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return getTime(columnIndex, null);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return value(columnIndex).getTime(cal, exceptions);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return getTimestamp(columnIndex, null);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return value(columnIndex).getTimestamp(cal, exceptions);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return value(columnIndex).getObject(exceptions);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return value(columnIndex).getBinaryStream(-1, connection, exceptions);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return value(columnIndex).getCharacterStream(-1, connection, exceptions);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public int getType() {
		return TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() {
		return CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public int getFetchDirection() {
		return FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) {
	}

	@Override
	public int getFetchSize() {
		return 0;
	}

	@Override
	public void setFetchSize(int rows) {
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw BaseStatement.unsupported();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	// by label, and not supported on a forward-only read-only result
	@Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
	@Override public boolean absolute(int x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean first() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
	@Override public boolean isAfterLast() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean isBeforeFirst() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean isFirst() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean isLast() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean last() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean previous() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean relative(int x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean rowDeleted() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean rowInserted() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public boolean rowUpdated() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
	@Override public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
	@Override public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
	@Override public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
	@Override public InputStream getAsciiStream(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
	@Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
	@Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
	@Override public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
	@Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
	@Override public Object getObject(int columnIndex, Map<String, Class<?>> x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
	@Override public Object getObject(String columnLabel, Map<String, Class<?>> x) throws SQLException { return getObject(findColumn(columnLabel), x); }
	@Override public String getCursorName() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
	@Override public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	@Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
	@Override public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException { return getBigDecimal(findColumn(columnLabel), x); }
	@Override public URL getURL(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
	@Override public Array getArray(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
	@Override public Blob getBlob(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
	@Override public Clob getClob(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
	@Override public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
	@Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
	@Override public NClob getNClob(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
	@Override public Ref getRef(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
	@Override public RowId getRowId(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
	@Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
	@Override public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
	@Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
	@Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	@Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
	@Override public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
	@Override public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
	@Override public void afterLast() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void beforeFirst() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void cancelRowUpdates() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void deleteRow() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void insertRow() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void moveToCurrentRow() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void moveToInsertRow() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void refreshRow() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateArray(int columnIndex, Array x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateArray(String columnLabel, Array x) throws SQLException { updateArray(findColumn(columnLabel), x); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, int y) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { updateAsciiStream(findColumn(columnLabel), x); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, int y) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, y); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, length); }
	@Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(columnLabel), x); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, int y) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { updateBinaryStream(findColumn(columnLabel), x); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, int y) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, y); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, length); }
	@Override public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBlob(String columnLabel, InputStream x) throws SQLException { updateBlob(findColumn(columnLabel), x); }
	@Override public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { updateBlob(findColumn(columnLabel), x, length); }
	@Override public void updateBlob(String columnLabel, Blob x) throws SQLException { updateBlob(findColumn(columnLabel), x); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { updateBoolean(findColumn(columnLabel), x); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { updateByte(findColumn(columnLabel), x); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { updateBytes(findColumn(columnLabel), x); }
	@Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, int y) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { updateCharacterStream(findColumn(columnLabel), x); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, int y) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, y); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, length); }
	@Override public void updateClob(int columnIndex, Reader x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateClob(String columnLabel, Reader x) throws SQLException { updateClob(findColumn(columnLabel), x); }
	@Override public void updateClob(String columnLabel, Reader x, long length) throws SQLException { updateClob(findColumn(columnLabel), x, length); }
	@Override public void updateClob(String columnLabel, Clob x) throws SQLException { updateClob(findColumn(columnLabel), x); }
	@Override public void updateDate(int columnIndex, Date x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateDate(String columnLabel, Date x) throws SQLException { updateDate(findColumn(columnLabel), x); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { updateDouble(findColumn(columnLabel), x); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { updateFloat(findColumn(columnLabel), x); }
	@Override public void updateInt(int columnIndex, int x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { updateInt(findColumn(columnLabel), x); }
	@Override public void updateLong(int columnIndex, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateLong(String columnLabel, long length) throws SQLException { updateLong(findColumn(columnLabel), length); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x, length); }
	@Override public void updateNClob(int columnIndex, Reader x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateNClob(int columnIndex, NClob x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateNClob(String columnLabel, Reader x) throws SQLException { updateNClob(findColumn(columnLabel), x); }
	@Override public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { updateNClob(findColumn(columnLabel), x, length); }
	@Override public void updateNClob(String columnLabel, NClob x) throws SQLException { updateNClob(findColumn(columnLabel), x); }
	@Override public void updateNString(int columnIndex, String x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateNString(String columnLabel, String x) throws SQLException { updateNString(findColumn(columnLabel), x); }
	@Override public void updateNull(int columnIndex) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateNull(String columnLabel) throws SQLException { updateNull(findColumn(columnLabel)); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateObject(int columnIndex, Object x, int y) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { updateObject(findColumn(columnLabel), x); }
	@Override public void updateObject(String columnLabel, Object x, int y) throws SQLException { updateObject(findColumn(columnLabel), x, y); }
	@Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateRef(String columnLabel, Ref x) throws SQLException { updateRef(findColumn(columnLabel), x); }
	@Override public void updateRow() throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateRowId(String columnLabel, RowId x) throws SQLException { updateRowId(findColumn(columnLabel), x); }
	@Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { updateSQLXML(findColumn(columnLabel), x); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { updateShort(findColumn(columnLabel), x); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { updateString(findColumn(columnLabel), x); }
	@Override public void updateTime(int columnIndex, Time x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateTime(String columnLabel, Time x) throws SQLException { updateTime(findColumn(columnLabel), x); }
	@Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw BaseStatement.unsupported(); }
	@Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { updateTimestamp(findColumn(columnLabel), x); }
}
