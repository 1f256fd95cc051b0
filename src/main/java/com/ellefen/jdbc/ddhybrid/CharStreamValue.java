/*
 * Reads one length-prefixed character value from a statement reply and decodes it into the
 * inherited char array, growing that array until the decoded text fits. A non-negative varint
 * length means data follows, -1 marks SQL null, -3 a skipped value, and any other negative length
 * means error records follow and are thrown as an SQLException.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridutil.ValueConverter;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.jdbc.ddhybridbase.BaseCharData;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class CharStreamValue extends BaseCharData implements Section{
    /**
     * Turns the raw reply bytes into chars, and also supplies the byte buffer each read fills.
     */
    final ValueConverter decoder;

    protected CharStreamValue(BaseConnection conn, int outLength, ValueConverter decoder) {
        // One slot beyond outLength, so a value of exactly outLength chars can leave the decode
        // loop on its first pass.
        super(conn, 51, outLength+1);
        this.decoder = decoder;
    }

    @Override
    public void execute(StatementExecutor rctx) throws SQLException {
        DataReader reply = rctx.reply;
        try {
            int length = reply.readVarInt();

            if (length >= 0) {
                isNull = false;
                // Get data bytes
                byte[] values = decoder.getByteBuffer(length);
                reply.readBytes(values, 0, length);
                int charsRead;
                // Grow the char array until the decoded value fits
                while ((charsRead=decoder.decode(values,
                                                   0,
                                                   length,
                                                   chars,
                                                   0)) >= chars.length) {
                    chars = new char[chars.length*2];
                }
                charCount = charsRead;
                return;
            }

            switch (length) {
            case -1: // null value
                isNull = true;
                return;
            default:
                reply.readTag();
                throw ((DDHybridImplConnection) baseConnection.implConnection).readErrors(reply, rctx);
            // Leaves isNull and charCount from the previous value as they were.
            case -3: // skipped
                return;
            }
        } catch (IOException ioe) {
            // I/O and decode failures both become SQLExceptions through the connection's exception
            // factory.
            throw baseConnection.exceptions.createException(ioe);
        } catch (DecodeException de) {
            throw baseConnection.exceptions.createException(de);
        }

    }
    
    @Override
    public boolean tryExecute(StatementExecutor rctx) throws SQLException {
        execute(rctx);
        return true;
    }
}
