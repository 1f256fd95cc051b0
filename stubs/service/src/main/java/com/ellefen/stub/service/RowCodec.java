/*
 * Stand-in for the hybrid SQL service (see StandInService): the wire forms of columns, values and
 * parameters. Each column value is written in the form that the reader which the driver's
 * StatementExecutor.readColumns picks for the column's type reads (the Sections and *Value
 * classes); each parameter is read in the form that the driver's ValueWriter for its type writes.
 */
package com.ellefen.stub.service;

import com.ellefen.ddhybridcloud.message.CompressedDataReader;
import com.ellefen.ddhybridcloud.message.CompressedDataWriter;
import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.ddhybridcloud.message.ExecutionMessage;
import com.ellefen.ddhybridcloud.message.MessageValue;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.ddhybridutil.DefaultValueConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;

final class RowCodec
{
	/** The driver's type code for a timestamp sent as epoch milliseconds (TimestampValue). */
	static final int INSTANT_TYPE = 2100;

	/** Value forms, one per reader of the driver. */
	private static final int CHARS = 1, LONG_CHARS = 2, BOOLEAN = 3, BYTE = 4, UNSIGNED_BYTE = 5, SHORT = 6,
			INT = 7, LONG = 8, DOUBLE = 9, BINARY = 10, STREAM = 11, DECIMAL = 12, DATE = 13, TIME = 14,
			DATETIME = 15, INSTANT = 16;

	private final ResultSetMetaData md;
	private final Session session;
	private final int[] types;
	private final int[] forms;

	RowCodec(ResultSetMetaData md, Session session) throws SQLException
	{
		this.md = md;
		this.session = session;
		int n = md.getColumnCount();
		types = new int[n];
		forms = new int[n];
		for (int i = 0; i < n; i++)
		{
			types[i] = wireType(md.getColumnType(i + 1));
			forms[i] = form(types[i], md.isSigned(i + 1));
		}
	}

	/** The type sent for an H2 type: one of those the driver reads, else VARCHAR (the text). */
	static int wireType(int type)
	{
		switch (type)
		{
		case Types.NCHAR:
			return Types.CHAR;
		case Types.NVARCHAR:
			return Types.VARCHAR;
		case Types.LONGNVARCHAR:
			return Types.LONGVARCHAR;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return INSTANT_TYPE;
		case Types.NULL: case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
		case Types.NCLOB: case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT:
		case Types.INTEGER: case Types.BIGINT: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
		case Types.NUMERIC: case Types.DECIMAL: case Types.BINARY: case Types.VARBINARY:
		case Types.LONGVARBINARY: case Types.BLOB: case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			return type;
		default:
			return Types.VARCHAR;
		}
	}

	/** The reader StatementExecutor.readColumns picks for a wire type. */
	private static int form(int type, boolean signed)
	{
		switch (type)
		{
		case Types.LONGVARCHAR: case Types.CLOB: case Types.NCLOB:
			return LONG_CHARS;
		case Types.BIT: case Types.BOOLEAN:
			return BOOLEAN;
		case Types.TINYINT:
			return signed ? BYTE : UNSIGNED_BYTE;
		case Types.SMALLINT:
			return SHORT;
		case Types.INTEGER:
			return INT;
		case Types.BIGINT:
			return LONG;
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
			return DOUBLE;
		case Types.BINARY: case Types.VARBINARY:
			return BINARY;
		case Types.LONGVARBINARY: case Types.BLOB:
			return STREAM;
		case Types.NUMERIC: case Types.DECIMAL:
			return DECIMAL;
		case Types.DATE:
			return DATE;
		case Types.TIME:
			return TIME;
		case Types.TIMESTAMP:
			return DATETIME;
		case INSTANT_TYPE:
			return INSTANT;
		default:
			return CHARS;
		}
	}

