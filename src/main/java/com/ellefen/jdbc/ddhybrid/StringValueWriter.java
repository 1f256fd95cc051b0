/*
 * Writes a string column value through writeString, a "same bytes" marker when it equals the last
 * string written, or a null-bytes marker for null.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class StringValueWriter extends ValueWriter {

	private String lastValue;

	StringValueWriter(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNullBytes();
				dirty = true;
			} else {
				String s = value.getString(-1, connection.exceptions);
	
				// dirty short-circuits before lastValue is read, so its starting null is never
				// dereferenced; comparing lengths first rejects most changed strings before the
				// full equals.
				if (dirty || (s.length() != lastValue.length()) || (!s.equals(lastValue))) {
					lastValue = s;
					out.writeString(s);
					dirty = false;
				} else {
					out.writeSameBytes();
				}
			}
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		}
	}

}
