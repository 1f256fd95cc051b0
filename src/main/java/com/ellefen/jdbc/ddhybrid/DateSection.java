package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.DateTimeParts;
import com.ellefen.jdbc.ddhybridbase.DateValue;
import com.ellefen.jdbc.ddhybridbase.BaseData;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Reads a date value sent as a two-byte year, a one-based month and a day.
 */
public class DateSection extends DateValue implements Section {
  private int year;
  private int month;
  private int day;
  private Calendar clientCalendar; // used when no calendar is given

  private final static int DATE_LENGTH = 4;

  DateSection(BaseConnection connection) {
    super(connection, TYPE_DATE, DATE_LENGTH);
  }

  /**
   * Decoded fields and raw bytes are copied; raw bytes only when the source is non-null.
   */
  public DateSection(DateSection rhs) {
    super(rhs.baseConnection, TYPE_DATE, DATE_LENGTH);
    year = rhs.year;
    month = rhs.month;
    day = rhs.day;
    if ((isNull = rhs.isNull) == false) {
      if ((super.dataLength = rhs.dataLength) > 0) {
        System.arraycopy(rhs.data, 0, super.data, 0, rhs.dataLength);
      }
    }
  }

  @Override
  public BaseData copy() throws SQLException {
    return new DateSection(this);
  }

  @Override
  public void execute(StatementExecutor statement)
    throws SQLException {
    DataReader reader = statement.reply;

    try {
      // Signed length byte: -3 ends the section, -1 is null, other negatives start an error.
      byte byteLength = reader.readByte();
      if (byteLength < 0) {
        if (byteLength == -3) {
          // End of section seen before any data bytes.
          return;
        }
        if (byteLength == -1) {
          // null value
          isNull = true;
        } else {
          reader.readTag();
          throw ((DDHybridImplConnection) baseConnection.implConnection).readErrors(reader, statement);
        }
      } else {
        isNull = false;
        // Only raw bytes are stored; year, month and day are decoded later by decodeDate.
        reader.readBytes(super.data, 0, byteLength);
        super.dataLength = byteLength;
      }
    } catch (IOException ioe) {
      throw baseConnection.exceptions.createException(ioe);
    }
  }

  /**
   * Reads the value from the statement's reply.
   * @return always true.
   * @throws SQLException if the reply holds an error or cannot be read.
   */
  @Override
  public boolean tryExecute(StatementExecutor statement)
    throws SQLException {

    execute(statement);

    return true;
  }

  @Override
  protected DateTimeParts getDateTimeValue(Calendar fromTimeZone) {
    decodeDate();
    // all other fields are set to 0
    return new DateTimeParts(year, month, day, 0, 0, 0, 0, fromTimeZone);
  }

  @Override
  protected Date toSqlDate(Calendar targetCalendar) {
    decodeDate();
    // without a calendar, the connection's client calendar is used
    Calendar cal;
    if (targetCalendar != null) {
      cal = targetCalendar;
    }
    else {
      // The client calendar is fetched once and then cached for later calls.
      if (clientCalendar == null) {
        clientCalendar = ((DDHybridImplConnection) baseConnection.implConnection)
            .getClientCalendar();
      }
      cal = clientCalendar;
    }
    // clear() zeroes the time fields, so the result is midnight in the calendar's zone.
    cal.clear();
    cal.set(Calendar.YEAR, year);
    // The month is already zero-based here, matching Calendar.MONTH.
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    // this will return time corresponding to 00:00:00.000 on the given
    // date in the timezone of the calendar
    return new Date(cal.getTimeInMillis());
  }

  /**
   * Bytes 0-1 hold an unsigned big-endian year, byte 2 a one-based month, byte 3 the day. Example:
   * 7, 232, 3, 15 gives year 7*256+232=2024, month 2 (March) and day 15.
   */
  final void decodeDate() {
    year = ((int) (super.data[0]) & 255) << 8 |
      ((int) (super.data[1]) & 255);
    month = (int) (super.data[2]) - 1;
    day = (int) (super.data[3]);
  }
}
