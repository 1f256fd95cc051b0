package com.ellefen.ddhybridutil;

/**
 * Failure raised by the utility classes.
 */
public class UtilException extends Exception
{
  /**
   * Only a message is kept; no cause is attached.
   */
  public UtilException(String message)
  {
    super(message);
  }
}
