/*
 * Reads a one-byte unsigned integer column value from a reply into the inherited value field. It
 * uses the same signed length byte as the other value readers: -1 for null, -3 for skipped, and
 * other negatives for error records that are read and thrown.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseIntData;

import java.io.IOException;
import java.sql.SQLException;

public class ShortValue extends BaseIntData implements Section {
    public ShortValue(BaseConnection conn) {
        super(conn, 61);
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
                    // A skipped value leaves value and isNull from the previous row unchanged.
                    return;
                }
            }

            // Read data, one byte, unsigned (0..255)
            isNull = false;
            // The mask drops sign extension, so a byte 0xFF gives 255 rather than -1.
            value = reply.readByte()&0xff;
        } catch (IOException ioe) {
            throw baseConnection.exceptions.createException(ioe);
        }
    }
    
    @Override
    public boolean tryExecute(StatementExecutor rctx) throws SQLException {
        execute(rctx);
        return true;
    }
}
