/*
 * Writes a date column value as a length byte of 4, a two-byte year, a one-byte month and a
 * one-byte day read from the connection's client calendar. When both the instant and the
 * calendar's time zone match the last value written, it sends a "same" marker instead.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;

class DateValueWriter extends ValueWriter {

	private TimeZone lastTimeZone;
	private long lastTime;
	
	final static int LENGTH = 4;
	
	DateValueWriter(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
				dirty = true;
			} else {
				int typeCode = value.getType();
				long timeInMs;
				// A Date or Timestamp value gives its milliseconds straight from the typed value with
				// no conversion.
				if (typeCode == DataValue.TYPE_DATE) {
					timeInMs = ((java.util.Date) value.value).getTime();
				} else if (typeCode == DataValue.TYPE_TIMESTAMP) {
					timeInMs = ((java.util.Date) value.value).getTime();
				} else {
					// Any other type is converted through getDate before its milliseconds are
					// taken.
					timeInMs = value.getDate(connection.exceptions).getTime();
				}

				Calendar clientCalendar = connection.getClientCalendar();
				TimeZone timeZone = clientCalendar.getTimeZone();
				
				// The value is written again when the time zone has changed.
				if (dirty || (timeInMs != lastTime) || !(timeZone.equals(lastTimeZone))) {
					// Setting the calendar to the instant yields year, month and day in the client
					// time zone; Calendar months start at 0, so a calendar month of 2 (March) goes
					// on the wire as 3.
					clientCalendar.setTimeInMillis(timeInMs);
			    	out.writeByte(LENGTH);
			    	out.writeShort((short)clientCalendar.get(Calendar.YEAR));
			    	out.writeByte(clientCalendar.get(Calendar.MONTH) + 1);
			    	out.writeByte(clientCalendar.get(Calendar.DATE));

			    	// Both the instant and the zone are remembered because the same instant can
			    	// fall on a different day in another zone.
			    	lastTime = timeInMs;
			    	lastTimeZone = timeZone;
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
