package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

/**
 *  Writes SQL TIME parameter values. A value equal to the previous one in the
 *  same time zone is sent as a repeat marker only.
 */

class TimeEncoder extends ValueWriter {
	/**
	 * Length written ahead of the hour, minute and second fields.
	 */
	static final int LENGTH = 3;

	/**
	 * Last value fully written; a repeat marker is valid only while it and the time zone are
	 * unchanged.
	 */
	private Time lastTime;
	private TimeZone lastTimeZone;	// time zone of the last written value

	TimeEncoder(DDHybridImplConnection connection) {
		super(connection);
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement)
			throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNull();
				dirty = true;
			} else {
				final Time sqlTime = value
						.getTime(connection.exceptions);
				final Calendar cal = connection.getClientCalendar();
				final TimeZone timeZone = cal.getTimeZone();
				// After a null, dirty forces a full write. The zone is compared too, because the
				// same instant gives different fields in another zone.
				if (dirty || !sqlTime.equals(lastTime)
						|| !timeZone.equals(lastTimeZone)) {

					// Fields are taken in the client calendar's zone, so this call reuses and
					// changes the connection's calendar.
					cal.setTimeInMillis(sqlTime.getTime());
					// length followed by hour, minute and second
					out.writeByte(LENGTH);
					out.writeByte(cal.get(Calendar.HOUR_OF_DAY));
					out.writeByte(cal.get(Calendar.MINUTE));
					out.writeByte(cal.get(Calendar.SECOND));
					// State is remembered only after a full write, so a repeat always refers to
					// the last value sent in full.
					lastTime = sqlTime;
					lastTimeZone = timeZone;
					dirty = false;
				} else {
					// unchanged value: only a repeat marker is sent
					out.writeSame();
				}
			}
		} catch (IOException ioe) {
			throw connection.exceptions.createException(
					ioe);
		}
	}
}
