package com.ellefen.ddhybridcloud.message;

/**
 * Type 61 message: the three strings of request 11.
 */
public class PlainStringMessage
  extends AbstractTripleStringMessage
{
  public PlainStringMessage()
  {
    // Same layout as the other three-string messages; only tag 61 tells it apart.
    super(61);
  }
}
