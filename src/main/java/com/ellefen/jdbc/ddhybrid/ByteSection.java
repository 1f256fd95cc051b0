package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseIntData;

import java.io.IOException;
import java.sql.SQLException;

/*
 *  Reads a single byte value that follows a leading marker byte.
 */
public class ByteSection extends BaseIntData
  implements Section {
  ByteSection(BaseConnection connection) {
    super(connection, 59);
  }

  @Override
  public void execute(StatementExecutor statement)
    throws SQLException {
    DataReader reader = statement.reply;

    try {
      // Leading marker byte. Only a non-negative marker is followed by the value byte.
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
        // The value is the second byte; the marker itself is discarded.
        value = reader.readByte();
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
