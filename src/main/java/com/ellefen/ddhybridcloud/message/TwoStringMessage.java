package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 65 message: the name and value of request 15; both may be null.
 */
public class TwoStringMessage
  extends Message
{
  private String name;
  private String value;
  
  public TwoStringMessage()
  {
    super(65);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.name);
    out.writeString(this.value);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    this.name = in.readString();
    this.value = in.readString();
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getValue()
  {
    return this.value;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
}
