package com.ellefen.ddhybridcloud.message;

/**
 * Adds nothing to AbstractTripleStringMessage except its type code 39.
 */
public class PingMessage
  extends AbstractTripleStringMessage
{
  public PingMessage()
  {
    super(39);
  }
}
