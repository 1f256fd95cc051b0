/*
 * Checks that values written with CompressedDataWriter into a shared in-memory buffer read back
 * unchanged through CompressedDataReader. Each test writes everything first and only then opens a
 * reader over the finished bytes, so the write order is the read order. The int test also pins how
 * many bytes each value takes at the edges where the width changes.
 */
package com.ellefen.ddhybridcloud.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ellefen.ddhybridutil.DefaultValueConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The compressed wire format, written with CompressedDataWriter and read back with
 * CompressedDataReader.
 */
class CompressedWireTest
{
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final CompressedDataWriter out = new CompressedDataWriter(new DefaultValueConverter());

  CompressedWireTest()
  {
    out.setOutput(bytes);
  }

  private CompressedDataReader reader()
  {
    CompressedDataReader in = new CompressedDataReader(new DefaultValueConverter());
    in.setInput(new ByteArrayInputStream(bytes.toByteArray()));
    return in;
  }

  @Test
  void compressedIntsKeepTheirValueAndWidthAtEachTierEdge() throws IOException
  {
    // value, then the bytes its tier takes
    int[][] cases = {
      {-3, 1}, {236, 1}, {237, 2}, {492, 2}, {493, 3}, {66028, 3}, {66029, 4}, {16843244, 4},
      {16843245, 5}, {Integer.MAX_VALUE, 5}, {-4, 2}, {-259, 2}, {-260, 3}, {-65795, 3},
      {-65796, 4}, {-16843011, 4}, {-16843012, 5}, {Integer.MIN_VALUE, 5}};
    for (int[] c : cases)
    {
      // Measuring the size before and after each single write isolates that value's width.
      int before = out.size();
      out.writeVarInt(c[0]);
      assertEquals(c[1], out.size() - before, "width of " + c[0]);
    }
    CompressedDataReader in = reader();
    for (int[] c : cases) {
      assertEquals(c[0], in.readVarInt());
    }
    // All bytes consumed proves no tier reads more or fewer bytes than it wrote, which a value
    // check alone would miss.
    assertEquals(bytes.size(), in.getBytesRead());
  }

  @Test
  void compressedLongsKeepTheirValueAtEachTierEdge() throws IOException
  {
    // Only values are checked here, not widths; Integer.MAX_VALUE + 1 and Integer.MIN_VALUE - 1
    // sit just outside int range so the long path cannot reuse the int one.
    long[] values = {236L, -3L, Integer.MAX_VALUE + 1L, 4311810540L, 4311810541L, 1103823438316L,
      1103823438317L, 282578800148972L, 282578800148973L, 72340172838076908L,
      72340172838076909L, Long.MAX_VALUE, Integer.MIN_VALUE - 1L, -4311810307L, -4311810308L,
      -1103823438083L, -1103823438084L, -282578800148739L, -282578800148740L,
      -72340172838076675L, -72340172838076676L, Long.MIN_VALUE};
    for (long v : values) {
      out.writeCompressedLong(v);
    }
    CompressedDataReader in = reader();
    for (long v : values) {
      assertEquals(v, in.readCompressedLong());
    }
  }

  @Test
  void stringsNullsAndMarkersRoundTrip() throws IOException
  {
    StringBuilder big = new StringBuilder();
    // Over 40000 chars mixing accented, euro and a surrogate-pair character, so a long multi-char
    // string is covered, not just short ones.
    while (big.length() < 40000) {
      big.append("\u00e9t\u00e9 \u20ac \ud83d\ude00 ");
    }
    out.writeString(null);
    out.writeString("");
    out.writeString("abc");
    out.writeString(big.toString());
    out.writeNull();
    out.writeSameBytes();
    out.writeTag(255);
    CompressedDataReader in = reader();
    assertNull(in.readString());
    assertEquals("", in.readString());
    assertEquals("abc", in.readString());
    assertEquals(big.toString(), in.readString());
    // The null marker comes back as the byte -1, and the same-bytes marker as the varint -2.
    assertEquals(-1, in.readByte());
    assertEquals(-2, in.readVarInt());
    // Tag 255 is the end marker the service writes after every reply.
    assertEquals(255, in.readTag());
  }
}
