package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * The three strings and a column name pattern, under the type code given; requests 6 and 24 send it as
 * types 32 and 27.
 */
public class SingleStringMessage
  extends AbstractTripleStringMessage
{
  private String columnNamePattern;
  
  public SingleStringMessage(int type)
  {
    // Nothing checks the code; whatever the caller gives is written as the tag.
    super(type);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    // After the three inherited strings; readFrom reads it from the same place.
    out.writeString(this.columnNamePattern);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    super.readFrom(in);
    this.columnNamePattern = in.readString();
  }
  
  public String getColumnNamePattern()
  {
    return this.columnNamePattern;
  }
  
  public void setColumnNamePattern(String columnNamePattern)
  {
    this.columnNamePattern = columnNamePattern;
  }
}
