package com.ellefen.jdbc.ddhybridbase;

import java.io.InputStream;
import java.io.Reader;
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
	/**
	 * A Reader or InputStream is replaced by its text or bytes once they are read, so that the
	 * value can be read again.
	 */
	public Object value;

	public DataValue(BaseConnection connection, int sqlType, Object value) {
		// TYPE_TIMESTAMP or TYPE_DATE by the value's class; any other value, null included, gives
		// 0.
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
	public String getString(int maxLength, ErrorMessages messages) throws SQLException {
		if (value instanceof Reader) {
			// Kept whole (-1), so a later call with a larger maxLength still gets all the text; a
			// Reader can be read only once.
			value = super.getString(-1, messages);
		}
		return super.getString(maxLength, messages);
	}

	@Override
	public byte[] getBytes(int maxLength, ErrorMessages messages) throws SQLException {
		if (value instanceof InputStream) {
			// The bytes replace the stream before any cut to maxLength.
			value = super.getBytes(-1, messages);
		}
		return super.getBytes(maxLength, messages);
	}

	@Override
	public BaseData copy() {
		// No new object: a copy shares value, so a stream replaced by its text or bytes is
		// replaced for every holder.
		return this;
	}
}
