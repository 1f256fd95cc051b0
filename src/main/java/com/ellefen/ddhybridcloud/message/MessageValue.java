package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Describes one parameter of a request. Its header, written once per parameter before the rows:
 * int SQL type, byte mode (1 in, 2 in/out, 4 out, 0 none), int precision, int scale, boolean
 * signed.
 */
public class MessageValue
{
  private int sqlType;
  private int mode;
  private int precision;
  private int scale;
  private boolean signed;
  
  /**
   * No type tag, unlike Message: the header is raw fields in the order of the class comment, and
   * readHeader must match it.
   */
  public void writeHeader(DataWriter out)
    throws IOException
  {
    out.writeInt(this.sqlType);
    // Mode goes out as one byte; the values 0, 1, 2 and 4 all fit.
    out.writeByte(this.mode);
    out.writeInt(this.precision);
    out.writeInt(this.scale);
    out.writeBoolean(this.signed);
  }
  
  public void readHeader(DataReader in)
    throws IOException
  {
    this.sqlType = in.readInt();
    this.mode = in.readByte();
    this.precision = in.readInt();
    this.scale = in.readInt();
    this.signed = in.readBoolean();
  }
  
  public int getSqlType()
  {
    return this.sqlType;
  }
  
  public void setSqlType(int sqlType)
  {
    this.sqlType = sqlType;
  }
  
  public int getMode()
  {
    return this.mode;
  }
  
  /**
   * Sets the same mode that getMode returns and the header carries.
   */
  public void setDirection(int mode)
  {
    this.mode = mode;
  }
  
  public int getPrecision()
  {
    return this.precision;
  }
  
  public void setPrecision(int precision)
  {
    this.precision = precision;
  }
  
  public int getScale()
  {
    return this.scale;
  }
  
  public void setScale(int scale)
  {
    this.scale = scale;
  }
  
  public boolean isSigned()
  {
    return this.signed;
  }
  
  public void setSigned(boolean signed)
  {
    this.signed = signed;
  }
}
