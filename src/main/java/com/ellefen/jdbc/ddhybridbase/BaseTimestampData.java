package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLException;

/**
 * A timestamp read as raw bytes; subclasses decode them in getDateTimeValue with the column's
 * scale.
 */
public abstract class BaseTimestampData extends BaseData {
	public final int scale;
	public byte[] bytes;
	public int byteCount;

	protected BaseTimestampData(BaseConnection connection, int type, int scale, int length) {
		super(connection, type);
		this.scale = scale;
		this.bytes = new byte[length];
	}

	@Override
	public Object getObject(ErrorMessages messages) throws SQLException {
		// A null value is returned as null without decoding; otherwise the decoded value becomes a
		// java.sql.Timestamp.
		return isNull ? null : getDateTimeValue(null).toTimestamp();
	}
}
