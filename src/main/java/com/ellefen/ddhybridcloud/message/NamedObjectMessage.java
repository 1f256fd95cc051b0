package com.ellefen.ddhybridcloud.message;

/**
 * Type 67 message: the three strings of request 18.
 */
public class NamedObjectMessage
  extends AbstractTripleStringMessage
{
  public NamedObjectMessage()
  {
    // Same layout as the other three-string messages; only tag 67 tells it apart.
    super(67);
  }
}
