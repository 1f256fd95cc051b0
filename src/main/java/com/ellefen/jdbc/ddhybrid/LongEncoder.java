package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DateTimeParts;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

/**
 *  Writes date-time parameter values as a long value, followed by the
 *  nanoseconds when they are not zero. A value equal to the previous one is
 *  sent as a repeat marker only.
 */

class LongEncoder extends ValueWriter {
	private long millis;
	private int nanos;

	LongEncoder(DDHybridImplConnection connection) {
		super(connection);
		// Constructor sets precision 29 and scale 9 for this writer.
		setPrecision(29);
		setScale(9);
	}

	@Override
	final void writeValue(DataValue source, DataWriter target,
			StatementExecutor statement) throws SQLException {
		try {
			if (source.isNull()) {
				target.writeNull();
				dirty = true;
			} else {
				final DateTimeParts dateTime = source.getDateTime(connection.exceptions);
				long millis = dateTime.getTimeInMillis();
				int nanos = dateTime.getNanos();
				// Milliseconds and nanoseconds must both match the last full write for a repeat
				// marker to be sent.
				if (dirty || millis != this.millis || nanos != this.nanos) {
					// length 12 carries nanoseconds, 8 does not
					if (nanos == 0) {
						target.writeByte(8);
						target.writeLong(this.millis = millis);
					}
					else {
						target.writeByte(12);
						target.writeLong(this.millis = millis);
						target.writeInt(nanos);
					}
					this.nanos = nanos;
					// Cleared only after a full write, so a value that follows a null is never
					// sent as a repeat.
					dirty = false;
				} else {
					target.writeSame();
				}
			}
		} catch (IOException ioe) {
			throw connection.exceptions.createException(
					ioe);
		}
	}
}
