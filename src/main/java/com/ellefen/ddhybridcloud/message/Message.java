package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridcloud.logging.AttributeLogger;

import java.io.IOException;

/**
 * A message of the wire protocol: a one-byte type tag followed by the fields of its class.
 */
public abstract class Message
{
  protected final int type;

  protected Message(int type)
  {
    this.type = type;
  }

  /**
   * Writes the type tag; subclasses write their fields after it.
   */
  public void writeTo(DataWriter out)
    throws IOException
  {
    // The tag is written before any field, so every override calls this first.
    out.writeTag(this.type);
  }

  /**
   * Reads the fields; the caller has already consumed the type tag.
   */
  public void readFrom(DataReader in)
    throws IOException
  {}

  public void addToLog(AttributeLogger attributes)
  {
    // Logs only the type tag; fields stay out unless a subclass overrides this.
    attributes.put("type", this.type);
  }
}
