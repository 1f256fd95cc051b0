package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BooleanValue;

import java.io.IOException;
import java.sql.SQLException;

public class BooleanSection extends BooleanValue implements Section {

  public BooleanSection(BaseConnection connection) {
    super(connection, TYPE_BOOLEAN);
  }

  /**
   * Reads a boolean value; the leading byte itself carries the value.
   */
  @Override
  public void execute(StatementExecutor statement)
    throws SQLException {
    DataReader reader = statement.reply;

    try {
      // This byte is both marker and value. Any non-negative non-zero byte reads as true.
      byte dl = reader.readByte();
      if (dl < 0) {
        if (dl == -3) {
          // End of section seen before any data bytes.
          return;
        }
        if (dl == -1) {
          // null value
          isNull = true;
        } else {
          // An error message follows the marker; it is read and thrown as an exception.
          reader.readTag();
          throw ((DDHybridImplConnection) baseConnection.implConnection).readErrors(reader, statement);
        }
      } else {
        isNull = false;
        // Only non-negative bytes reach here, so negative values cannot encode true.
        value = dl != 0;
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
}
