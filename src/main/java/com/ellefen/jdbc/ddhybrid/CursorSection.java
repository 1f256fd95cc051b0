package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BytesValue;

import java.io.IOException;
import java.sql.SQLException;

public class CursorSection extends BytesValue implements Section {
  CursorSection(BaseConnection connection, int size) {
    super(connection, TYPE_CURSOR, size);
  }
  
  @Override
  public void execute(StatementExecutor statement)
    throws SQLException {
    DataReader reader = statement.reply;

    try {
      // Non-negative is a byte count. Negatives are markers: -3 ends the section, -1 is null, any
      // other starts an error.
      int dl = reader.readVarInt();
      if (dl < 0) {
        if (dl == -3) {
          // End of section seen before any data bytes.
          return;
        }
        if (dl == -1) {
          // null value
          isNull = true;
        } else {
          // An error message follows the marker; readErrors builds the exception, which is thrown
          // here.
          reader.readTag();
          throw ((DDHybridImplConnection) baseConnection.implConnection).readErrors(reader, statement);
        }
      } else {
        isNull = false;
        // Data must already hold dl bytes; nothing here grows it.
        reader.readBytes(data, 0, dl);
        dataLength = dl;
      }
    } catch (IOException ioe) {
      throw baseConnection.exceptions.createException(ioe);
    }
  }

  /**
   * Reads the value from the statement's reply.
   *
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
