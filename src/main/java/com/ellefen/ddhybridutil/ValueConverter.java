package com.ellefen.ddhybridutil;

/**
 * A connection's converter, with the byte and char buffers its value readers and writers share.
 */
public interface ValueConverter extends CharacterConverter
{
  /**
   * Makes both the byte buffer and the char buffer hold at least size elements.
   */
  public void ensureCapacity(int size);

  /**
   * The readers and writers share this buffer; call ensureCapacity before relying on its length.
   */
  public byte[] getByteBuffer();

  public char[] getCharBuffer();
}
