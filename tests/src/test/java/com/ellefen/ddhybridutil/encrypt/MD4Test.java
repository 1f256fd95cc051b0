package com.ellefen.ddhybridutil.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * The test suite of RFC 1320, section A.5.
 */
class MD4Test
{
  private static String md4(String text)
  {
    // US_ASCII keeps these vectors to one byte per char.
    return HexFormat.of().formatHex(MD4.create().digest(text.getBytes(StandardCharsets.US_ASCII)));
  }

  @Test
  void matchesTheRfc1320Vectors()
  {
    assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4(""));
    assertEquals("a448017aaf21d8525fc10ae87aa6729d", md4("abc"));
    assertEquals("d9130a8164549fe818874806e1c7014b", md4("message digest"));
    // 62 and 80 bytes: the padding and length no longer fit the last block
    assertEquals("043f8582f241db351ce627e153e7f0e4",
      md4("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
    assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536",
      md4("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
  }

  @Test
  void digestsInputFedInPiecesLikeOneUpdate()
  {
    MD4 md = MD4.create();
    byte[] text = "12345678901234567890123456789012345678901234567890123456789012345678901234567890"
      .getBytes(StandardCharsets.US_ASCII);
    // Splitting at 30, not at a 64-byte boundary, makes the second update complete a partly
    // buffered block. 30 + 50 = 80 bytes, the same input as the last vector.
    md.update(text, 0, 30);
    md.update(text, 30, 50);
    assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", HexFormat.of().formatHex(md.finish()));
  }

  /** Past 2^31 bits the low word of the bit count carries into the high word only when it wraps. */
  @Test
  void digestsInputPast256MiB()
  {
    MD4 md = MD4.create();
    // One MiB of bytes cycling through 0..255.
    byte[] piece = new byte[1 << 20];
    for (int i = 0; i < piece.length; i++)
      piece[i] = (byte) i;
    // 300,000,000 bytes is 2,400,000,000 bits, which is above 2^31 but below 2^32, so the count
    // must not carry. The input is 286 full pieces, then 107,264 bytes through Math.min.
    for (int left = 300_000_000; left > 0; left -= piece.length)
      md.update(piece, 0, Math.min(left, piece.length));
    assertEquals("db5885ecf443380f068b0c6a2aceb952", HexFormat.of().formatHex(md.finish()));
  }
}
