package com.ellefen.ddhybridcloud.message;

/**
 * Type 62 message: the three strings of request 12.
 */
public class AuxiliaryStringMessage
  extends AbstractTripleStringMessage
{
  public AuxiliaryStringMessage()
  {
    // Same layout as the other three-string messages; only tag 62 tells it apart.
    super(62);
  }
}
