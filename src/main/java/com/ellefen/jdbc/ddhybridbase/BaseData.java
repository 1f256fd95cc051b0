/*
 * Converts one column or parameter value into each form the JDBC getters ask for. A subclass
 * supplies getObject and keeps isNull. Each getter here calls getObject again and converts its
 * result, mostly through getBigDecimal for numbers and through getString or getBytes for text and
 * binary. A value that cannot be converted surfaces as message 6024. The date and time getters
 * test isNull first and then go through getDateTimeValue, which builds a DateTimeParts from a
 * Timestamp, another java.util.Date or a string.
 */
package com.ellefen.jdbc.ddhybridbase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Holds one column or parameter value. Subclasses keep the value in their own form and hand it
 * out through getObject; the conversions of the JDBC getters are made here from that object.
 */
public abstract class BaseData {
	/**
	 * Its exceptions build the errors of copy and of the date and time getters, which take no
	 * ErrorMessages of their own.
	 */
	public BaseConnection baseConnection;
	/**
	 * Kept by the subclass. The date and time getters test this flag, while the other getters test
	 * the object from getObject for null.
	 */
	public boolean isNull;
	final int type;

	protected BaseData(BaseConnection connection, int type) {
		this.baseConnection = connection;
		this.type = type;
	}

	/**
	 * Type code given by the subclass at construction.
	 */
	public int getType() {
		return type;
	}

	public boolean isNull() {
		return isNull;
	}

	/**
	 * The value as its Java object (String, Integer, Long, Double, Boolean, BigDecimal, byte[],
	 * Date, Time, Timestamp), or null for SQL NULL.
	 */
	public abstract Object getObject(ErrorMessages messages) throws SQLException;

	/**
	 * A holder that keeps the current value after this one has read the next row.
	 */
	public BaseData copy() throws SQLException {
		// The copy is built from getObject's result with type code 0, whatever this holder's type
		// is, and holds null for SQL NULL.
		return new DataValue(baseConnection, 0, isNull ? null : getObject(baseConnection.exceptions));
	}

	/**
	 * Name of a java.sql.Types code, e.g. 4 gives INTEGER.
	 */
	public static String typeNameFor(int sqlType) {
		try {
			// JDBCType.valueOf throws IllegalArgumentException for a code it does not know, such
			// as 9999, and that case falls back to OTHER.
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}

	protected static long parseLong(String s) {
		// Parsing through BigDecimal accepts decimal strings, and longValue drops the fraction, so
		// "12.9" gives 12.
		return new BigDecimal(s).longValue();
	}

	/**
	 * maxLength -1 gives the whole value. Bytes come out as hexadecimal digits.
	 */
	public String getString(int maxLength, ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		String s;
		if (o == null) {
			return null;
		} else if (o instanceof byte[] || o instanceof InputStream) {
			StringBuilder hex = new StringBuilder();
			for (byte b : getBytes(-1, messages)) {
				hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			}
			s = hex.toString();
		} else if (o instanceof Reader) {
			try {
				StringBuilder text = new StringBuilder();
				char[] buf = new char[4096];
				// Reads the whole reader in blocks of 4096 chars until read returns -1 at the end.
				for (int n; (n = ((Reader) o).read(buf)) > 0; ) {
					text.append(buf, 0, n);
				}
				s = text.toString();
			} catch (IOException e) {
				throw messages.createException(e);
			}
		} else if (o instanceof BigDecimal) {
			// toPlainString keeps exponents out, so 1E+3 comes out as 1000.
			s = ((BigDecimal) o).toPlainString();
		} else {
			s = o.toString();
		}
		// The limit cuts the converted text, so maxLength 3 turns "hello" into "hel"; for binary
		// values, it counts hex digits rather than bytes.
		return (maxLength >= 0 && s.length() > maxLength) ? s.substring(0, maxLength) : s;
	}

	public boolean getBoolean(ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		// Only the words true and false, in any case and with surrounding spaces trimmed, are read
		// as words. Any other string is taken as a number.
		if (o instanceof String && ("true".equalsIgnoreCase(((String) o).trim()) || "false".equalsIgnoreCase(((String) o).trim()))) {
			return "true".equalsIgnoreCase(((String) o).trim());
		}
		// Null gives false. Any other value is true when its decimal value is not zero, so "0.0"
		// gives false and "2" gives true. A string that is not a number fails with 6024.
		return o != null && getBigDecimal(messages).signum() != 0;
	}

	/**
	 * Integral value; a value outside min..max fails with 6024.
	 */
	private long getLong(long min, long max, ErrorMessages messages) throws SQLException {
		// For example, getByte on 200 fails here, because 200 is above 127.
		long v = getLong(messages);
		if (v < min || v > max) {
			throw messages.createException(6024);
		}
		return v;
	}

	public byte getByte(ErrorMessages messages) throws SQLException {
		return (byte) getLong(Byte.MIN_VALUE, Byte.MAX_VALUE, messages);
	}

	public short getShort(ErrorMessages messages) throws SQLException {
		return (short) getLong(Short.MIN_VALUE, Short.MAX_VALUE, messages);
	}

	public int getInt(ErrorMessages messages) throws SQLException {
		return (int) getLong(Integer.MIN_VALUE, Integer.MAX_VALUE, messages);
	}

	public long getLong(ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		if (o == null) {
			return 0;
		}
		// Integral boxes are taken as they are; any other value goes through BigDecimal.
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
			return ((Number) o).longValue();
		}
		BigDecimal d = getBigDecimal(messages);
		// The range is checked first because longValue would otherwise keep only the low 64 bits
		// of a larger value.
		if (d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0 || d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
			throw messages.createException(6024);
		}
		// The fraction is dropped, so 3.7 gives 3 and -3.7 gives -3.
		return d.longValue();
	}

