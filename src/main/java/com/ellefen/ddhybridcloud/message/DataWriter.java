package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridutil.CharacterConverter;

import java.io.IOException;
import java.io.OutputStream;

public abstract interface DataWriter
{
  /**
   * Reserved tag values that must match the DataReader constants of the same names, or decoding
   * breaks.
   */
  public static final int NULL_TAG = 0;
  public static final int NOT_SET_TAG = -1;
  public static final int UNKNOWN_TAG = -2;
  public static final int ERROR_TAG = -3;
  public static final int EOF_TAG = -4;
  
  public abstract void writeBoolean(boolean paramBoolean)
    throws IOException;
  
  public abstract void writeShort(short paramShort)
    throws IOException;
  
  public abstract void writeInt(int paramInt)
    throws IOException;
  
  /**
   * Var-int encoding; pair it with DataReader.readVarInt, and writeInt with readInt.
   */
  public abstract void writeVarInt(int paramInt)
    throws IOException;
  
  public abstract void writeLong(long paramLong)
    throws IOException;
  
  public abstract void writeCompressedLong(long paramLong)
    throws IOException;
  
  /**
   * Writes the low 8 bits, so 255 and -1 give the same byte.
   */
  public abstract void writeByte(int paramByte)
    throws IOException;
  
  /**
   * Read back with readTag; ColumnMetadata also uses it for precision, so both ends must agree on
   * which encoding each field uses.
   */
  public abstract void writeTag(int paramInt)
    throws IOException;
  
  public abstract void writeDouble(double paramDouble)
    throws IOException;
  
  public abstract void writeFloat(float paramFloat)
    throws IOException;
  
  public abstract void writeString(String paramString)
    throws IOException;
  
  public abstract void writeBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException;
  
  /**
   * Value markers: the byte forms -1 null, -2 same as the previous row, -3 end of section go
   * where a value starts with a length byte; the var-int forms where it starts with a var-int
   * length.
   */
  public abstract void writeNull()
    throws IOException;
  
  public abstract void writeSame()
    throws IOException;
  
  public abstract void writeEnd()
    throws IOException;
  
  public abstract void writeNullBytes()
    throws IOException;
  
  public abstract void writeSameBytes()
    throws IOException;
  
  public abstract void writeEndBytes()
    throws IOException;
  
  /**
   * Bytes written since the output was set.
   */
  public abstract int size();
  
  public abstract OutputStream getOutputStream();
  
  public abstract CharacterConverter getConverter();
  
  public abstract void close()
    throws IOException;
}
