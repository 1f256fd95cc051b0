/*
 * Interface for pulling booleans, bytes, tags, fixed and variable-length numbers, strings and raw
 * bytes off a message stream, in the order they were written. Message classes such as
 * ColumnMetadata and LoginMessage read their fields through it. It also exposes the
 * CharacterConverter used for text and a running count of bytes read.
 */
package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridutil.CharacterConverter;
import com.ellefen.ddhybridutil.DecodeException;

import java.io.IOException;

public abstract interface DataReader
{
  /**
   * DataWriter declares these same five constants with identical values, so reader and writer code
   * can share them.
   */
  public static final int NULL_TAG = 0;
  public static final int NOT_SET_TAG = -1;
  public static final int UNKNOWN_TAG = -2;
  public static final int ERROR_TAG = -3;
  public static final int EOF_TAG = -4;
  
  public abstract boolean readBoolean()
    throws IOException;
  
  public abstract byte readByte()
    throws IOException;
  
  /**
   * One unsigned byte, 0 to 255; 255 ends a reply.
   */
  public abstract int readTag()
    throws IOException;
  
  public abstract short readShort()
    throws IOException;
  
  public abstract int readInt()
    throws IOException;
  
  public abstract int readVarInt()
    throws IOException;
  
  public abstract long readLong()
    throws IOException;
  
  public abstract long readCompressedLong()
    throws IOException;
  
  public abstract double readDouble()
    throws IOException;
  
  public abstract float readFloat()
    throws IOException;
  
  public abstract String readString()
    throws IOException;
  
  /**
   * Unlike readString(), this overload takes an int argument and may also throw DecodeException.
   */
  public abstract String readString(int paramInt)
    throws IOException, DecodeException;
  
  public abstract void readBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException;
  
  public abstract void close()
    throws IOException;
  
  public abstract CharacterConverter getConverter();
  
  public abstract int getBytesRead();
}
