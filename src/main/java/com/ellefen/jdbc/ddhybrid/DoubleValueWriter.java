/*
 * Writes a double column value as a length byte of 8 and the eight-byte double, a "same" marker
 * when it equals the last value written, or a null marker for null.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

class DoubleValueWriter extends ValueWriter {

	private double lastValue;
	
	final static int LENGTH = 8;
	
	DoubleValueWriter(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
				dirty = true;
			} else {
				double doubleValue = value.getDouble(connection.exceptions);
				// The first value and any value after a null are written in full because dirty is
				// set; NaN never equals itself, so a NaN is always written in full.
				if (dirty || (doubleValue != lastValue)) {
	    			out.writeByte(LENGTH);
	    			lastValue = doubleValue;
	    			out.writeDouble(doubleValue);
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
