/*
 * Writes non-null date-time parameters field by field and keeps the last fields written, so that
 * the next equal value costs only a repeat marker; after a null, dirty forces the next value to be
 * written in full.
 */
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
	private short year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	private int nanos;

	NumericEncoder(DDHybridImplConnection connection) {
		super(connection);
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
				// Narrowed to match the two-byte year written below.
				short year = (short)dateTime.getYear();
				int month = dateTime.getMonth();
				int day = dateTime.getDay();
				int hour = dateTime.getHour();
				int minute = dateTime.getMinute();
				int second = dateTime.getSecond();
				int nanos = dateTime.getNanos();
				if (dirty || year != this.year || month != this.month
						|| day != this.day || hour != this.hour
						|| minute != this.minute || second != this.second
						|| nanos != this.nanos) {
					// length 11 carries nanoseconds, 7 does not
					if (nanos != 0) {
						// 11 bytes are the two-byte year, five one-byte fields and a four-byte
						// nanos; 7 leaves nanos out.
						target.writeByte(11);
					}
					else {
						target.writeByte(7);
					}
					// Each assignment inside the write updates the cached field, so all fields
					// match the last sent value before dirty is cleared.
					target.writeShort(this.year = year);
					// Month is kept zero-based and sent one-based, so 0 is written as 1.
					target.writeByte((this.month = month) + 1);
					target.writeByte(this.day = day);
					target.writeByte(this.hour = hour);
					target.writeByte(this.minute = minute);
					target.writeByte(this.second = second);
					if (nanos != 0) {
						target.writeInt(nanos);
					}
					this.nanos = nanos;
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
