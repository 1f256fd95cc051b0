package com.ellefen.ddhybridutil;

/**
 * Converts between characters and the bytes sent on the wire.
 */
public interface CharacterConverter extends BufferPool
{
  /**
   * At most this many bytes per char, so chars times this bounds the bytes encode writes.
   */
  public int getMaxBytesPerChar();

  public int getMaxCharsPerByte();

  /**
   * @return the number of bytes written to bytes
   */
  public int encode(char[] chars, int offset, int count, byte[] bytes, int byteOffset)
    throws DecodeException;

  /**
   * Decodes into chars from charOffset on. When chars is too small it is filled and its free
   * length is returned, so a caller can grow the array and decode again.
   *
   * @return the number of chars written
   */
  public int decode(byte[] bytes, int offset, int count, char[] chars, int charOffset)
    throws DecodeException;
}
