package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

public class EmptyMessage
  extends Message
{
  /**
   * The constructor is private, so only these four shared instances exist; with no body, readFrom
   * consumes nothing after the tag.
   */
  public static EmptyMessage EMPTY_ACK = new EmptyMessage(19);
  public static EmptyMessage EMPTY_PING = new EmptyMessage(21);
  public static EmptyMessage EMPTY_RESET = new EmptyMessage(24);
  public static EmptyMessage EMPTY_DONE = new EmptyMessage(37);
  
  private EmptyMessage(int type)
  {
    super(type);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    out.writeTag(this.type);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {}
}
