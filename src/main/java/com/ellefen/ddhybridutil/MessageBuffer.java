package com.ellefen.ddhybridutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A growable buffer for one message: written as an output stream, then read back.
 */
public class MessageBuffer extends ByteArrayOutputStream
{
  public MessageBuffer(int initialSize)
  {
    super(initialSize);
  }

  /**
   * Reads the bytes written so far; later writes are not seen by the returned stream.
   */
  public InputStream getInputStream()
  {
    // Reads buf itself rather than a copy such as toByteArray makes.
    return new ByteArrayInputStream(buf, 0, count);
  }
}
