package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridutil.MessageBuffer;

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
  
  public abstract void writeTimestamp(long paramLong)
    throws IOException;
  
  public abstract void writeByte(byte paramByte)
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
  
  public abstract void beginBlock()
    throws IOException;
  
  public abstract void endBlock()
    throws IOException;
  
  public abstract void writeNull()
    throws IOException;
  
  public abstract void writePadding()
    throws IOException;
  
  public abstract void writeEnd()
    throws IOException;
  
  public abstract void writeZeros()
    throws IOException;
  
  public abstract int size();
  
  public abstract OutputStream getOutputStream();
  
  public abstract void flushOutput()
    throws IOException;
  
  public abstract MessageBuffer getBuffer();
}
