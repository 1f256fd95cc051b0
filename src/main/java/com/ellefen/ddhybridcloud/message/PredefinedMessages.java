package com.ellefen.ddhybridcloud.message;

/**
 * Shared requests that carry nothing but their type tag.
 */
public final class PredefinedMessages
{
  /** Type 70: the catalog names. */
  public static final Message CATALOGS_REQUEST = new Message(70) {};
  /** Type 71: the type information rows. */
  public static final Message TYPE_INFO_REQUEST = new Message(71) {};
  /** Type 72: request 8, which takes no arguments. */
  public static final Message NO_ARGUMENTS_REQUEST = new Message(72) {};
  
  /**
   * No instances; the three shared messages hold only their final tag, so one object serves every
   * send.
   */
  private PredefinedMessages()
  {
  }
}
