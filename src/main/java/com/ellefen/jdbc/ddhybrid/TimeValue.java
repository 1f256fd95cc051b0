/*
 * Holds a time-of-day column value as raw reply bytes: bytes 0 to 2 are hour, minute and second,
 * and bytes 3 to 6 a big-endian fraction. execute stores the bytes and their count, using the same
 * null, skip and error markers as the other fixed-width readers. getDateTimeValue and getTimeValue
 * both run decodeFields first. The first puts the fraction on a fixed epoch day; the second builds
 * a java.sql.Time without it.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseData;
import com.ellefen.jdbc.ddhybridbase.BaseTimeData;
import com.ellefen.jdbc.ddhybridbase.DateTimeParts;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class TimeValue extends BaseTimeData implements Section  {
    private static final int TIME_LENGTH = 7;

    private int hour;
    private int minute;
    private int second;
    /**
     * Client calendar fetched from the connection on the first getTimeValue call that has no
     * caller calendar, then reused. Copies do not carry it over.
     */
    private Calendar calendar;

    TimeValue(BaseConnection conn) { 
        super(conn, 154, 0, TIME_LENGTH, false);
    }

    public TimeValue(TimeValue value) {
        super(value.baseConnection,
              154, 
              0,
              TIME_LENGTH,
              false);

        hour        = value.hour;
        minute      = value.minute;
        second      = value.second;
        
        isNull = value.isNull;
        if (!isNull) {
            byteCount = value.byteCount;
            if (byteCount > 0) {
                System.arraycopy(value.bytes, 0, bytes, 0, value.byteCount);
            }
        }
    }

    @Override
    public BaseData copy() throws SQLException {
        return new TimeValue(this);
    }

    @Override
    public void execute(StatementExecutor rctx) throws SQLException {
        DataReader reply = rctx.reply;
        try {
            byte len = reply.readByte();
            if (len < 0) {
                switch (len) {
                case -1: // null value
                    isNull = true;
                    return;
                default:
                    reply.readTag();
                    throw ((DDHybridImplConnection) baseConnection.implConnection).readErrors(reply, rctx);
                case -3: // skipped
                    return;
                }
            }

            // Get data bytes
            isNull = false;
            reply.readBytes(bytes, 0, len);
            byteCount = len;
        } catch (IOException ioe) {
            throw baseConnection.exceptions.createException(ioe);
        }
    }
    
    @Override
    public boolean tryExecute(StatementExecutor rctx) throws SQLException {
        execute(rctx);
        return true;
    }

    @Override
    protected DateTimeParts getDateTimeValue(Calendar otherCal) {
        decodeFields();
        int fraction = 0;
        // A value shorter than 7 bytes, such as 3 bytes, leaves the fraction at 0.
        if (byteCount >= 7) {
            // Big-endian 32-bit number from bytes 3 to 6: 0x00 0x01 0x00 0x00 gives 65536.
            fraction = ((int)bytes[3]) << 24 |
                       ((int)bytes[4] & 0xff) << 16 |
                       ((int)bytes[5] & 0xff) << 8 |
                       ((int)bytes[6] & 0xff);
        }
        return new DateTimeParts(1970, // Date value based on epoch begin date
                                      Calendar.JANUARY, 
                                      1, hour, minute, second, 
                                      fraction, otherCal);

    }

    @Override
    protected Time getTimeValue(Calendar otherCal) {
        decodeFields();
        if (otherCal == null) {
            if (calendar == null) {
                calendar = ((DDHybridImplConnection) baseConnection.implConnection).getClientCalendar();
            }
            otherCal = calendar;
        }
        // clear() wipes every field already set, including in a caller's calendar, so only the
        // hour, minute and second set below count, and the date part stays at the calendar's
        // cleared defaults.
        otherCal.clear();
        otherCal.set(Calendar.HOUR_OF_DAY, hour);
        otherCal.set(Calendar.MINUTE, minute);
        otherCal.set(Calendar.SECOND, second);

        // The fraction bytes are not used here, so the Time holds whole seconds.
        return new Time(otherCal.getTimeInMillis());
    }

    final void decodeFields() {
        // Plain signed bytes, read without masking.
        hour   = bytes[0];
        minute = bytes[1];
        second = bytes[2];
    }
}
