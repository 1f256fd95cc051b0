package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DateTimeParts;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;

/**
 *  Writes date-time parameter values field by field, with the nanoseconds only
 *  when they are not zero. A value equal to the previous one is sent as a
 *  repeat marker only.
 */

class NumericEncoder extends ValueWriter {
	private short type;
	private int precision;
	private int scale;
	private int length;
	private int sign;
	private int digits;
	private int extra;

	NumericEncoder(DDHybridImplConnection connection) {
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
				final DateTimeParts moi = source.getDateTime(connection.exceptions);
				short nType = (short)moi.getYear();
				int prec = moi.getMonth();
				int scale = moi.getDay();
				int length = moi.getHour();
				int sign = moi.getMinute();
				int digits = moi.getSecond();
				int extra = moi.getNanos();
				// Any differing field forces a full write of every field. A null in between forces
				// one too, through dirty.
				if (dirty || nType != type || prec != precision
						|| scale != this.scale || length != this.length
						|| sign != this.sign || digits != this.digits
						|| extra != this.extra) {
					// type code 11 carries nanoseconds, 7 does not
					if (extra != 0) {
						target.writeByte(11);
					}
					else {
						target.writeByte(7);
					}
					// The year goes out as a two-byte short; the assignment also records it for
					// the next comparison.
					target.writeShort(type = nType);
					// The month is sent one higher than it is read, e.g. 0 is sent as 1. Only the
					// unadjusted value is kept for comparison.
					target.writeByte((precision = prec) + 1);
					target.writeByte(this.scale = scale);
					target.writeByte(this.length = length);
					target.writeByte(this.sign = sign);
					target.writeByte(this.digits = digits);
					if (extra != 0) {
						target.writeInt(extra);
					}
					this.extra = extra;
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
