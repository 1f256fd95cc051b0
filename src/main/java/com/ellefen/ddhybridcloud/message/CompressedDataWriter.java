/*
 * Encodes values to an output stream in the format CompressedDataReader decodes, counting bytes
 * written since the last setOutput. Fixed-width values go out big-endian. writeVarInt and
 * writeCompressedLong choose the narrowest form: one biased byte for -3 to 236, otherwise a prefix
 * byte naming width and sign, followed by the value's distance from the start of that range.
 * writeCompressedLong passes any int-range value to writeVarInt. Strings go as a varint byte count
 * followed by the encoded bytes, with -1 for null, and the multi-byte forms are assembled in
 * scratch and sent with one write call.
 */
package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridutil.CharacterConverter;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.ddhybridutil.StringInternals;

import java.io.IOException;
import java.io.OutputStream;

public class CompressedDataWriter implements DataWriter {
    private final CharacterConverter converter;
    /**
     * Null until setOutput and again after close.
     */
    private OutputStream output;
    private int bytesWritten;

    /**
     * 16 bytes, more than the 9 bytes of the longest writeCompressedLong form (prefix plus 8
     * payload bytes).
     */
    private byte[] scratch = new byte[16];
    
    /**
     * These ranges must stay equal to CompressedDataReader's constants and to the literal bases it
     * adds (each MAX + 1, e.g. 237 and 493), or the two sides decode different values.
     */
    public static final int ONE_BYTE_MAX = 236;
    private static final int ONE_BYTE_MIN = -3;
    private static final int ONE_BYTE_BIAS = 19;

    /**
     * Top of the prefix-0 range: 236 + 256.
     */
    private static final int TWO_BYTE_MAX = 492;

    private static final int THREE_BYTE_MAX = 66028;
    
    private static final int FOUR_BYTE_MAX = 16843244;

    /**
     * First range only writeCompressedLong uses: 16843244 + 2^32; later tops add 2^40, 2^48 and
     * 2^56.
     */
    private static final long FIVE_BYTE_MAX = 4311810540L;
    
    private static final long SIX_BYTE_MAX = 1103823438316L;
    
    private static final long SEVEN_BYTE_MAX = 282578800148972L;
    
    private static final long EIGHT_BYTE_MAX = 72340172838076908L;
    
    /**
     * Magnitude top for prefix 8: the one-byte form reaches -3, plus 256.
     */
    private static final int NEG_TWO_BYTE_MAX = 259;
    
    private static final int NEG_THREE_BYTE_MAX = 65795;
    
    private static final int NEG_FOUR_BYTE_MAX = 16843011;
    
    private static final long NEG_FIVE_BYTE_MAX = 4311810307L;
    
    private static final long NEG_SIX_BYTE_MAX = 1103823438083L;
    
    private static final long NEG_SEVEN_BYTE_MAX = 282578800148739L;
    
    private static final long NEG_EIGHT_BYTE_MAX = 72340172838076675L;


    public CompressedDataWriter(CharacterConverter converter) {
        this.converter = converter;
    }

    /**
     * Zeroes the counter without flushing or closing the previous stream.
     */
    public void setOutput(OutputStream output) {
        bytesWritten = 0;
        this.output = output;
    }

    @Override
    public CharacterConverter getConverter()
    {
        return converter;
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        // Writes 1 or 0; the reader treats any nonzero byte as true.
        output.write(value ? 1 : 0);
        bytesWritten += 1;
    }

    @Override
    public void writeShort(short value) throws IOException {
        // High byte first; >>> with & 255 yields each byte as 0..255.
        output.write((value >>> 8) & 255);
        output.write((value >>> 0) & 255);
        bytesWritten += 2;
    }

    @Override
    public void writeInt(int value) throws IOException {
        // Big-endian, the order readInt reassembles.
        output.write((value >>> 24) & 255);
        output.write((value >>> 16) & 255);
        output.write((value >>> 8) & 255);
        output.write((value >>> 0) & 255);
        bytesWritten += 4;
    }

