package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseIntData;

import java.io.IOException;
import java.sql.SQLException;

public class ShortSection extends BaseIntData
  implements Section {

  ShortSection(BaseConnection connection) {
    super(connection, TYPE_SHORT);
  }

  /**
   * Reads a short value from the reply.
   */
  @Override
  public void execute(StatementExecutor statement)
    throws SQLException {
    DataReader reader = statement.reply;

    try {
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
          reader.readTag();
          throw ((DDHybridImplConnection) baseConnection.implConnection).readErrors(reader, statement);
        }
      } else {
        isNull = false;
        value = reader.readShort();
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
