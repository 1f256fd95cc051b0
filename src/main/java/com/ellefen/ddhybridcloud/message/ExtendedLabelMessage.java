package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 59 message: the three strings of request 9 and a label.
 */
public class ExtendedLabelMessage
  extends AbstractTripleStringMessage
{
  private String label;
  
  public ExtendedLabelMessage()
  {
    super(59);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.label);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    super.readFrom(in);
    this.label = in.readString();
  }
  
  public String getLabel()
  {
    return this.label;
  }
  
  public void setLabel(String label)
  {
    this.label = label;
  }
}
