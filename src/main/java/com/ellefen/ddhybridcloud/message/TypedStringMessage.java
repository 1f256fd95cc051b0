package com.ellefen.ddhybridcloud.message;

/**
 * Type 64 message: the three strings of request 14.
 */
public class TypedStringMessage
  extends AbstractTripleStringMessage
{
  public TypedStringMessage()
  {
    // Same layout as the other three-string messages; only tag 64 tells it apart.
    super(64);
  }
}
