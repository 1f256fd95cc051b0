/*
 * Holds one column's type, size, scale, precision, name and nullability, and serializes them in a
 * fixed order through DataWriter and DataReader. TableColumnMetadata extends write and read to
 * append a table id after these six fields.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

public class ColumnMetadata
{
  private int type;
  private int size;
  private int scale;
  private int precision;
  private String name;
  private boolean nullable;
  
  /**
   * The order of var-int type, size and scale, then tag precision, string name and boolean
   * nullable is the wire format; read must consume exactly this sequence or every later field
   * shifts.
   */
  protected void write(DataWriter out)
    throws IOException
  {
    out.writeVarInt(this.type);
    out.writeVarInt(this.size);
    out.writeVarInt(this.scale);
    out.writeTag(this.precision);
    out.writeString(this.name);
    out.writeBoolean(this.nullable);
  }
  
  /**
   * Overwrites all six fields from the stream, and a subclass calls this first so its own fields
   * follow; if an IOException interrupts it, the fields already read stay replaced.
   */
  protected void read(DataReader in)
    throws IOException
  {
    this.type = in.readVarInt();
    this.size = in.readVarInt();
    this.scale = in.readVarInt();
    this.precision = in.readTag();
    this.name = in.readString();
    this.nullable = in.readBoolean();
  }
  
  public int getType()
  {
    return this.type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public int getSize()
  {
    return this.size;
  }
  
  public void setSize(int size)
  {
    this.size = size;
  }
  
  public int getScale()
  {
    return this.scale;
  }
  
  public void setScale(int scale)
  {
    this.scale = scale;
  }
  
  public int getPrecision()
  {
    return this.precision;
  }
  
  public void setPrecision(int precision)
  {
    this.precision = precision;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public boolean isNullable()
  {
    return this.nullable;
  }
  
  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }
}
