/*
 * Appends one column-name-pattern string after the three inherited strings, giving the wire order
 * tag, first, second, third, pattern.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 59 message: the three strings of request 9 and a column name pattern.
 */
public class ExtendedLabelMessage
  extends AbstractTripleStringMessage
{
  private String columnNamePattern;
  
  public ExtendedLabelMessage()
  {
    super(59);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.columnNamePattern);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // The three base strings come first, so the pattern is read from the same position where
    // writeTo put it.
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