	public float getFloat(ErrorMessages messages) throws SQLException {
		// Narrows the double, so digits beyond float precision are lost.
		return (float) getDouble(messages);
	}

	public double getDouble(ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		if (o instanceof Double || o instanceof Float) {
			return ((Number) o).doubleValue();
		}
		// SQL NULL gives 0.
		return o == null ? 0 : getBigDecimal(messages).doubleValue();
	}

	public BigDecimal getBigDecimal(ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		try {
			// Null gives null here, while the primitive getters turn it into 0 or false.
			if (o == null || o instanceof BigDecimal) {
				return (BigDecimal) o;
			} else if (o instanceof Boolean) {
				return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
			} else if (o instanceof Double || o instanceof Float) {
				// Going through toString keeps the digits the double prints, so 0.1 gives 0.1
				// rather than its exact binary expansion. NaN and the infinities fail to parse and
				// end in 6024.
				return new BigDecimal(o.toString());
			} else if (o instanceof Number) {
				return BigDecimal.valueOf(((Number) o).longValue());
			} else if (o instanceof String) {
				return new BigDecimal(((String) o).trim());
			}
		} catch (NumberFormatException e) {
			// falls to 6024 below
		}
		// Reached after a failed parse and for any other kind of object, such as byte[] or a date.
		throw messages.createException(6024);
	}

	/**
	 * The decimal value with the given scale, rounded half up where digits are dropped.
	 */
	public BigDecimal getScaledDecimal(int scale, ErrorMessages messages) throws SQLException {
		BigDecimal d = getBigDecimal(messages);
		// HALF_UP rounds 2.345 at scale 2 to 2.35. A scale above the value's own scale pads it
		// with zeros.
		return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * maxLength -1 gives the whole value. Text comes out as its UTF-8 bytes.
	 */
	public byte[] getBytes(int maxLength, ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		byte[] b;
		if (o == null) {
			return null;
		} else if (o instanceof byte[]) {
			b = (byte[]) o;
		} else if (o instanceof InputStream) {
			try {
				// Reads the stream to its end.
				b = ((InputStream) o).readAllBytes();
			} catch (IOException e) {
				throw messages.createException(e);
			}
		} else {
			// Any other value is first converted by getString, so a number becomes the bytes of
			// its text and "é" gives two bytes.
			b = getString(-1, messages).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		// The limit cuts bytes: maxLength 2 keeps the first two.
		return (maxLength >= 0 && b.length > maxLength) ? java.util.Arrays.copyOf(b, maxLength) : b;
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection connection, ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		// A stream is handed back as it is only when no limit is set. Otherwise the bytes are
		// read, cut to maxLength and wrapped.
		if (o == null || (o instanceof InputStream && maxLength < 0)) {
			return (InputStream) o;
		}
		return new ByteArrayInputStream(getBytes(maxLength, messages));
	}

	public Reader getCharacterStream(int maxLength, BaseConnection connection, ErrorMessages messages) throws SQLException {
		Object o = getObject(messages);
		// A reader is handed back as it is only when no limit is set. Otherwise the text is read
		// through getString, cut and wrapped.
		if (o == null || (o instanceof Reader && maxLength < 0)) {
			return (Reader) o;
		}
		return new StringReader(getString(maxLength, messages));
	}

	/**
	 * Date and time fields of the value, taken in the calendar's time zone (the default zone when
	 * cal is null).
	 */
	protected DateTimeParts getDateTimeValue(Calendar cal) throws SQLException {
		Object o = getObject(baseConnection.exceptions);
		try {
			if (o instanceof Timestamp) {
				return new DateTimeParts((Timestamp) o, cal);
			} else if (o instanceof java.util.Date) {
				// Also covers java.sql.Date and java.sql.Time, through their milliseconds.
				return new DateTimeParts(new Timestamp(((java.util.Date) o).getTime()), cal);
			} else if (o instanceof String) {
				String s = ((String) o).trim();
				// Strings are told apart by shape. No dash means a time of day, a dash in 10 chars
				// or fewer means a date, and anything longer is a timestamp. The calendar is not
				// applied to strings.
				return new DateTimeParts(s.indexOf('-') < 0 ? new Timestamp(Time.valueOf(s).getTime())
						: s.length() <= 10 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s), null);
			}
		} catch (IllegalArgumentException e) {
			// falls to 6024 below
		}
		// Reached on a parse failure, on any other kind of object, and on null; this is why the
		// public getters check isNull first.
		throw baseConnection.exceptions.createException(6024);
	}

	protected Date toSqlDate(Calendar cal) throws SQLException {
		return getDateTimeValue(cal).toDate();
	}

	protected Time getTimeValue(Calendar cal) throws SQLException {
		return getDateTimeValue(cal).toTime();
	}

	public DateTimeParts getDateTime(ErrorMessages messages) throws SQLException {
		// Uses the default time zone.
		return isNull() ? null : getDateTimeValue(null);
	}

	public Date getDate(ErrorMessages messages) throws SQLException {
		return getDate(null, messages);
	}

	public Date getDate(Calendar cal, ErrorMessages messages) throws SQLException {
		// SQL NULL gives null before any conversion is tried.
		return isNull() ? null : toSqlDate(cal);
	}

	public Time getTime(ErrorMessages messages) throws SQLException {
		return getTime(null, messages);
	}

	public Time getTime(Calendar cal, ErrorMessages messages) throws SQLException {
		return isNull() ? null : getTimeValue(cal);
	}

	public Timestamp getTimestamp(Calendar cal, ErrorMessages messages) throws SQLException {
		return isNull() ? null : getDateTimeValue(cal).toTimestamp();
	}
}
