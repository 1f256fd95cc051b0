/*
 * Answers column and parameter metadata from one ColumnDescriptors list, so a result's columns and
 * a statement's parameters are described by the same code and the same ColumnInfo fields. Each
 * indexed lookup that reads a field goes through column, which turns the 1-based JDBC index into a
 * list position and rejects anything outside 1..size. Name answers pass through text, so a missing
 * name, schema, table or catalog comes out as an empty string rather than null. The parameter
 * methods forward to their column counterparts, and writability and mode answers are fixed.
 */
package com.ellefen.jdbc.ddhybridbase;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The ResultSetMetaData of a result's columns, and the ParameterMetaData of a statement's
 * parameters; both read the same ColumnInfo list.
 */
public class BaseColumnMetaData implements ResultSetMetaData, ParameterMetaData {
	private final ColumnDescriptors columns;
	/**
	 * Builds the out-of-range error that column throws.
	 */
	private final ErrorMessages exceptions;

	public BaseColumnMetaData(ColumnDescriptors columns, ErrorMessages exceptions) {
		this.columns = columns;
		this.exceptions = exceptions;
	}

	/**
	 * With three columns, indexes 1 to 3 map to list positions 0 to 2. Index 0 or 4 fails with
	 * message 6005, which carries the index as its argument, and SQLState 07009.
	 */
	private ColumnInfo column(int index) throws SQLException {
		if (index < 1 || index > columns.size()) {
			throw exceptions.createException(6005, new String[] { Integer.toString(index) }, "07009");
		}
		return columns.get(index - 1);
	}

	/**
	 * Turns null into the empty string that JDBC metadata getters return for an unknown name.
	 */
	private static String text(String s) {
		return s == null ? "" : s;
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public int getParameterCount() {
		return columns.size();
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return column(column).autoIncrement;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return column(column).caseSensitive;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return column(column).searchable;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	/**
	 * columnNullable and parameterNullable are both 1, the NoNulls values 0, the Unknown ones 2.
	 */
	@Override
	public int isNullable(int column) throws SQLException {
		ColumnInfo c = column(column);
		// nullable wins when both flags are set. With neither flag set, the answer is the unknown
		// value.
		return c.nullable ? columnNullable : c.notNullable ? columnNoNulls : columnNullableUnknown;
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return column(column).signed;
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return column(column).length;
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		ColumnInfo c = column(column);
		// The label falls back to the column name only when the label is null; an empty label is
		// returned as it is.
		return text(c.columnLabel != null ? c.columnLabel : c.columnName);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		ColumnInfo c = column(column);
		// Unlike getColumnLabel, an empty name also falls back: a column whose name is "" and
		// whose label is X reports X here.
		return text(c.columnName != null && !c.columnName.isEmpty() ? c.columnName : c.columnLabel);
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return text(column(column).schemaName);
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		return column(column).precision;
	}

	@Override
	public int getScale(int column) throws SQLException {
		return column(column).scale;
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return text(column(column).tableName);
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return text(column(column).catalogName);
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		return column(column).sqlType;
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		ColumnInfo c = column(column);
		// A null type name falls back to the JDBC name of the type code; for example, code 12
		// gives VARCHAR, and an unknown code gives OTHER.
		return c.typeName != null ? c.typeName : BaseData.typeNameFor(c.sqlType);
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return true;
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * Name of the class that getObject returns for the column.
	 */
	@Override
	public String getColumnClassName(int column) throws SQLException {
		// TINYINT and SMALLINT report Integer, and FLOAT reports Double. Any code not listed, such
		// as CHAR or CLOB, reports String.
		switch (column(column).sqlType) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
			case Types.BIGINT: return "java.lang.Long";
			case Types.REAL: return "java.lang.Float";
			case Types.FLOAT: case Types.DOUBLE: return "java.lang.Double";
			case Types.DECIMAL: case Types.NUMERIC: return "java.math.BigDecimal";
			case Types.BIT: case Types.BOOLEAN: return "java.lang.Boolean";
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "[B";
			case Types.DATE: return "java.sql.Date";
			case Types.TIME: return "java.sql.Time";
			case Types.TIMESTAMP: return "java.sql.Timestamp";
			default: return "java.lang.String";
		}
	}

	@Override
	public int getParameterType(int param) throws SQLException {
		return getColumnType(param);
	}

	@Override
	public String getParameterTypeName(int param) throws SQLException {
		return getColumnTypeName(param);
	}

	@Override
	public String getParameterClassName(int param) throws SQLException {
		return getColumnClassName(param);
	}

	@Override
	public int getParameterMode(int param) throws SQLException {
		// Called only for its range check, so an index outside 1..count fails before the mode is
		// given.
		column(param);
		return parameterModeIn;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		// Any interface this object does not implement fails with the exception that
		// BaseStatement.unsupported builds.
		throw BaseStatement.unsupported();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
