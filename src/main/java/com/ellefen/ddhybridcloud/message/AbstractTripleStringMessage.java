/*
 * Serializes three strings after the type tag in the order first, second, third, and reads them
 * back in that order. Subclasses call these methods through super and then add their own fields,
 * so any field a subclass adds sits after the third string on the wire.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * The tag followed by three strings; subclasses append their own fields.
 */
public abstract class AbstractTripleStringMessage
  extends Message
{
  private String first;
  private String second;
  private String third;
  
  protected AbstractTripleStringMessage(int type)
  {
    super(type);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    // The tag has to come before the strings because the caller consumes it before readFrom runs.
    super.writeTo(out);
    out.writeString(this.first);
    out.writeString(this.second);
    out.writeString(this.third);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // There is no super call because Message.readFrom reads nothing and the tag is already gone.
    this.first = in.readString();
    this.second = in.readString();
    this.third = in.readString();
  }
  
  public String getFirst()
  {
    return this.first;
  }
  
  public void setFirst(String first)
  {
    this.first = first;
  }
  
  public String getSecond()
  {
    return this.second;
  }
  
  public void setSecond(String second)
  {
    this.second = second;
  }
  
  public String getThird()
  {
    return this.third;
  }
  
  public void setThird(String third)
  {
    this.third = third;
  }
}
