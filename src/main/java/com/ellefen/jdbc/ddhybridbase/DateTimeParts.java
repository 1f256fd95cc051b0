package com.ellefen.jdbc.ddhybridbase;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Date and time fields of one value and the instant they give in a calendar's time zone (the
 * default zone when no calendar is given). Months are 0-based, as in Calendar.
 */
public class DateTimeParts {
	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;
	private final int nanos;
	private final long millis;
	private final Calendar cal;

	public DateTimeParts(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar cal) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
		// Cloned so the clear and set below never change the caller's calendar; without one, the
		// default zone is used.
		this.cal = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
		// Clears every field, so nothing of the clone's current time is left in the fields not set
		// below.
		this.cal.clear();
		this.cal.set(year, month, day, hour, minute, second);
		// Only whole milliseconds go into millis; nanos 123456789 give millisecond 123, and the
		// rest is kept in nanos.
		this.cal.set(Calendar.MILLISECOND, nanos / 1000000);
		this.millis = this.cal.getTimeInMillis();
	}

	public DateTimeParts(Timestamp timestamp, Calendar cal) {
		this.cal = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
		this.millis = timestamp.getTime();
		this.cal.setTimeInMillis(millis);
		this.year = this.cal.get(Calendar.YEAR);
		this.month = this.cal.get(Calendar.MONTH);
		this.day = this.cal.get(Calendar.DAY_OF_MONTH);
		this.hour = this.cal.get(Calendar.HOUR_OF_DAY);
		this.minute = this.cal.get(Calendar.MINUTE);
		this.second = this.cal.get(Calendar.SECOND);
		// The whole fraction of the second, finer than millis can hold.
		this.nanos = timestamp.getNanos();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public int getNanos() {
		return nanos;
	}

	public long getTimeInMillis() {
		return millis;
	}

	public Timestamp toTimestamp() {
		Timestamp ts = new Timestamp(millis);
		// setNanos replaces the fraction, so .123 in millis with nanos 123456789 comes back as
		// .123456789.
		ts.setNanos(nanos);
		return ts;
	}

	/**
	 * Midnight of the day in the calendar's zone.
	 */
	public Date toDate() {
		cal.clear();
		cal.set(year, month, day);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * The time of day on 1 January 1970 in the calendar's zone.
	 */
	public Time toTime() {
		cal.clear();
		// Nanos are dropped; the date part is always 1 January 1970 in the calendar's zone.
		cal.set(1970, Calendar.JANUARY, 1, hour, minute, second);
		return new Time(cal.getTimeInMillis());
	}
}
