/*
 * Holds a decimal read from a reply as raw bytes and decodes them only when asked: decodeDecimal
 * splits the bytes into a scale (two bytes when the connection's negotiated version is above 8,
 * else one) and a two's complement unscaled value. getScaledDecimal then adjusts that value to a
 * requested scale, fetching the rounding mode from server info on first need and caching it. The
 * copy constructor duplicates the raw bytes and settings so a copy decodes on its own.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.DecimalValue;
import com.ellefen.jdbc.ddhybridbase.ErrorMessages;
import com.ellefen.jdbc.ddhybridbase.BaseData;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * Reads a decimal value sent as its scale followed by the unscaled value in
 * two's complement bytes.
 */
public class DecimalSection extends DecimalValue
  implements Section {

  /**
   * Bits per decimal digit, an approximation of log2(10).
   */
  static final double LOG2_10 = 3.322;

  /**
   * Buffer size in bytes for a precision and scale; for example precision 10, scale 2 gives
   * (int)(10 * 3.322 + 1) = 34 bits, 34 / 8 = 4, plus 3 = 7, while scale -2 counts 12 digits and
   * gives 8.
   */
  final static int bytesForPrecision(int precision, int scale) {
    if (precision <= 0) {
      return 64;
    } else if (precision > 4900) {
      return 2048;
    } else {
      // a negative scale adds digits
      int scaledPrecision = precision - (scale < 0 ? scale : 0);
      // bits needed for the digits plus one
      int bits = (int) (scaledPrecision * LOG2_10 + 1.0);
      // converted to bytes
      bits /= 8;
      bits += 3;
      return bits;
    }
  }

  /**
   * Below zero until first needed, so server info is read at most once per holder.
   */
  int roundingMode; // read from the connection on first use
  final DDHybridImplConnection connection;
  final int bufferCount;
  byte[][] buffers;

  DecimalSection(BaseConnection connection,
                 DDHybridImplConnection driverConnection,
      int bufferCount, int precision, int scale) {
    super(connection, 155, bufferCount, precision, scale);
    this.connection = driverConnection;
    this.bufferCount = bufferCount;
    roundingMode = -1;
  }

  public DecimalSection(DecimalSection rhs) {
    super(rhs.baseConnection, 155,
          rhs.bufferCount,
          rhs.getPrecision(),
          rhs.getScale());
    bufferCount = rhs.bufferCount;
    connection = rhs.connection;
    roundingMode = rhs.roundingMode;

    if ((isNull = rhs.isNull) == false) {
      if ((dataLength = rhs.dataLength) > 0) {
        System.arraycopy(rhs.data, 0, data, 0, rhs.dataLength);
      }
    }
  }

  @Override
  public BaseData copy() throws SQLException {
    return new DecimalSection(this);
  }

  @Override
  public BigDecimal getScaledDecimal(int scale, ErrorMessages messages)
      throws SQLException {
    BigDecimal epic = getBigDecimal(messages);
    if (epic == null) {
      return null;
    }

    int oldScale;
    // A larger scale only appends zeros and needs no rounding; a smaller one drops digits, so the
    // cached rounding mode decides them, as when 1.25 goes to scale 1.
    if (scale == (oldScale = epic.scale())) {
      return epic;
    } else if (scale > oldScale) {
      return epic.setScale(scale);
    } else {
      if (roundingMode < 0) {
        roundingMode = connection.serverInfo.getInt(37);
      }
      return epic.setScale(scale, roundingMode);
    }
  }

  /**
   * Reads the raw decimal bytes from the reply.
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
          throw connection.readErrors(reader, statement);
        }
      } else {
        isNull = false;
        // Rejects a length larger than the buffer before reading, so readBytes never writes past
        // data.
        if (dl > data.length) {
          throw baseConnection.exceptions.createException(18008,
                                   new String[] {Integer.toString(dl),
                                   Integer.toString(data.length)}, "HYC00");
        }
        reader.readBytes(data, 0, dl);
        dataLength = dl;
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

  @Override
  protected BigDecimal decodeDecimal() throws SQLException {
    int scale;
    int offset;

    // The high byte is sign-extended, so the scale may be negative: bytes 0xFF 0xFE give -2.
    if (connection.negotiatedVersion > 8) {
      // two-byte scale
      scale = (data[0] << 8) | (data[1] & 0xff);
      offset = 2;
    } else {
      scale = data[0];
      offset = 1;
    }

    int byteLength;
    byte[] buf = bufferFor(byteLength = (dataLength - offset));
    System.arraycopy(data, offset, buf, 0, byteLength);

    BigInteger unscaledValue = new BigInteger(buf);
    return new BigDecimal(unscaledValue, scale);
  }

  // one reusable buffer per byte length
  final private byte[] bufferFor(int byteLength) {
    byte[] result;
    if (buffers == null) {
      buffers = new byte[bufferCount][];
    }
    // byteLength indexes buffers at byteLength - 1, so it must lie from 1 to bufferCount; the same
    // array is handed back for every value of that length.
    if ((result = buffers[byteLength - 1]) == null) {
      buffers[byteLength - 1] = (result = new byte[byteLength]);
    }
    return result;
  }
}
