/*
 * Writes a long column value as a length byte of 8 and the eight-byte long, a "same" marker when
 * it equals the last value written, or a null marker for null.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class LongValueWriter extends ValueWriter {

	private long lastValue;
	
	final static int LENGTH = 8;
	
	LongValueWriter(DDHybridImplConnection connection) {
		super(connection);
		setSigned(true);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
				dirty = true;
			} else {
				long longValue = value.getLong(connection.exceptions);
				// lastValue starts at 0, but dirty starts true, so a first value of 0 is still
				// written in full rather than as a "same" marker.
				if (dirty || (longValue != lastValue)) {
	    			out.writeByte(LENGTH);
	    			lastValue = longValue;
	    			out.writeLong(longValue);
	    			dirty = false;
				} else {
					out.writeSame();
				}
			}
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		}
	}

}
