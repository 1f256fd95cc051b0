package com.ellefen.ddhybridcloud.message;

/**
 * Three strings under the type code given; requests 5 and 23 send it as types 33 and 28.
 */
public class ThreeStringBaseMessage
  extends AbstractTripleStringMessage
{
  public ThreeStringBaseMessage(int type)
  {
    // Nothing checks the code; whatever the caller gives is written as the tag.
    super(type);
  }
}
