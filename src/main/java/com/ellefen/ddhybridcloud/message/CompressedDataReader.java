/*
 * Decodes values from an input stream in the big-endian, variable-length format that
 * CompressedDataWriter produces, keeping a running count of the bytes consumed. setInput must come
 * before any read; it attaches the stream and resets the count that getBytesRead reports.
 * Fixed-width reads take bytes straight from the stream. readVarInt and readCompressedLong first
 * read one byte, which is either a biased small value (16 to 255) or a width prefix (0 to 15), and
 * then add the payload to the start of that width's range. byteBuffer is shared by readLong,
 * readCompressedLong and readString, so its contents last only until the next of those calls.
 */
package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridutil.CharacterConverter;
import com.ellefen.ddhybridutil.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class CompressedDataReader implements DataReader {
    private static final String EOF_MESSAGE = "unexpected end of stream reached";
    /**
     * Upper bound for the char buffer in readString; a string needing more chars than this is
     * refused with IOException instead of being allocated.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private final CharacterConverter converter;
    /**
     * Null until setInput is called and again after close.
     */
    private InputStream input;
    /**
     * Counts bytes since the last setInput, including bytes read by readBytes and readSome.
     */
    private int bytesRead;

    /**
     * Starts at 32768 bytes and is replaced only by a larger copy in readIntoByteBuffer, so it
     * always has the nine slots (indices 0 to 8) that readCompressedLong uses.
     */
    private byte[] byteBuffer = new byte[32768];
    /**
     * Grown by readString when a string could need more chars; it never shrinks.
     */
    private char[] charBuffer = new char[32768];
    
    /**
     * Values -3 to 236 travel as a single byte: adding ONE_BYTE_BIAS (19) maps them to 16..255,
     * which leaves bytes 0 to 15 free for width prefixes, e.g. 0 is sent as 19 and 236 as 255.
     */
    public static final int ONE_BYTE_MAX = 236;
    static final int ONE_BYTE_MIN = -3;
    static final int ONE_BYTE_BIAS = 19;

    /**
     * Each positive *_MAX is the previous top plus 256 to the power of the payload bytes: 236 +
     * 256 = 492, 492 + 65536 = 66028, 66028 + 16777216 = 16843244.
     */
    static final int TWO_BYTE_MAX = 492;

    static final int THREE_BYTE_MAX = 66028;
    
    static final int FOUR_BYTE_MAX = 16843244;

    /**
     * The long widths continue the same chain by 2^32, 2^40, 2^48 and 2^56, e.g. 16843244 +
     * 4294967296 = 4311810540.
     */
    static final long FIVE_BYTE_MAX = 4311810540L;
    
    static final long SIX_BYTE_MAX = 1103823438316L;
    
    static final long SEVEN_BYTE_MAX = 282578800148972L;
    
    static final long EIGHT_BYTE_MAX = 72340172838076908L;
    
    /**
     * NEG_* are magnitudes for negative values; the one-byte form reaches -3, so 3 + 256 = 259,
     * then 259 + 65536 = 65795, 65795 + 16777216 = 16843011, and the long widths add 2^32 onward.
     */
    static final int NEG_TWO_BYTE_MAX = 259;
    
    static final int NEG_THREE_BYTE_MAX = 65795;
    
    static final int NEG_FOUR_BYTE_MAX = 16843011;
    
    static final long NEG_FIVE_BYTE_MAX = 4311810307L;
    
    static final long NEG_SIX_BYTE_MAX = 1103823438083L;
    
    static final long NEG_SEVEN_BYTE_MAX = 282578800148739L;
    
    static final long NEG_EIGHT_BYTE_MAX = 72340172838076675L;

    public CompressedDataReader(CharacterConverter converter) {
        this.converter = converter;
    }

    /**
     * Swaps the stream and zeroes the byte count without closing the previous stream.
     */
    public void setInput(InputStream input) {
        this.input = input;
        this.bytesRead = 0;
    }

    @Override
    public boolean readBoolean() throws IOException {
        // Any nonzero byte reads as true; only 0 gives false.
        int ch = input.read();
        bytesRead += 1;
        if (ch < 0)
            throw new EOFException(EOF_MESSAGE);
        return (ch != 0);
    }

    @Override
    public byte readByte() throws IOException {
        int ch = input.read();
        bytesRead += 1;
        if (ch < 0)
            throw new EOFException(EOF_MESSAGE);
        return (byte) ch;
    }

    @Override
    public int readTag() throws IOException {
        // Returns the byte unsigned (0..255), while readByte returns the same byte signed: 0xFE is
        // 254 here and -2 from readByte.
        int ch = input.read();
        bytesRead += 1;
        if (ch < 0)
            throw new EOFException(EOF_MESSAGE);
        return ch;
    }

    @Override
    public short readShort() throws IOException {
        int ch1 = input.read();
        int ch2 = input.read();
        bytesRead += 2;
        // InputStream.read gives -1 at end of stream and 0..255 otherwise, so the OR is negative
        // exactly when either read hit the end.
        if ((ch1 | ch2) < 0)
            throw new EOFException(EOF_MESSAGE);
        // High byte first; the cast keeps the low 16 bits, so 0xFF, 0xFE gives 65534 and then -2.
        return (short) ((ch1 << 8) + (ch2));
    }

    @Override
    public int readInt() throws IOException {
        int ch1 = input.read();
        int ch2 = input.read();
        int ch3 = input.read();
        int ch4 = input.read();
        bytesRead += 4;
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException(EOF_MESSAGE);
        // Big-endian; ch1 << 24 can set the sign bit, which yields negative ints in two's
        // complement directly.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
    }

    /**
     * Decodes the multi-byte varint forms after the prefix byte: prefixes 0 to 3 carry 1 to 4
     * payload bytes added to the base of that range, and 8 to 11 carry 1 to 4 bytes subtracted
     * from a negative base. Prefixes 4 to 7 and 12 to 15 throw IOException here; only
     * readCompressedLong accepts them. Java evaluates the readTag calls in each sum left to right,
     * so the first payload byte is the most significant one.
     */
    private final int decodeCompressedInt(int first) throws IOException
    {
        int value;
        if (first > 7)
        {
            // E.g. prefix 8 with payload 96 gives -4 - 96 = -100.
            if (first == 8)
                value = -4 - readTag(); 
            else if (first == 9)
                value = -260 - ((readTag() << 8) + readTag());
            else if (first == 10)
                value = -65796 - ((readTag() << 16) + (readTag() << 8) + readTag());
            else if (first == 11)
                value = -16843012 - ((readTag() << 24) + (readTag() << 16) + (readTag() << 8) + readTag());
            else {
                throw new IOException("overflow reading compressed integer - length = " + first);
            }
        }
        else  // first <= 7
        {
            // E.g. 1000 arrives as prefix 1 with payload 0x01, 0xFB: 493 + 256 + 251 = 1000.
            if (first == 0)
                value = 237 + readTag();
            else if (first == 1)
                value = 493 + ((readTag() << 8) + readTag());
            else if (first == 2)
                value = 66029 + ((readTag() << 16) + (readTag() << 8) + readTag());
            else if (first == 3)
                value = 16843245 + ((readTag() << 24) + (readTag() << 16) + (readTag() << 8) + readTag());
            else {
                throw new IOException("overflow reading compressed integer - length = " + first);
            }
        }
        return value;
    }

    @Override
    public int readVarInt() throws IOException {
        // A first byte of 16 or more is the value plus 19 (19 gives 0, 16 gives -3); anything
        // lower is a prefix.
        int first = readTag();
        return (first >= 16) ? (first - ONE_BYTE_BIAS) : decodeCompressedInt(first);
    }

    @Override
    public long readLong() throws IOException {
        // readBytes loops until all 8 bytes are in. Only the top byte is left unmasked, so its
        // sign becomes the long's sign; the other bytes are masked with 255 so Java's sign
        // extension of bytes cannot spread into higher bits.
        readBytes(byteBuffer, 0, 8);
        return (((long) byteBuffer[0] << 56) + ((long) (byteBuffer[1] & 255) << 48)
                + ((long) (byteBuffer[2] & 255) << 40) + ((long) (byteBuffer[3] & 255) << 32)
                + ((long) (byteBuffer[4] & 255) << 24) + ((byteBuffer[5] & 255) << 16)
                + ((byteBuffer[6] & 255) << 8) + ((byteBuffer[7] & 255)));
    }

    @Override
    public long readCompressedLong() throws IOException {
        // Prefixes 0 to 2 and 8 to 10 reuse the int decoder. Prefixes 3 and 11 take the long path
        // below so that their four payload bytes are read unsigned and can reach past the int
        // range.
        int first = readTag();
        if (first >= 16)
            return first - ONE_BYTE_BIAS;
        else if ((first <= 2) || ((first >= 8) && (first <= 10)))
            return decodeCompressedInt(first);

        long v;
        // Positive prefixes 3 to 7 carry 4 to 8 bytes: the low four are read unsigned, and each
        // extra leading byte is shifted by 32, 40, 48 or 56. E.g. 5000000000 arrives as prefix 4
        // with top byte 0 and low part 688189459, and 4311810541 + 688189459 = 5000000000.
        if (first <= 7)
        {
            // Reads the first + 1 payload bytes from index 1 on. byteBuffer[0] stands for the prefix
            // and is unused, which keeps the indices aligned with the writer's layout.
            readBytes(byteBuffer, 1, first + 1);
            // The & 0xFFFFFFFFL makes the payload unsigned: 3000000000 is sent as prefix 3 with
            // payload 2983156755, which is negative as an int, and 16843245 + 2983156755 =
            // 3000000000.
            if (first == 3)
                v = 16843245 + ((long) (
                                (byteBuffer[1] << 24) + 
                                ((byteBuffer[2] & 255) << 16) + 
                                ((byteBuffer[3] & 255) <<  8) + 
                                ((byteBuffer[4] & 255)))
                                        & 0xFFFFFFFFL);
            else if (first == 4)
                v = 4311810541L + ((long) (
                                ((byteBuffer[2] << 24) + 
                                ((byteBuffer[3] & 255) << 16) + 
                                ((byteBuffer[4] & 255) <<  8) + 
                                ((byteBuffer[5] & 255)))
                                        & 0xFFFFFFFFL) 
                                            + (((long) (byteBuffer[1] & 255)) <<  32));
            else if (first == 5)
                v = 1103823438317L + ((long) (
                                ((byteBuffer[3] << 24) + 
                                ((byteBuffer[4] & 255) << 16) + 
                                ((byteBuffer[5] & 255) <<  8) + 
                                ((byteBuffer[6] & 255)))
                                        & 0xFFFFFFFFL) 
                                            + (((long) (byteBuffer[2] & 255)) <<  32) 
                                            + (((long) (byteBuffer[1] & 255)) <<  40));
            else if (first == 6)
                v = 282578800148973L + ((long) (
                                ((byteBuffer[4] << 24) + 
                                ((byteBuffer[5] & 255) << 16) + 
                                ((byteBuffer[6] & 255) <<  8) + 
                                ((byteBuffer[7] & 255)))
                                        & 0xFFFFFFFFL) 
                                            + (((long) (byteBuffer[3] & 255)) <<  32) 
                                            + (((long) (byteBuffer[2] & 255)) <<  40) 
                                            + (((long) (byteBuffer[1] & 255)) <<  48));
            else
                v = 72340172838076909L + ((long) (
                                ((byteBuffer[5] << 24) + 
                                ((byteBuffer[6] & 255) << 16) + 
                                ((byteBuffer[7] & 255) <<  8) + 
                                ((byteBuffer[8] & 255)))
                                        & 0xFFFFFFFFL) 
                                            + (((long) (byteBuffer[4] & 255)) <<  32) 
                                            + (((long) (byteBuffer[3] & 255)) <<  40) 
                                            + (((long) (byteBuffer[2] & 255)) <<  48) 
                                            + (((long) (byteBuffer[1])) <<  56));
        }
        else // first > 7
        {
            // Negative prefixes 11..15 carry first - 7 payload bytes, read from index 1 on; index 0
            // stands for the prefix and is unused.
            readBytes(byteBuffer, 1, first - 7);
            
            // Mirrors the positive layout but subtracts from a negative base. E.g. prefix 11 with
            // payload 2130640636 gives -16843012 - 2130640636 = Integer.MIN_VALUE, which is how
            // writeVarInt sends that value.
            if (first == 11)
                v = -16843012 - (long) (
                                ((byteBuffer[1] << 24) + 
                                ((byteBuffer[2] & 255) << 16) + 
                                ((byteBuffer[3] & 255) <<  8) + 
                                ((byteBuffer[4] & 255)))
                                        & 0xFFFFFFFFL);
            else if (first == 12)
                v = -4311810308L - (long) (
                                ((byteBuffer[2] << 24) + 
                                ((byteBuffer[3] & 255) << 16) + 
                                ((byteBuffer[4] & 255) <<  8) + 
                                ((byteBuffer[5] & 255)))
                                        & 0xFFFFFFFFL) 
                - (((long) (byteBuffer[1] & 255)) <<  32);
            else if (first == 13)
                v = -1103823438084L - (long) (
                                ((byteBuffer[3] << 24) + 
                                ((byteBuffer[4] & 255) << 16) + 
                                ((byteBuffer[5] & 255) <<  8) + 
                                ((byteBuffer[6] & 255)))
                                        & 0xFFFFFFFFL) 
                                            - (((long) (byteBuffer[2] & 255)) <<  32) 
                                            - (((long) (byteBuffer[1] & 255)) <<  40);
            else if (first == 14)
                v = -282578800148740L - (long) (
                                ((byteBuffer[4] << 24) + 
                                ((byteBuffer[5] & 255) << 16) + 
                                ((byteBuffer[6] & 255) <<  8) + 
                                ((byteBuffer[7] & 255)))
                                        & 0xFFFFFFFFL) 
                                            - (((long) (byteBuffer[3] & 255)) <<  32) 
                                            - (((long) (byteBuffer[2] & 255)) <<  40) 
                                            - (((long) (byteBuffer[1] & 255)) <<  48);
            else
                v = -72340172838076676L - (long) (
                                ((byteBuffer[5] << 24) + 
                                ((byteBuffer[6] & 255) << 16) + 
                                ((byteBuffer[7] & 255) <<  8) + 
                                ((byteBuffer[8] & 255)))
                                        & 0xFFFFFFFFL) 
                                            - (((long) (byteBuffer[4] & 255)) <<  32) 
                                            - (((long) (byteBuffer[3] & 255)) <<  40) 
                                            - (((long) (byteBuffer[2] & 255)) <<  48) 
                                            - (((long) (byteBuffer[1])) <<  56);            
        }
        
        return v;
    }

    @Override
    public double readDouble() throws IOException {
        // Reinterprets the 8 big-endian bytes as IEEE 754 bits, mirroring writeDouble.
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws IOException {
        // Reinterprets the 4-byte int as IEEE 754 float bits, mirroring writeFloat.
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public String readString(int length) throws IOException, DecodeException {
        // -1 decodes to null and 0 to "", matching writeString. Any other negative length, such as
        // -2 or -3 from writeSameBytes and writeEndBytes, throws IOException.
        if (length == -1)
            return null;
        else if (length == 0)
            return "";
        else if (length < 0)
            throw new IOException("invalid string length: " + length);
        
        //
        // read data into buffer, growing it as the data arrives
        //
        readIntoByteBuffer(length);

        //
        // make sure char buffer is allocated and large enough
        //
        long newLength = (long) length * converter.getMaxCharsPerByte();
        // The product is checked as a long before any cast, so a huge length cannot wrap around
        // into a small array size.
        if (newLength > MAX_ARRAY_SIZE)
            throw new IOException("string too long: " + length);
        if (charBuffer.length < newLength) {
            // Rounds up to a multiple of 1024: 40000 bytes at 1 char per byte gives a 40960-char
            // buffer.
            charBuffer = new char[(int) Math.min(MAX_ARRAY_SIZE, (newLength + 1023) & (~1023L))];
        }
        //
        // convert data
        //
        int charCount = converter.decode(byteBuffer, 0, length, charBuffer, 0);
        return new String(charBuffer, 0, charCount);
    }

    /**
     * Grows byteBuffer only when it is full and more bytes are due, at most doubling and capped at
     * length. A declared length larger than the data actually sent therefore ends in EOFException
     * before a full-size buffer exists. E.g. length 100000 with 32768 bytes: read 32768, grow to
     * 65536, read 32768, grow to 100000, read 34464.
     */
    private void readIntoByteBuffer(int length) throws IOException {
        int filled = 0;
        while (filled < length) {
            if (filled == byteBuffer.length) {
                long grown = Math.max(1024L, byteBuffer.length * 2L);
                byteBuffer = Arrays.copyOf(byteBuffer, (int) Math.min(length, grown));
            }
            // Reads up to whichever comes first, the end of the buffer or the declared length.
            int chunk = Math.min(length, byteBuffer.length) - filled;
            readBytes(byteBuffer, filled, chunk);
            filled += chunk;
        }
    }

    @Override
    public String readString() throws IOException {
        String s;
        try {
            // The length is the varint byte count that writeString emits.
            int length = readVarInt();
            s = readString(length);
        } catch (DecodeException ex) {
            // Only the DecodeException message is kept in the IOException.
            throw new IOException(ex.getMessage());
        }
        return s;
    }

    @Override
    public void readBytes(byte[] buffer, int offset, int length) throws IOException {
        int totalBytesRead = 0;
        while (totalBytesRead < length) {
            int bytesRead = input.read(buffer, offset + totalBytesRead, length - totalBytesRead);
            if (bytesRead < 0) {
                throw new EOFException();
            }
            totalBytesRead += bytesRead;
            this.bytesRead += bytesRead;
        }
    }

    public int readSome(byte[] buffer, int offset, int length) throws IOException {
        // A single read that may return fewer bytes than asked, or -1 at end of stream. Only
        // positive results are counted, so -1 never lowers the count.
        int bytes = input.read(buffer, offset, length);
        if (bytes > 0)
            bytesRead += bytes;
        return bytes;
    }

    @Override
    public void close() throws IOException {
        // Drops the stream after closing it; setInput must be called before any further read.
        input.close();
        input = null;
    }

    @Override
    public CharacterConverter getConverter() {
        return converter;
    }

    @Override
    public int getBytesRead() {
        // Bytes consumed since the last setInput.
        return bytesRead;
    }
}