	/**
	 * Tag 10/51 body: int count, then per column int type, int precision, int scale, byte flags,
	 * string type name, boolean signed, int length, boolean auto increment, boolean case
	 * sensitive, boolean searchable, boolean user-defined, byte nullable (0 = nullable), string
	 * label, catalog, schema, table, column.
	 */
	void writeColumns(DataWriter out) throws IOException, SQLException
	{
		out.writeInt(types.length);
		for (int i = 0; i < types.length; i++)
		{
			int c = i + 1;
			int precision = md.getPrecision(c);
			boolean sized = forms[i] == CHARS || forms[i] == LONG_CHARS || forms[i] == BINARY || forms[i] == STREAM;
			out.writeInt(types[i]);
			out.writeInt(precision);
			out.writeInt(md.getScale(c));
			out.writeByte(0);
			out.writeString(md.getColumnTypeName(c));
			out.writeBoolean(md.isSigned(c));
			out.writeInt(sized ? precision : md.getColumnDisplaySize(c));
			out.writeBoolean(md.isAutoIncrement(c));
			out.writeBoolean(md.isCaseSensitive(c));
			out.writeBoolean(md.isSearchable(c));
			out.writeBoolean(false);
			out.writeByte(md.isNullable(c) == ResultSetMetaData.columnNoNulls ? 1 : 0);
			out.writeString(md.getColumnLabel(c));
			out.writeString(md.getCatalogName(c));
			out.writeString(md.getSchemaName(c));
			out.writeString(md.getTableName(c));
			out.writeString(md.getColumnName(c));
		}
	}

	/** The values of the current row; long values above the thresholds go to the cursor's streams. */
	void writeRow(ResultSet rs, DataWriter out, Session.Cursor cursor) throws IOException, SQLException
	{
		for (int i = 0; i < forms.length; i++)
		{
			int c = i + 1;
			switch (forms[i])
			{
			case CHARS:
				out.writeString(rs.getString(c));
				break;
			case LONG_CHARS:
			{
				String s = rs.getString(c);
				if (s != null && s.length() > session.serverInfo.getInt(Session.CHAR_STREAM_THRESHOLD))
					writeStreamed(out, cursor.stream(s), s.length());
				else
					out.writeString(s);
				break;
			}
			case BINARY:
			case STREAM:
			{
				byte[] b = rs.getBytes(c);
				if (b == null)
					out.writeVarInt(-1);
				else if (forms[i] == STREAM && b.length > session.serverInfo.getInt(Session.BINARY_STREAM_THRESHOLD))
					writeStreamed(out, cursor.stream(b), b.length);
				else
				{
					out.writeVarInt(b.length);
					out.writeBytes(b, 0, b.length);
				}
				break;
			}
			case BOOLEAN:
			{
				boolean v = rs.getBoolean(c);
				out.writeByte(rs.wasNull() ? -1 : v ? 1 : 0);
				break;
			}
			case BYTE:
			case UNSIGNED_BYTE:
			{
				short v = rs.getShort(c);
				if (!nullMarker(rs, out))
				{
					out.writeByte(1);
					out.writeByte(v);
				}
				break;
			}
			case SHORT:
			{
				short v = rs.getShort(c);
				if (!nullMarker(rs, out))
				{
					out.writeByte(2);
					out.writeShort(v);
				}
				break;
			}
			case INT:
			{
				int v = rs.getInt(c);
				if (!nullMarker(rs, out))
				{
					out.writeByte(4);
					out.writeInt(v);
				}
				break;
			}
			case LONG:
			{
				long v = rs.getLong(c);
				if (!nullMarker(rs, out))
				{
					out.writeByte(8);
					out.writeLong(v);
				}
				break;
			}
			case DOUBLE:
			{
				double v = rs.getDouble(c);
				if (!nullMarker(rs, out))
				{
					out.writeByte(8);
					out.writeDouble(v);
				}
				break;
			}
			case DECIMAL:
			{
				BigDecimal v = rs.getBigDecimal(c);
				if (v == null)
				{
					out.writeByte(-1);
					break;
				}
				byte[] unscaled = v.unscaledValue().toByteArray();
				// DecimalSection: the scale takes two bytes from protocol version 9 on, one before
				if (session.protocolVersion > 8)
				{
					out.writeByte(2 + unscaled.length);
					out.writeShort((short) v.scale());
				}
				else
				{
					out.writeByte(1 + unscaled.length);
					out.writeByte(v.scale());
				}
				out.writeBytes(unscaled, 0, unscaled.length);
				break;
			}
			case DATE:
			{
				LocalDate d = rs.getObject(c, LocalDate.class);
				if (d == null)
				{
					out.writeByte(-1);
					break;
				}
				out.writeByte(4);
				out.writeShort((short) d.getYear());
				out.writeByte(d.getMonthValue());
				out.writeByte(d.getDayOfMonth());
				break;
			}
			case TIME:
			{
				LocalTime t = rs.getObject(c, LocalTime.class);
				if (t == null)
				{
					out.writeByte(-1);
					break;
				}
				out.writeByte(t.getNano() == 0 ? 3 : 7);
				out.writeByte(t.getHour());
				out.writeByte(t.getMinute());
				out.writeByte(t.getSecond());
				if (t.getNano() != 0)
					out.writeInt(t.getNano());
				break;
			}
			case DATETIME:
			{
				LocalDateTime t = rs.getObject(c, LocalDateTime.class);
				if (t == null)
				{
					out.writeByte(-1);
					break;
				}
				out.writeByte(t.getNano() == 0 ? 7 : 11);
				out.writeShort((short) t.getYear());
				out.writeByte(t.getMonthValue());
				out.writeByte(t.getDayOfMonth());
				out.writeByte(t.getHour());
				out.writeByte(t.getMinute());
				out.writeByte(t.getSecond());
				if (t.getNano() != 0)
					out.writeInt(t.getNano());
				break;
			}
			case INSTANT:
			{
				OffsetDateTime t = rs.getObject(c, OffsetDateTime.class);
				if (t == null)
				{
					out.writeByte(-1);
					break;
				}
				Instant instant = t.toInstant();
				// the nanosecond field only where the milliseconds do not carry the whole fraction
				out.writeByte(instant.getNano() % 1000000 == 0 ? 8 : 12);
				out.writeLong(instant.toEpochMilli());
				if (instant.getNano() % 1000000 != 0)
					out.writeInt(instant.getNano());
				break;
			}
			}
		}
	}

