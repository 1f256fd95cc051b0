package com.ellefen.jdbc.ddhybridbase;

/**
 * Description of one result column or one parameter.
 */
public class ColumnInfo {
	/**
	 * java.sql.Types code.
	 */
	public int sqlType;
	public int precision;
	public int scale;
	/**
	 * Display size.
	 */
	public int length;
	public int flags;
	public String typeName;
	/**
	 * True for a signed value; a signed TINYINT is read as one byte.
	 */
	public boolean signed;
	public boolean autoIncrement;
	public boolean caseSensitive;
	public boolean searchable;
	public int driverType;
	public boolean nullable;
	public boolean notNullable;
	public boolean primaryKey;
	public int updatability;
	/**
	 * Type code of the value reader chosen for the column.
	 */
	public int kind;
	public String columnLabel;
	public String columnName;
	public String tableName;
	public String schemaName;
	public String catalogName;

	/**
	 * Every field keeps its Java default (0, false or null) until the driver fills it.
	 */
	public ColumnInfo() {
	}

	public ColumnInfo(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}
}
