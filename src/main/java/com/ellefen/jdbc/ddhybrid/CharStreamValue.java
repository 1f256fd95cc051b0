package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridutil.CharDecoder;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.jdbc.ddhybridbase.BaseCharData;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads an inline character value; the char array is one larger than the declared output length.
 */
public class CharStreamValue extends BaseCharData implements Section{
    final CharDecoder decoder;

    protected CharStreamValue(BaseConnection conn, int outLength, CharDecoder decoder) {
        super(conn, 51, outLength+1);
        this.decoder = decoder;
    }

    @Override
    public void execute(RequestContext rctx) throws SQLException {
        DataReader reply = rctx.reply;
        try {
            int length = reply.readLength();

            if (length >= 0) {
                isNull = false;
                // Get data bytes
                byte[] values = decoder.getBytes(length);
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
            // Any negative length other than -1 and -3 is read as an error reply and always
            // throws.
            default:
                reply.beginNested();
                throw ((DDHybridImplConnection) connection.implConnection).readErrors(reply, rctx);
            case -3: // skipped
                return;
            }
        } catch (IOException ioe) {
            throw connection.getErrorMessages().createException(ioe);
        } catch (DecodeException de) {
            throw connection.getErrorMessages().createException(de);
        }

    }
    
    @Override
    public boolean tryExecute(RequestContext rctx) throws SQLException {
        execute(rctx);
        return true;
    }
}