	private static boolean nullMarker(ResultSet rs, DataWriter out) throws SQLException, IOException
	{
		if (!rs.wasNull())
			return false;
		out.writeByte(-1);
		return true;
	}

	/** A value sent in separate messages: var-int -4, tag 12 with its ids, then its length. */
	private static void writeStreamed(DataWriter out, ExecutionMessage ids, long length) throws IOException
	{
		out.writeVarInt(-4);
		ids.writeTo(out);
		out.writeLong(length);
	}

	static int length(Object value)
	{
		return value instanceof String ? ((String) value).length() : ((byte[]) value).length;
	}

	/**
	 * Writes blocks (var-int length and bytes) of a streamed value from offset on until the
	 * reply passes limit; returns the offset reached. Text is cut between characters.
	 */
	static int writeBlocks(Object value, int offset, int limit, DataWriter out) throws IOException
	{
		int length = length(value);
		int block = 8192;
		while (offset < length && out.size() < limit)
		{
			int end = Math.min(length, offset + block);
			if (value instanceof String)
			{
				String s = (String) value;
				if (end < length && Character.isHighSurrogate(s.charAt(end - 1)))
					end--;
				out.writeString(s.substring(offset, end));
			}
			else
			{
				out.writeVarInt(end - offset);
				out.writeBytes((byte[]) value, offset, end - offset);
			}
			offset = end;
		}
		return offset;
	}

	static DataWriter writer(OutputStream out)
	{
		CompressedDataWriter w = new CompressedDataWriter(new DefaultValueConverter());
		w.setOutput(out);
		return w;
	}

	/** A reader over bytes of a request or an upload. */
	static DataReader reader(byte[] data)
	{
		CompressedDataReader in = new CompressedDataReader(new DefaultValueConverter());
		in.setInput(new ByteArrayInputStream(data));
		return in;
	}

	/**
	 * The parameters of a request, read in the forms of the driver's ValueWriters and bound to a
	 * statement. A "same" marker (-2) repeats the column's value of the previous row.
	 */
	static final class Parameters
	{
		private final MessageValue[] headers;
		private final Session session;
		private final Object[] last;

		Parameters(MessageValue[] headers, Session session)
		{
			this.headers = headers;
			this.session = session;
			this.last = new Object[headers.length];
		}

