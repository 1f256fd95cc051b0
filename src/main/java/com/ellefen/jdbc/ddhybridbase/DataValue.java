package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLException;

/**
 * A value given as a Java object: a parameter set through a PreparedStatement setter, a row value
 * built in memory, or a copy of a column value. A null object is SQL NULL.
 */
public class DataValue extends BaseData {
	/**
	 * Type codes for values that hold a java.sql.Date or a java.sql.Timestamp.
	 */
	public static final int TYPE_DATE = 11;
	public static final int TYPE_TIMESTAMP = 13;

	/**
	 * The java.sql.Types code the value is bound as.
	 */
	public int sqlType;
	public final Object value;

	public DataValue(BaseConnection connection, int sqlType, Object value) {
		super(connection, value instanceof java.sql.Timestamp ? TYPE_TIMESTAMP : value instanceof java.sql.Date ? TYPE_DATE : 0);
		this.sqlType = sqlType;
		this.value = value;
		this.isNull = value == null;
	}

	@Override
	public Object getObject(ErrorMessages messages) {
		return value;
	}

	@Override
	public BaseData copy() {
		return this;
	}
}
