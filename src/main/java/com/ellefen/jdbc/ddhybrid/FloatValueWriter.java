/*
 * Writes a float column value as a length byte of 4 and the four-byte float, a "same" marker when
 * it equals the last value written, or a null marker for null.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class FloatValueWriter extends ValueWriter {

	private float lastValue;
	
	final static int LENGTH = 4;
	
	FloatValueWriter(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
				dirty = true;
			} else {
				float floatValue = value.getFloat(connection.exceptions);
				// The first value and any value after a null are written in full because dirty is
				// set; NaN never equals itself, so a NaN is always written in full.
				if (dirty || (floatValue != lastValue)) {
	    			out.writeByte(LENGTH);
	    			lastValue = floatValue;
	    			out.writeFloat(floatValue);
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