		/** Reads one row of values (parameters of mode 1 and 2) and binds them. */
		void bind(DataReader in, PreparedStatement ps) throws IOException, SQLException
		{
			for (int i = 0; i < headers.length; i++)
			{
				int mode = headers[i].getMode();
				if (mode != 1 && mode != 2)
					continue;
				Object value = read(in, headers[i], last[i]);
				last[i] = value;
				if (value == null)
					ps.setNull(i + 1, headers[i].getSqlType() == INSTANT_TYPE ? Types.TIMESTAMP : headers[i].getSqlType());
				else
					ps.setObject(i + 1, value);
			}
		}

		private Object read(DataReader in, MessageValue header, Object previous) throws IOException, SQLException
		{
			switch (header.getSqlType())
			{
			case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.ROWID:
			{
				int n = in.readVarInt();
				if (n < 0)
					return n == -2 ? repeat(previous) : null;
				try
				{
					return in.readString(n);
				}
				catch (DecodeException e)
				{
					throw new IOException(e.getMessage());
				}
			}
			case Types.LONGVARCHAR:
			{
				byte[] b = readBytes(in, previous == null ? null : ((String) previous).getBytes(StandardCharsets.UTF_8));
				return b == null ? null : new String(b, StandardCharsets.UTF_8);
			}
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
				return readBytes(in, (byte[]) previous);
			default:
				break;
			}
			// the fixed forms: a leading byte, -1 null, -2 same, else the length of what follows
			byte lead = in.readByte();
			if (lead == -1)
				return null;
			if (lead == -2)
				return repeat(previous);
			switch (header.getSqlType())
			{
			case Types.BIT:
			case Types.BOOLEAN:
				// BooleanValueWriter: the byte itself is the value
				return lead != 0;
			case Types.TINYINT:
				byte b = in.readByte();
				return header.isSigned() ? (Object) b : (short) (b & 0xff);
			case Types.SMALLINT:
				return in.readShort();
			case Types.INTEGER:
				return in.readInt();
			case Types.BIGINT:
				return in.readLong();
			case Types.REAL:
				return in.readFloat();
			case Types.FLOAT:
			case Types.DOUBLE:
				return in.readDouble();
			case Types.NUMERIC:
			case Types.DECIMAL:
			{
				int scale = session.protocolVersion > 8 ? in.readShort() : in.readByte();
				byte[] unscaled = new byte[lead - (session.protocolVersion > 8 ? 2 : 1)];
				in.readBytes(unscaled, 0, unscaled.length);
				return new BigDecimal(new BigInteger(unscaled), scale);
			}
			case Types.DATE:
				return LocalDate.of(in.readShort(), in.readByte(), in.readByte());
			case Types.TIME:
				return LocalTime.of(in.readByte(), in.readByte(), in.readByte());
			case Types.TIMESTAMP:
			{
				// NumericEncoder: year, month, day, hour, minute, second; nanos when the length is 11
				LocalDateTime t = LocalDateTime.of(in.readShort(), in.readByte(), in.readByte(), in.readByte(),
						in.readByte(), in.readByte());
				return lead == 11 ? t.withNano(in.readInt()) : t;
			}
			case INSTANT_TYPE:
			{
				// LongEncoder: epoch milliseconds; nanos when the length is 12
				long millis = in.readLong();
				Instant instant = Instant.ofEpochMilli(millis);
				if (lead == 12)
					instant = Instant.ofEpochSecond(Math.floorDiv(millis, 1000L), in.readInt());
				return OffsetDateTime.ofInstant(instant, session.zone);
			}
			default:
				throw new SQLException("Parameter type " + header.getSqlType() + " is not supported.", "HY004");
			}
		}

		private Object repeat(Object previous)
		{
			session.repeatedValues++;
			return previous;
		}

		/**
		 * Var-int -1 null, -2 same, -4 an upload (tag 12 with its ids, then the long length),
		 * else the length of the bytes that follow.
		 */
		private byte[] readBytes(DataReader in, byte[] previous) throws IOException, SQLException
		{
			int n = in.readVarInt();
			if (n == -1)
				return null;
			if (n == -2)
				return (byte[]) repeat(previous);
			if (n == -4)
			{
				in.readTag();
				ExecutionMessage ids = new ExecutionMessage();
				ids.readFrom(in);
				in.readLong();
				return session.takeUpload(ids.executionId, ids.streamId);
			}
			byte[] b = new byte[n];
			in.readBytes(b, 0, n);
			return b;
		}
	}
}
