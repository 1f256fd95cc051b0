package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * The three strings and one value string, under the type code given; requests 6 and 24 send it as
 * types 32 and 27.
 */
public class SingleStringMessage
  extends AbstractTripleStringMessage
{
  private String value;
  
  public SingleStringMessage(int type)
  {
    super(type);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.value);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    super.readFrom(in);
    this.value = in.readString();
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
