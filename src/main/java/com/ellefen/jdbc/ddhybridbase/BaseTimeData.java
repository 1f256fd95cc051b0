package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLException;

/**
 * A time of day read as raw bytes; subclasses decode them in getDateTimeValue and getTimeValue.
 */
public abstract class BaseTimeData extends BaseData {
	public byte[] bytes;
	public int byteCount;

	protected BaseTimeData(BaseConnection connection, int type, int byteOffset, int length, boolean signed) {
		super(connection, type);
		// Sized once at length bytes; a null value returns null without decoding.
		this.bytes = new byte[length];
	}

	@Override
	public Object getObject(ErrorMessages messages) throws SQLException {
		return isNull ? null : getTimeValue(null);
	}
}
