/*
 * Holds a date-time column value as the raw bytes read from a reply and splits them into calendar
 * fields only when asked. execute stores the bytes and their count, and copy clones both through
 * the copy constructor. getDateTimeValue runs decodeFields before building a DateTimeParts, so the
 * int fields are refreshed on every read rather than kept in step with the bytes. A length byte of
 * -1 means null and -3 a skipped value; other negative values introduce error records that are
 * read and thrown.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseData;
import com.ellefen.jdbc.ddhybridbase.BaseTimestampData;
import com.ellefen.jdbc.ddhybridbase.DateTimeParts;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

public class DateTimeValue extends BaseTimestampData implements Section {
    static final int DATETIME_LENGTH = 11;

    /**
     * Decoded parts, valid only after decodeFields has run. month is zero-based.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int nanos;

    public DateTimeValue(BaseConnection conn, int scale) {
        super(conn, 151, scale, DATETIME_LENGTH);
    }

    public DateTimeValue(DateTimeValue value) {
        super(value.baseConnection,
              151, 
              value.scale,
              DATETIME_LENGTH);

        year        = value.year;
        month       = value.month;
        day         = value.day;
        hour        = value.hour;
        minute      = value.minute;
        second      = value.second;
        nanos       = value.nanos;
        
        // Bytes are copied only from a non-null source; copying a null value skips the byte copy.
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
        return new DateTimeValue(this);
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
            // len is this value's byte count. decodeFields reads nanoseconds only when it equals
            // DATETIME_LENGTH.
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
    protected DateTimeParts getDateTimeValue(Calendar cal) 
        throws SQLException {
        decodeFields();
        return new DateTimeParts(year, month, day, 
                                    hour, minute, second, nanos, 
                                    cal);
    }

    final void decodeFields() {
        // Year is a big-endian unsigned 16-bit number: bytes 0x01 and 0x2C give 256 + 44 = 300.
        year   = ((bytes[0]&0xff)<< 8) + 
                 ((bytes[1]&0xff)<< 0);
        // The wire month starts at 1 while Calendar months start at 0, so 1 becomes
        // Calendar.JANUARY.
        month  = bytes[2] - 1;
        day    = bytes[3];
        hour   = bytes[4];
        minute = bytes[5];
        second = bytes[6];
        // Only a full 11-byte value carries nanoseconds, as a big-endian 32-bit number in bytes 7
        // to 10. A shorter value, such as 7 bytes, gets 0.
        if (byteCount == DATETIME_LENGTH) {
            nanos  = ((bytes[7]&0xff)<<24) + 
                     ((bytes[8]&0xff)<<16) + 
                     ((bytes[9]&0xff)<< 8) + 
                     ((bytes[10]&0xff)<< 0);
        } else {
            nanos = 0;
        }
    }
}
