package com.ellefen.jdbc.ddhybridbase;

import java.sql.SQLException;

/**
 * A date read as raw bytes; subclasses decode them in getDateTimeValue and toSqlDate.
 */
public abstract class DateValue extends BytesValue {

	protected DateValue(BaseConnection connection, int type, int size) {
		super(connection, type, size);
	}

	@Override
	public Object getObject(ErrorMessages messages) throws SQLException {
		// SQL NULL returns null without decoding; no calendar is passed to toSqlDate.
		return isNull ? null : toSqlDate(null);
	}
}
