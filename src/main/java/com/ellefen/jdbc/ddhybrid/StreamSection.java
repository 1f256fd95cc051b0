package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridcloud.message.ExecutionMessage;
import com.ellefen.ddhybridutil.BufferPool;
import com.ellefen.ddhybridutil.ByteStorage;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.StreamValue;
import com.ellefen.jdbc.ddhybridbase.BaseData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads a stream value, sent either inline or as chunks in follow-up messages.
 */
public class StreamSection extends StreamValue
  implements Section {

  final BufferPool chunkSource;
  final int spillThreshold;

  private ExecutionMessage message;
  private long totalLength; // length of the stream being read

  public StreamSection(BaseConnection connection,
                       DDHybridImplConnection driverConnection,
                       BufferPool chunkSource) {
    super(connection, TYPE_STREAM);

    this.chunkSource = chunkSource;
    // Streams longer than this count use the connection's large message buffer, which is released
    // before the message is reused.
    this.spillThreshold = driverConnection.serverInfo
        .getInt(34);
  }

  @Override
  public void execute(BaseData rhs) throws SQLException {
    super.execute(rhs);
    if (isNull == false) {
      try {
        if (storage == null) {
          // Copying a holder value uses unbounded storage; the length written is recorded.
          storage = new ByteStorage(Integer.MAX_VALUE);
        } else {
          storage.truncate(0L);
        }
        totalLength = storage.writeStream(0L, rhs.getBinaryStream(
            -1,
            baseConnection, baseConnection.exceptions));
      } catch (Exception ioe) {
        throw baseConnection.exceptions.createException(ioe);
      }
    }
  }

  /**
   * Reads the stream from the reply, following up on further messages
   * for a stream sent in chunks.
   */
  @Override
  public void execute(StatementExecutor statement)
    throws SQLException {
    DataReader reader = statement.reply;
    byte[] chunk;

    // A chunked stream from the previous read leaves its message open. Large ones are released
    // before the message is reset for reuse.
    if (message != null && message.streamId != 0) {
      if (totalLength > spillThreshold) {
        // the previous large stream is released at the connection
        statement.connection.getLargeMessageBuffer().release(
            message);
      }
      message.reset();
    }
    totalLength = 0L;

    try {
      // Markers: -3 ends the section, -1 is null, -4 means chunks follow, and -2 is an error. A
      // non-negative value is an inline byte count.
      int dl = reader.readVarInt();
      if (dl < 0) {
        if (dl == -3) {
          // End of section seen before any data bytes.
          return;
        }
        if (dl == -1) {
          // null value
          isNull = true;
        } else if (dl == -4) {
          // stream sent as chunks in follow-up messages
          isNull = false;
          if (storage == null) {
            storage = new ByteStorage(2048);
          } else {
            storage.reset(2);
          }

          reader.readTag();
          // The follow-up message header is read from this reply, then the stream length after it.
          DataReader followUp = readFollowUp(reader, statement);
          // total stream length follows the message in the original reply
          totalLength = reader.readLong();

          // Each follow-up message ends with -4 when another message follows; the loop opens each
          // one in turn.
          for (boolean more = readChunks(followUp); more; more = readChunks(followUp)) {
            followUp.readTag();
            followUp = readFollowUp(followUp, statement);
          }
        } else if (dl == -2) {
          // error reply
          reader.readTag();
          throw statement.connection.readErrors(reader, statement);
        }
      } else {
        isNull = false;
        if (storage == null) {
          storage = new ByteStorage(2048);
        } else {
          storage.reset(2);
        }
        chunk = chunkSource.getByteBuffer(dl);
        reader.readBytes(chunk, 0, dl);
        // An inline stream replaces any earlier content, starting at offset 0.
        storage.write(0L, chunk, 0, dl);
      }
    } catch (IOException ioe) {
      throw baseConnection.exceptions.createException(ioe);
    } catch (DecodeException de) {
      throw baseConnection.exceptions.createException(de);
    }
  }

  /**
   * Reads past the stream in the reply without storing it.
   *
   * @return false if the reply holds an error, true otherwise.
   * @throws SQLException if the reply cannot be read.
   */
  @Override
  public boolean tryExecute(StatementExecutor statement)
      throws SQLException {
    DataReader reader = statement.reply;
    byte[] chunk;

    try {
      int dl = reader.readVarInt();
      if (dl < 0) {
        if (dl == -1) {
          // null value
          isNull = true;
          // A -4 value consumes the message header and stream length, so the reply stays aligned
          // for the next section.
          return true;
        } else if (dl == -4) {
          // stream sent as chunks in follow-up messages
          if (message == null) {
            message = new ExecutionMessage();
          }
          reader.readTag();
          message.readFrom(reader);
          statement.execId = message.executionId;
          // the stream length is read but not kept
          reader.readLong();
          return true;
        } else if (dl == -2) {
          // error reply, left to be read later
          return false;
        } else {
          // Other negative markers, including -3, carry no data to skip.
          return true;
        }
      } else {
        chunk = chunkSource.getByteBuffer(dl);
        // Inline bytes are read into a pooled buffer and discarded.
        if (dl != 0) {
          reader.readBytes(chunk, 0, dl);
        }
        return true;
      }
    } catch (IOException ioe) {
      throw baseConnection.exceptions.createException(ioe);
    }
  }

  private final DataReader readFollowUp(DataReader reader,
      StatementExecutor statement) throws IOException, SQLException {
    // create a new execution message instance for
    // the follow-up if no message currently exists
    if (message == null) {
      message = new ExecutionMessage();
    }

    message.readFrom(reader);
    statement.execId = message.executionId;
    return statement.connection.getLargeMessageBuffer().openReader(message);
  }

  // appends the chunks of one message; true if another message follows
  private final boolean readChunks(DataReader reader) throws IOException,
      DecodeException, SQLException {
    int dl = reader.readVarInt();
    // Chunks are appended after whatever the storage already holds.
    long offset = storage.length();

    int size = 0;
    while (dl > 0) {
      byte[] chunk = chunkSource.getByteBuffer(dl);

      reader.readBytes(chunk, 0, dl);

      storage.write(offset + size, chunk, 0, dl);
      size += dl;
      dl = reader.readVarInt();
    }

    // Zero or any other marker except -4 ends the stream.
    return dl == -4;
  }
}