    @Override
    public void writeLong(long value) throws IOException {
        // Filled in scratch so the 8 bytes go out in one write call.
        scratch[0] = (byte) (value >>> 56);
        scratch[1] = (byte) (value >>> 48);
        scratch[2] = (byte) (value >>> 40);
        scratch[3] = (byte) (value >>> 32);
        scratch[4] = (byte) (value >>> 24);
        scratch[5] = (byte) (value >>> 16);
        scratch[6] = (byte) (value >>> 8);
        scratch[7] = (byte) value;
        output.write(scratch, 0, 8);
        bytesWritten += 8;
    }

    @Override
    public void writeCompressedLong(long value) throws IOException {
        int idx = 0;

        // Checked first so small values cost one byte, the same as in writeVarInt.
        if ((value >= ONE_BYTE_MIN) && (value <= ONE_BYTE_MAX))
        {
            output.write((int) value + ONE_BYTE_BIAS);
            bytesWritten += 1;
            return;
        }
        // From here on the value is above Integer.MAX_VALUE or below Integer.MIN_VALUE; every
        // int-range value uses writeVarInt's prefixes 0 to 3 and 8 to 11.
        if ((value >= Integer.MIN_VALUE) && (value <= Integer.MAX_VALUE))
        {
            writeVarInt((int) (value));
            return;
        }

        int v;
        byte[] writeBuf = scratch;
        if (value > 0)
        {
            // Prefix 3 here covers Integer.MAX_VALUE + 1 up to FIVE_BYTE_MAX. The int cast keeps
            // the low 32 bits of value - 16843245, and the reader reads them back unsigned, e.g.
            // 3000000000 gives payload 2983156755.
            if (value <= FIVE_BYTE_MAX)
            {
                writeBuf[0] = 3;
                v = (int) (value - 16843245);
                writeBuf[1] = (byte) (v >> 24);
                writeBuf[2] = (byte) (v >> 16);
                writeBuf[3] = (byte) (v >> 8);
                writeBuf[4] = (byte) (v);
                idx = 5;
            }
            else if (value <= SIX_BYTE_MAX)
            {
                // Prefix 4 has five payload bytes; e.g. 5000000000 - 4311810541 = 688189459, sent
                // with a top byte of 0.
                v = 4;
                writeBuf[idx++] = (byte) v;
                value -= (FIVE_BYTE_MAX + 1);
                writeBuf[idx++] = (byte) (value >> 32);
                writeBuf[idx++] = (byte) (value >> 24);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) (value);
            }
            else if (value <= SEVEN_BYTE_MAX)
            {
                // Prefix 5 has six payload bytes above SIX_BYTE_MAX + 1.
                v = 5;
                writeBuf[idx++] = (byte) v;
                value -= (SIX_BYTE_MAX + 1);
                writeBuf[idx++] = (byte) (value >> 40);
                writeBuf[idx++] = (byte) (value >> 32);
                writeBuf[idx++] = (byte) (value >> 24);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) (value);
            }
            else if (value <= EIGHT_BYTE_MAX)
            {
                // Prefix 6 has seven payload bytes above SEVEN_BYTE_MAX + 1.
                v = 6;
                writeBuf[idx++] = (byte) v;
                value -= (SEVEN_BYTE_MAX + 1);
                writeBuf[idx++] = (byte) (value >> 48);
                writeBuf[idx++] = (byte) (value >> 40);
                writeBuf[idx++] = (byte) (value >> 32);
                writeBuf[idx++] = (byte) (value >> 24);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) (value);
            }
            else
            {
                // Prefix 7 has eight payload bytes and reaches Long.MAX_VALUE.
                v = 7;
                writeBuf[idx++] = (byte) v;
                value -= (EIGHT_BYTE_MAX + 1);
                writeBuf[idx++] = (byte) (value >> 56);
                writeBuf[idx++] = (byte) (value >> 48);
                writeBuf[idx++] = (byte) (value >> 40);
                writeBuf[idx++] = (byte) (value >> 32);
                writeBuf[idx++] = (byte) (value >> 24);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) (value);
            }
        }
        else // down below requires absolute
        {
            // Negative values are encoded by magnitude; because int-range values were already
            // sent, the magnitude here is at least 2147483649.
            value = -value;
            // Long.MIN_VALUE negates to itself and stays negative, so it takes the else branch; its
            // payload there is the wrapped difference, which the reader's arithmetic wraps back.
            if (value > 0)
            {
                // Prefix 11 covers magnitudes up to NEG_FIVE_BYTE_MAX; the reader reads the low 32
                // bits unsigned and subtracts them from -16843012.
                if (value <= NEG_FIVE_BYTE_MAX)
                {
                    writeBuf[0] = 11;
                    v = (int) (value - 16843012);
                    writeBuf[1] = (byte) (v >> 24);
                    writeBuf[2] = (byte) (v >> 16);
                    writeBuf[3] = (byte) (v >> 8);
                    writeBuf[4] = (byte) (v);
                    idx = 5;
                }
                else if (value <= NEG_SIX_BYTE_MAX)
                {
                    // Prefixes 12 to 15 follow the positive pattern, each adding one more payload
                    // byte.
                    v = 12;
                    writeBuf[idx++] = (byte) v;
                    value -= (NEG_FIVE_BYTE_MAX + 1);
                    writeBuf[idx++] = (byte) (value >> 32);
                    writeBuf[idx++] = (byte) (value >> 24);
                    writeBuf[idx++] = (byte) (value >> 16);
                    writeBuf[idx++] = (byte) (value >> 8);
                    writeBuf[idx++] = (byte) (value);
                }
                else if (value <= NEG_SEVEN_BYTE_MAX)
                {
                    v = 13;
                    writeBuf[idx++] = (byte) v;
                    value -= (NEG_SIX_BYTE_MAX + 1);
                    writeBuf[idx++] = (byte) (value >> 40);
                    writeBuf[idx++] = (byte) (value >> 32);
                    writeBuf[idx++] = (byte) (value >> 24);
                    writeBuf[idx++] = (byte) (value >> 16);
                    writeBuf[idx++] = (byte) (value >> 8);
                    writeBuf[idx++] = (byte) (value);
                }
                else if (value <= NEG_EIGHT_BYTE_MAX)
                {
                    v = 14;
                    writeBuf[idx++] = (byte) v;
                    value -= (NEG_SEVEN_BYTE_MAX + 1);
                    writeBuf[idx++] = (byte) (value >> 48);
                    writeBuf[idx++] = (byte) (value >> 40);
                    writeBuf[idx++] = (byte) (value >> 32);
                    writeBuf[idx++] = (byte) (value >> 24);
                    writeBuf[idx++] = (byte) (value >> 16);
                    writeBuf[idx++] = (byte) (value >> 8);
                    writeBuf[idx++] = (byte) (value);
                }
                else
                {
                    v = 15;
                    writeBuf[idx++] = (byte) v;
                    value -= (NEG_EIGHT_BYTE_MAX + 1);
                    writeBuf[idx++] = (byte) (value >> 56);
                    writeBuf[idx++] = (byte) (value >> 48);
                    writeBuf[idx++] = (byte) (value >> 40);
                    writeBuf[idx++] = (byte) (value >> 32);
                    writeBuf[idx++] = (byte) (value >> 24);
                    writeBuf[idx++] = (byte) (value >> 16);
                    writeBuf[idx++] = (byte) (value >> 8);
                    writeBuf[idx++] = (byte) (value);
                }
            }
            else // -Long.MIN_VALUE
            {
                v = 15;
                // E.g. Long.MIN_VALUE - 72340172838076676 wraps to 9151031864016699132, and the
                // reader's -72340172838076676 - 9151031864016699132 gives Long.MIN_VALUE again.
                value -= (NEG_EIGHT_BYTE_MAX + 1);
                writeBuf[idx++] = (byte) v;
                writeBuf[idx++] = (byte) (value >> 56);
                writeBuf[idx++] = (byte) (value >> 48);
                writeBuf[idx++] = (byte) (value >> 40);
                writeBuf[idx++] = (byte) (value >> 32);
                writeBuf[idx++] = (byte) (value >> 24);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) (value);
            }
        }

        // idx counts the prefix byte plus the payload bytes.
        output.write(writeBuf, 0, idx);
        bytesWritten += idx;
    }

    @Override
    public void writeByte(int value) throws IOException {
        // OutputStream.write(int) keeps the low 8 bits, so -1 goes out as 255.
        output.write(value);
        bytesWritten += 1;
    }

    @Override
    public void writeTag(int value) throws IOException {
        // Same single byte as writeByte; readTag returns it as 0..255.
        output.write(value);
        bytesWritten += 1;
    }

    @Override
    public void writeDouble(double value) throws IOException {
        // Raw IEEE 754 bits via writeLong, which readDouble reverses.
        writeLong(Double.doubleToLongBits(value));
    }

    @Override
    public void writeFloat(float value) throws IOException {
        writeInt(Float.floatToIntBits(value));
    }

    @Override
    public void writeString(String value) throws IOException {
        // -1 marks null and 0 marks "", which readString(int) maps back without reading any bytes.
        if (value == null) {
            writeVarInt(-1);
        } else {
            int charCount = value.length();
            if (charCount == 0) {
                writeVarInt(0);
            } else {
                char[] chars = StringInternals.getChars(value);
                int offset = StringInternals.getOffset(value);
                // Worst-case size: each char may need up to getMaxBytesPerChar bytes, so encode
                // has room for any input.
                int bufSize = charCount * converter.getMaxBytesPerChar();
                byte[] buffer = converter.getByteBuffer(bufSize);
                int byteCount;
                try {
                    byteCount = converter.encode(chars, offset, charCount, buffer, 0);
                } catch (DecodeException ex) {
                    throw new IOException(ex.getMessage());
                }
                // The prefix is the encoded byte count, not the char count, because the reader
                // reads that many bytes before decoding.
                writeVarInt(byteCount);
                output.write(buffer, 0, byteCount);
                bytesWritten += byteCount;
            }
        }
    }

    @Override
    public void writeBytes(byte[] value, int offset, int length) throws IOException {
        // No length prefix is written; the reader has to know the length.
        output.write(value, offset, length);
        bytesWritten += length;
    }

    @Override
    public void writeVarInt(int value) throws IOException {
        int idx = 0;

        // E.g. 0 goes out as 19, -3 as 16 and 236 as 255.
        if ((value >= ONE_BYTE_MIN) && (value <= ONE_BYTE_MAX))
        {
            output.write(value + ONE_BYTE_BIAS);
            bytesWritten += 1;
            return;
        }

        int v;
        byte[] writeBuf = scratch;
        if (value > 0)
        {
            // Prefix 0: e.g. 300 goes out as 0 then 300 - 237 = 63.
            if (value <= TWO_BYTE_MAX)
            {
                v = 0;
                writeBuf[idx++] = (byte) v;
                value -= ONE_BYTE_MAX+1;
                writeBuf[idx++] = (byte) value;
            }
            else if (value <= THREE_BYTE_MAX)
            {
                // Prefix 1: e.g. 1000 - 493 = 507, sent as 1, 0x01, 0xFB.
                v = 1;
                writeBuf[idx++] = (byte) v;
                value -= (TWO_BYTE_MAX+1);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) value;
            }
            else if (value <= FOUR_BYTE_MAX)
            {
                // Prefix 2: e.g. 70000 - 66029 = 3971, sent as 2, 0x00, 0x0F, 0x83.
                v = 2;
                writeBuf[idx++] = (byte) v;
                value -= (THREE_BYTE_MAX+1);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) value;
            }
            else
            {
                // Prefix 3 reaches Integer.MAX_VALUE.
                v = 3;
                writeBuf[idx++] = (byte) v;
                value -= (FOUR_BYTE_MAX+1);
                writeBuf[idx++] = (byte) (value >> 24);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) (value);
            }
        }
        else // down below requires absolute
        {
            // Integer.MIN_VALUE negates to itself and stays negative, so it reaches the else
            // branch below.
            value = -value;
            if (value > 0)
            {
                // Prefix 8: e.g. -100 has magnitude 100 and is sent as 8 then 96.
                if (value <= NEG_TWO_BYTE_MAX)
                {
                    v = 8;
                    writeBuf[idx++] = (byte) v;
                    value -= 4;
                    writeBuf[idx++] = (byte) value;
                }
                else if (value <= NEG_THREE_BYTE_MAX)
                {
                    // Prefix 9: e.g. -1000 gives 1000 - 260 = 740, sent as 9, 0x02, 0xE4.
                    v = 9;
                    writeBuf[idx++] = (byte) v;
                    value -= (NEG_TWO_BYTE_MAX+1);
                    writeBuf[idx++] = (byte) (value >> 8);
                    writeBuf[idx++] = (byte) value;
                }
                else if (value <= NEG_FOUR_BYTE_MAX)
                {
                    // Prefix 10 has three payload bytes above 65796.
                    v = 10;
                    writeBuf[idx++] = (byte) v;
                    value -= (NEG_THREE_BYTE_MAX+1);
                    writeBuf[idx++] = (byte) (value >> 16);
                    writeBuf[idx++] = (byte) (value >> 8);
                    writeBuf[idx++] = (byte) value;
                }
                else
                {
                    // Prefix 11 has four payload bytes above 16843012.
                    v = 11;
                    writeBuf[idx++] = (byte) v;
                    value -= (NEG_FOUR_BYTE_MAX+1);
                    writeBuf[idx++] = (byte) (value >> 24);
                    writeBuf[idx++] = (byte) (value >> 16);
                    writeBuf[idx++] = (byte) (value >> 8);
                    writeBuf[idx++] = (byte) value;
                }
            }
            else // -Integer.MIN_VALUE
            {
                v = 11;
                // Integer.MIN_VALUE - 16843012 wraps to 2130640636, and the reader's -16843012 -
                // 2130640636 gives Integer.MIN_VALUE.
                value -= (NEG_FOUR_BYTE_MAX + 1);
                writeBuf[idx++] = (byte) v;
                writeBuf[idx++] = (byte) (value >> 24);
                writeBuf[idx++] = (byte) (value >> 16);
                writeBuf[idx++] = (byte) (value >> 8);
                writeBuf[idx++] = (byte) value;
            }
        }

        output.write(writeBuf, 0, idx);
        bytesWritten += idx;
    }

    @Override
    public void close() throws IOException {
        // Flushes before closing; setOutput must be called before any further write.
        output.flush();
        output.close();
        output = null;
    }

    @Override
    public OutputStream getOutputStream() {
        // Null after close.
        return output;
    }

    @Override
    public int size() {
        // Bytes written since the last setOutput.
        return bytesWritten;
    }

    @Override
    public void writeSame() throws IOException {
        // A raw byte: -2 goes out as 254, which readTag returns as 254. writeNull sends 255 and
        // writeEnd sends 253.
        writeByte(-2);
    }

    @Override
    public void writeNull() throws IOException {
        writeByte(-1);
    }

    @Override
    public void writeEnd() throws IOException {
        writeByte(-3);
    }
    
    @Override
    public void writeSameBytes() throws IOException {
        // A varint rather than a raw byte: -2 goes out as 17, -1 as 18 and -3 as 16, which
        // readVarInt decodes back to the negative values.
        writeVarInt(-2);
    }

    @Override
    public void writeNullBytes() throws IOException {
        writeVarInt(-1);
    }

    @Override
    public void writeEndBytes() throws IOException {
        writeVarInt(-3);
    }
}
