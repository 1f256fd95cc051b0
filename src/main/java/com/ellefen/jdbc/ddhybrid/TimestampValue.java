/*
 * Holds a timestamp column value as at least 8 raw reply bytes and turns them into epoch
 * milliseconds and nanoseconds on demand. execute stores the bytes and their count, using the
 * shared null, skip and error markers. getDateTimeValue runs decodeFields, builds a
 * java.sql.Timestamp from the milliseconds, and replaces its fraction with the decoded nanoseconds
 * before wrapping it in DateTimeParts.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseData;
import com.ellefen.jdbc.ddhybridbase.BaseTimestampData;
import com.ellefen.jdbc.ddhybridbase.DateTimeParts;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampValue extends BaseTimestampData implements Section {
    static final int TIMESTAMP_LENGTH = 12;

    /**
     * Signed milliseconds since the epoch, from bytes 0 to 7. nanos holds the whole fractional
     * second, not only the part below a millisecond.
     */
    private long epochMillis;
    private int nanos;

    public TimestampValue(BaseConnection conn, int scale) {
        super(conn, 152, scale, TIMESTAMP_LENGTH);
    }

    public TimestampValue(TimestampValue value) {
        super(value.baseConnection,
              152, 
              value.scale,
              TIMESTAMP_LENGTH);

        epochMillis = value.epochMillis;
        nanos       = value.nanos;
        
        // Bytes are copied only from a non-null source.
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
        return new TimestampValue(this);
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
    protected DateTimeParts getDateTimeValue(Calendar cal) 
        throws SQLException {

        decodeFields();

        Timestamp timestamp = new Timestamp(epochMillis);
        // setNanos replaces the fractional second that Timestamp took from epochMillis. With
        // millis 1234 and nanos 234567000, the result is 1.234567 s after the epoch.
        timestamp.setNanos(nanos);
        
        return  new DateTimeParts(timestamp, 
                                     cal);
    }

    final void decodeFields() {
        // The high four bytes are shifted as longs. The low four are summed as an int and then
        // masked with 0xffffffffL, because the mask applies after the additions. So bytes 0x80 0 0
        // 0 in positions 4 to 7 add 2147483648 instead of a negative number.
        epochMillis = (((long)bytes[0]) << 56) + 
                        (((long)bytes[1]&0xff) << 48) + 
                        (((long)bytes[2]&0xff) << 40) + 
                        (((long)bytes[3]&0xff) << 32) +
                        ((((int)bytes[4]) << 24) + 
                         ((bytes[5]&0xff) << 16) + 
                         ((bytes[6]&0xff) <<  8) + 
                         (bytes[7]&0xff) & 0xffffffffL);
        // Nanoseconds are read only when all 12 bytes arrived; an 8-byte value takes them from
        // the milliseconds.
        if (byteCount >= TIMESTAMP_LENGTH) {
            // Bytes 8 to 11 form a big-endian count: 0x00 0x0F 0x42 0x40 gives 1000000.
            nanos  = 
                (((int)bytes[8]) << 24) + 
                ((bytes[9]&0xff) << 16) + 
                ((bytes[10]&0xff) << 8) + 
                (bytes[11]&0xff);
        } else {
            // floorMod keeps the result non-negative for times before the epoch: millis 1234 gives
            // 234000000, and -1 gives 999000000.
            nanos = (int) Math.floorMod(epochMillis, 1000L) * 1000000;
        }
    }
}
