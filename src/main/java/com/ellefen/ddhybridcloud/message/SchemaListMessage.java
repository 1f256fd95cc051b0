package com.ellefen.ddhybridcloud.message;

/**
 * Type 68 message: the three strings of request 19.
 */
public class SchemaListMessage
  extends AbstractTripleStringMessage
{
  public SchemaListMessage()
  {
    // Same layout as the other three-string messages; only tag 68 tells it apart.
    super(68);
  }
}
