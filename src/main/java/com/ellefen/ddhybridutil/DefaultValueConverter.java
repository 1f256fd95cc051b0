package com.ellefen.ddhybridutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 converter. The coders and buffers are reused, so one instance serves one thread at a time.
 */
public class DefaultValueConverter implements ValueConverter
{
  private final CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
  private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
  private byte[] byteBuffer = new byte[1024];
  private char[] charBuffer = new char[1024];

  /**
   * A char outside the surrogate range takes at most 3 bytes; a surrogate pair takes 4 for 2 chars.
   */
  @Override
  public int getMaxBytesPerChar()
  {
    // Ten chars thus need at most 30 bytes.
    return 3;
  }

  @Override
  public int getMaxCharsPerByte()
  {
    // Each char takes at least one byte, so 4 bytes decode to at most 4 chars.
    return 1;
  }

  @Override
  public int encode(char[] chars, int offset, int count, byte[] bytes, int byteOffset)
    throws DecodeException
  {
    ByteBuffer out = ByteBuffer.wrap(bytes, byteOffset, bytes.length - byteOffset);
    // Reset because the coder is reused and a failed call leaves it mid-stream.
    encoder.reset();
    CoderResult result = encoder.encode(CharBuffer.wrap(chars, offset, count), out, true);
    if (result.isUnderflow()) {
      result = encoder.flush(out);
    }
    // Unlike decode, a byte array that is too small is an error here, as are unpaired surrogates,
    // which a new encoder reports.
    if (!result.isUnderflow()) {
      throw new DecodeException("cannot encode characters: " + result);
    }
    return out.position() - byteOffset;
  }

  @Override
  public int decode(byte[] bytes, int offset, int count, char[] chars, int charOffset)
    throws DecodeException
  {
    CharBuffer out = CharBuffer.wrap(chars, charOffset, chars.length - charOffset);
    decoder.reset();
    CoderResult result = decoder.decode(ByteBuffer.wrap(bytes, offset, count), out, true);
    if (result.isUnderflow()) {
      result = decoder.flush(out);
    }
    // Malformed bytes, including a sequence cut off at the end, are errors; the decoder reports
    // them rather than replacing them.
    if (result.isError()) {
      throw new DecodeException("cannot decode bytes: " + result);
    }
    // Too small: report the array as full even when a pair of chars left one slot empty.
    if (result.isOverflow()) {
      return chars.length - charOffset;
    }
    return out.position() - charOffset;
  }

  @Override
  public byte[] getByteBuffer(int minSize)
  {
    // Grows without copying, so the contents of the old array are lost.
    if (byteBuffer.length < minSize) {
      byteBuffer = new byte[minSize];
    }
    return byteBuffer;
  }

  @Override
  public void ensureCapacity(int size)
  {
    getByteBuffer(size);
    if (charBuffer.length < size) {
      charBuffer = new char[size];
    }
  }

  @Override
  public byte[] getByteBuffer()
  {
    return byteBuffer;
  }

  @Override
  public char[] getCharBuffer()
  {
    return charBuffer;
  }
}
