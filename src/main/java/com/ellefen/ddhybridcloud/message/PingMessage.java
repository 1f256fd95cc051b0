package com.ellefen.ddhybridcloud.message;

/**
 * Adds nothing to AbstractThreeStringMessage except its type code 39.
 */
public class PingMessage
  extends AbstractThreeStringMessage
{
  public PingMessage()
  {
    super(39);
  }
}
