/*
 * Reads one integer column value from a statement reply into the inherited value field. A signed
 * length byte comes first: -1 means null, -3 skipped, and other negatives mean error records that
 * are read and thrown. A non-negative length byte is followed by the integer itself.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseIntData;

import java.io.IOException;
import java.sql.SQLException;

public class IntValue extends BaseIntData implements Section {
    public IntValue(BaseConnection conn) {
        super(conn, 54);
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

            // Read data
            isNull = false;
            // Only the sign of the length byte is used; a non-negative one is always followed by
            // readInt.
            value = reply.readInt();
        } catch (IOException ioe) {
            throw baseConnection.exceptions.createException(ioe);
        }
    }
    
    @Override
    public boolean tryExecute(StatementExecutor rctx) throws SQLException {
        // Returns true whenever execute returns; failures arrive as an SQLException instead.
        execute(rctx);
        return true;
    }
}
