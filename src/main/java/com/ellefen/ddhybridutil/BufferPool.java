package com.ellefen.ddhybridutil;

/**
 * Hands out a reusable byte buffer; the same array may be returned again by the next call.
 */
public interface BufferPool
{
  /**
   * @return a buffer of at least minSize bytes
   */
  public byte[] getByteBuffer(int minSize);
}
