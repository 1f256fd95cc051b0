/*
 * Writes a boolean column value as one byte, 1 for true and 0 for false, with no length byte and
 * no repeat check, or a null marker for null.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class BooleanValueWriter extends ValueWriter {

	BooleanValueWriter(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
			} else {
				out.writeByte(value.getBoolean(connection.exceptions) ? 1 : 0);
			}
		} catch (IOException e) {
			// An IOException from the writer is turned into the connection's SQLException.
			throw connection.exceptions.createException(e);
		}
	}

}
