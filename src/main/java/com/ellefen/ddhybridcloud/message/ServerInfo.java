package com.ellefen.ddhybridcloud.message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings the service sends after tag 3 of the login reply: a table of numbered settings
 * (getInt, getString), a table of numbered local settings that answer the database metadata
 * (getLocal, getLengthLocal, getStringLocal), and the protocol versions the service accepts.
 * <p>
 * Wire form, written by write and read by read (the tag 3 itself is not part of it):
 * <pre>
 *   settings table, then local table; each is
 *     var-int count n, then n entries: var-int number, tag kind, value
 *     kind 1 (KIND_INT): var-int; kind 2 (KIND_STRING): string; kind 3 (KIND_BOOLEAN): boolean byte
 *     each kind has its own numbers: int 7 and string 7 are two settings
 *   var-int count m, then m var-int protocol versions
 *   only when requestD2cInfo is set: one string, the processing stream info
 * </pre>
 * A setting that is not sent reads as 0, null or false.
 */
public class ServerInfo
{
  public static final int KIND_INT = 1;
  public static final int KIND_STRING = 2;
  public static final int KIND_BOOLEAN = 3;
  
  /**
   * Keys come from key(number, kind), never from the raw setting number.
   */
  private final Map<Integer, Object> settings = new HashMap<Integer, Object>();
  private final Map<Integer, Object> locals = new HashMap<Integer, Object>();
  private int[] protocolVersions = new int[0];
  private boolean requestD2cInfo;
  private String processingInfo;
  
  public ServerInfo(boolean requestD2cInfo)
  {
    this.requestD2cInfo = requestD2cInfo;
  }
  
  /**
   * Set it as it was asked for at login, since it decides whether the processing stream info is
   * on the wire.
   */
  public void setRequestD2cInfo(boolean requestD2cInfo)
  {
    this.requestD2cInfo = requestD2cInfo;
  }
  
  public void read(DataReader in)
    throws IOException
  {
    // Settings before locals, then versions, then the optional string; write uses the same order,
    // and a requestD2cInfo that differs between the two sides leaves a stray string or reads past
    // the versions.
    readTable(in, this.settings);
    readTable(in, this.locals);
    int n = in.readVarInt();
    this.protocolVersions = new int[n];
    for (int i = 0; i < n; i++) {
      this.protocolVersions[i] = in.readVarInt();
    }
    if (this.requestD2cInfo) {
      this.processingInfo = in.readString();
    }
  }
  
  private static void readTable(DataReader in, Map<Integer, Object> table)
    throws IOException
  {
    // Cleared first, so a read replaces the table rather than merging; a number repeated with the
    // same kind keeps its last value.
    table.clear();
    int n = in.readVarInt();
    for (int i = 0; i < n; i++)
    {
      int number = in.readVarInt();
      int kind = in.readTag();
      switch (kind)
      {
      case KIND_INT: 
        table.put(key(number, kind), in.readVarInt());
        break;
      case KIND_STRING: 
        table.put(key(number, kind), in.readString());
        break;
      case KIND_BOOLEAN: 
        table.put(key(number, kind), in.readBoolean());
        break;
      default: 
        // An unknown kind ends the read, since the length of its value cannot be known and the
        // rest of the stream would be misaligned.
        throw new IOException("unknown setting kind " + kind + " for setting " + number);
      }
    }
  }
  
  public void write(DataWriter out)
    throws IOException
  {
    writeTable(out, this.settings);
    writeTable(out, this.locals);
    out.writeVarInt(this.protocolVersions.length);
    for (int version : this.protocolVersions) {
      out.writeVarInt(version);
    }
    if (this.requestD2cInfo) {
      out.writeString(this.processingInfo);
    }
  }
  
  private static void writeTable(DataWriter out, Map<Integer, Object> table)
    throws IOException
  {
    // HashMap order is not defined, so entries may go out in any order; the reader keys them and
    // does not depend on it.
    out.writeVarInt(table.size());
    for (Map.Entry<Integer, Object> entry : table.entrySet())
    {
      // The low two bits hold the kind and the rest the number: key 30 is kind 2, number 7.
      int kind = entry.getKey() & 3;
      out.writeVarInt(entry.getKey() >> 2);
      out.writeTag(kind);
      switch (kind)
      {
      case KIND_INT: 
        out.writeVarInt((Integer) entry.getValue());
        break;
      case KIND_STRING: 
        out.writeString((String) entry.getValue());
        break;
      default: 
        // Kind 3 lands here; the setters never make kind 0.
        out.writeBoolean((Boolean) entry.getValue());
      }
    }
  }
  
  /**
   * Each kind numbers its settings on its own, so setting 7 may be an int, a string and a boolean.
   */
  private static int key(int number, int kind)
  {
    // Number 7 as a string gives (7 << 2) | 2 = 30. The number must fit in 30 signed bits, or the
    // shift drops its top bits and write sends a different number.
    return (number << 2) | kind;
  }
  
  public int getInt(int number)
  {
    Integer value = (Integer) this.settings.get(key(number, KIND_INT));
    return value == null ? 0 : value;
  }
  
  public void setInt(int number, int value)
  {
    this.settings.put(key(number, KIND_INT), value);
  }
  
  public String getString(int number)
  {
    return (String) this.settings.get(key(number, KIND_STRING));
  }
  
  public void setString(int number, String value)
  {
    this.settings.put(key(number, KIND_STRING), value);
  }
  
  public boolean getLocal(int number)
  {
    return Boolean.TRUE.equals(this.locals.get(key(number, KIND_BOOLEAN)));
  }
  
  public void setLocal(int number, boolean value)
  {
    this.locals.put(key(number, KIND_BOOLEAN), value);
  }
  
  public int getLengthLocal(int number)
  {
    Integer value = (Integer) this.locals.get(key(number, KIND_INT));
    return value == null ? 0 : value;
  }
  
  public void setLengthLocal(int number, int value)
  {
    this.locals.put(key(number, KIND_INT), value);
  }
  
  public String getStringLocal(int number)
  {
    return (String) this.locals.get(key(number, KIND_STRING));
  }
  
  public void setStringLocal(int number, String value)
  {
    this.locals.put(key(number, KIND_STRING), value);
  }
  
  public int[] getProtocolVersions()
  {
    return this.protocolVersions;
  }
  
  public void setProtocolVersions(int[] protocolVersions)
  {
    this.protocolVersions = protocolVersions;
  }
}
