package com.ellefen.ddhybridutil;

/**
 * Raised when characters cannot be encoded to bytes or bytes cannot be decoded to characters.
 */
public class DecodeException extends UtilException
{
  public DecodeException(String message)
  {
    // Thrown for encoding failures as well, despite the name.
    super(message);
  }
}
