package com.ellefen.ddhybridutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes of a stream value kept in memory, written at any position up to its length.
 */
public class ByteStorage
{
  /**
   * Some JVMs reserve header words in arrays, so sizes right up to Integer.MAX_VALUE can fail.
   */
  private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
  /**
   * At most this much of the expected size is allocated up front; the rest as data arrives.
   */
  private static final int FIRST_BLOCK = 8192;

  private byte[] data;
  private long length;

  /**
   * @param expectedSize the size expected, Integer.MAX_VALUE when it is not known
   */
  public ByteStorage(int expectedSize)
  {
    reset(expectedSize);
  }

  /**
   * Empties the storage and starts again as a new one of that expected size.
   */
  public void reset(int expectedSize)
  {
    // An expected size of 100 gives a 100-byte array; Integer.MAX_VALUE gives 8192.
    data = new byte[Math.min(expectedSize, FIRST_BLOCK)];
    length = 0;
  }

  public long length()
  {
    return length;
  }

  /**
   * Drops every byte from position newLength on.
   */
  public void truncate(long newLength)
  {
    length = Math.min(length, newLength);
  }

  public void write(long position, byte[] bytes, int offset, int count)
    throws IOException
  {
    long end = position + count;
    if (end > data.length) {
      if (end > MAX_ARRAY_SIZE) {
        throw new IOException("stream too long: " + end);
      }
      // Doubles, or grows straight to end when that is larger: 8192 bytes and an end of 10000 give
      // 16384, an end of 20000 gives 20000.
      byte[] grown = new byte[(int) Math.max(end, Math.min(MAX_ARRAY_SIZE, 2L * data.length))];
      System.arraycopy(data, 0, grown, 0, (int) length);
      data = grown;
    }
    System.arraycopy(bytes, offset, data, (int) position, count);
    length = Math.max(length, end);
  }

  /**
   * Copies the whole of in to the storage from position on.
   *
   * @return the number of bytes copied
   */
  public long writeStream(long position, InputStream in)
    throws IOException
  {
    byte[] chunk = new byte[FIRST_BLOCK];
    long total = 0;
    for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
      write(position + total, chunk, 0, n);
      total += n;
    }
    return total;
  }

  /**
   * Reads the stored bytes, 0 to length(); later writes may or may not be seen.
   */
  public InputStream getInputStream()
  {
    // Shares the array: writes inside it show through, but a write that grows it goes to a new
    // array the stream never sees.
    return new ByteArrayInputStream(data, 0, (int) length);
  }
}
