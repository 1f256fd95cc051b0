/*
 * SQL error or warning message that holds an error code, origin, row, column, SQL state and text,
 * and writes them after the type tag in that order. The caller picks the type through the
 * constructor argument. writeWarning writes the same layout straight from an SQLWarning, with tag
 * 6 and origin 0, without building an object. originName, toArray and addToLog turn the stored
 * fields into readable forms for reporting.
 */
package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridcloud.logging.AttributeLogger;

import java.io.IOException;
import java.sql.SQLWarning;

public class SqlErrorMessage
  extends Message
{
  /**
   * Origin codes that originName maps to labels; ORIGIN_NONE has no label of its own and maps to
   * "UNKNOWN".
   */
  public static final int ORIGIN_NONE = 0;
  public static final int ORIGIN_SERVICE = 1;
  public static final int ORIGIN_DRIVER = 2;
  public static final int ORIGIN_DB_SERVER = 3;
  public static final int ORIGIN_INTERNAL = 4;
  public static final int ORIGIN_ONPREMISE_SERVER = 5;
  public static final int ORIGIN_CLOUD_ACCESSOR = 6;
  public static final int ORIGIN_CLOUD_CONNECTOR = 7;
  private int errorCode;
  private int origin;
  private int row;
  private int col;
  private String sqlState;
  private String message;
  static final Integer ZERO_VALUE = Integer.valueOf(0);
  
  public SqlErrorMessage(int type)
  {
    super(type);
  }
  
  /**
   * Emits tag 6 followed by the same six fields as writeTo, with origin fixed at 0, so the
   * receiver can decode it with readFrom once the tag has been consumed.
   */
  public static void writeWarning(SQLWarning ex, int row, int col, DataWriter out)
    throws IOException
  {
    out.writeTag(6);
    out.writeVarInt(ex.getErrorCode());
    out.writeVarInt(0);
    out.writeVarInt(row);
    out.writeVarInt(col);
    out.writeString(ex.getSQLState());
    out.writeString(ex.getMessage());
  }
  
  /**
   * Row and column are sent as 0, which addToLog treats as absent.
   */
  public static void writeWarning(SQLWarning ex, DataWriter out)
    throws IOException
  {
    writeWarning(ex, 0, 0, out);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    out.writeTag(this.type);
    
    out.writeVarInt(this.errorCode);
    out.writeVarInt(this.origin);
    out.writeVarInt(this.row);
    out.writeVarInt(this.col);
    out.writeString(this.sqlState);
    out.writeString(this.message);
  }
  
  /**
   * writeTo emits the type tag but readFrom does not consume one, so the tag must already be read before
   * this is called.
   */
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    this.errorCode = in.readVarInt();
    this.origin = in.readVarInt();
    this.row = in.readVarInt();
    this.col = in.readVarInt();
    this.sqlState = in.readString();
    this.message = in.readString();
  }
  
  public int getErrorCode()
  {
    return this.errorCode;
  }
  
  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }
  
  public int getOrigin()
  {
    return this.origin;
  }
  
  public void setOrigin(int origin)
  {
    this.origin = origin;
  }
  
  public int getRow()
  {
    return this.row;
  }
  
  public void setRow(int row)
  {
    this.row = row;
  }
  
  public int getCol()
  {
    return this.col;
  }
  
  public void setCol(int col)
  {
    this.col = col;
  }
  
  public String getSqlState()
  {
    return this.sqlState;
  }
  
  public void setSqlState(String sqlState)
  {
    this.sqlState = sqlState;
  }
  
  public String getMessage()
  {
    return this.message;
  }
  
  public void setMessage(String message)
  {
    this.message = message;
  }
  
  /**
   * Any code not listed, including 0 and negative values, returns "UNKNOWN"; for example, 3 gives
   * "DB SERVER".
   */
  public static String originName(int origin)
  {
    switch (origin)
    {
    case 1: 
      return "SERVICE";
    case 2: 
      return "DRIVER";
    case 3: 
      return "DB SERVER";
    case 4: 
      return "INTERNAL";
    case 5: 
      return "ONPREMISE SERVER";
    case 6: 
      return "CLOUD ACCESSOR";
    case 7: 
      return "CLOUD CONNECTOR";
    }
    return "UNKNOWN";
  }
  
  /**
   * Fills the first six slots in the order code, SQL state, origin label, row, column and message,
   * leaving later slots untouched; an array shorter than six throws
   * ArrayIndexOutOfBoundsException.
   */
  public void toArray(Object[] array)
  {
    array[0] = Integer.valueOf(this.errorCode);
    array[1] = this.sqlState;
    array[2] = originName(this.origin);
    array[3] = Integer.valueOf(this.row == 0 ? ZERO_VALUE.intValue() : this.row);
    array[4] = Integer.valueOf(this.col == 0 ? ZERO_VALUE.intValue() : this.col);
    array[5] = this.message;
  }
  
  @Override
  public void addToLog(AttributeLogger attributes)
  {
    super.addToLog(attributes);
    
    attributes.put("errorCode", this.errorCode);
    attributes.put("sqlState", this.sqlState);
    attributes.put("origin", originName(this.origin));
    // A row or column of zero is left out of the log.
    if (this.row != 0) {
      attributes.put("row", this.row);
    }
    if (this.col != 0) {
      attributes.put("col", this.col);
    }
    attributes.put("message", this.message);
  }
}
