package com.ellefen.ddhybridutil.encrypt;

/**
 * MD4 message digest.
 */
public class MD4
{
    /**
     * Holds the running state, the 64-bit bit count and the partial block; created once in the
     * constructor and reused after reset().
     */
    private MD4Context context = null;
    /**
     * Padding always starts with a single 0x80 byte followed by zeros; finish() copies a prefix of
     * this table to pad the message up to the length field.
     */
    public final static byte[] PADDING = 
    {
	(byte)0x80, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Creates a MD4 message digest object.
     *
     * @return the MD4 message digest instance
     */
    public static MD4 create()
    {
	return new MD4();
    }
    
    /**
     * Resets the internal state of the message digest engine.
     */
    public void reset()
    {
	// Clearing the bit count also makes the buffered partial block irrelevant, because the buffer
	// offset is derived from count[0].
	context.count[0] = context.count[1] = 0;
	context.state[0] = 0x67452301;
	context.state[1] = 0xefcdab89;
	context.state[2] = 0x98badcfe;     
	context.state[3] = 0x10325476;
    }

    /**
     * Updates message digest engine with the array of bytes.
     * 
     * @param b the array of bytes
     */
    public void update(byte[] b)
    {
	update(b, 0, b.length);
    }

    /**
     * Updates message digest engine with the array of bytes.
     * 
     * @param b the array of bytes
     * @param off the start offset of the array for update
     * @param len the number of bytes to update
     */
    public void update(byte[] b, int off, int len)
    {
	if (len == 0)
	    return;

	int i = 0;
	// Byte offset into the current 64-byte block, derived from the bit count; for example 100
	// bytes processed gives 800 bits, so offset 800/8 mod 64 = 36.
	int ix = (context.count[0] >>> 3) & 0x3F;

	// Adds the length in bits to the low word and carries into the high word when the unsigned add
	// wraps, detected by the result being smaller than the addend.
	if (Integer.compareUnsigned(context.count[0] += len << 3, len << 3) < 0)
	    context.count[1]++;

	// Supplies the high bits of len*8 that the shift above dropped out of 32 bits.
	context.count[1] += len >> 29;

	// Bytes still needed to fill the partially buffered block.
	int partLen = MD4Context.BLOCK_SIZE - ix;
	if (len >= partLen) {
	    System.arraycopy(b, off, context.buffer, ix, partLen);
	    processBlock(context.state, context.buffer, 0);
	    // Hashes whole 64-byte blocks straight from the caller's array, without copying; the loop
	    // stops once fewer than 64 bytes remain.
	    for (i = partLen; i + (MD4Context.BLOCK_SIZE - 1) < len; i += MD4Context.BLOCK_SIZE)
		processBlock(context.state, b, off + i);
	    ix = 0;
	}
	// Whatever is left, fewer than 64 bytes, is buffered for the next update or finish; when no
	// block was completed, i stays 0 and the whole input is appended.
	System.arraycopy(b, off + i, context.buffer, ix, len - i);
    }

    /**
     * Updates message digest engine with the array of bytes and produces message digest.
     * This method has the same functionality as:
     *  digest.update(b, off, len);
     *  digest.finish()
     * 
     * @param b the array of bytes
     * @param off start offset of the array
     * @param len number of bytes to update
     * @return the array of bytes for the digest
     */
    public byte[] digest(byte[] b, int off, int len)
    {
	update(b, off, len);
	return finish();
    }
    
    /**
     * Updates message digest engine with the array of bytes and produces message digest
     * This method has the same functionality as:
     *   digest.update(b);
     *   digest.finish()
     * @param b the array of bytes
     * @return the array of bytes for the digest
     */
    public byte[] digest(byte[] b)
    {
	update(b);
	return finish();
    }

    /**
     * Consolidates the result of data update for generating the digest value.
     * 
     * @return the array of bytes for the digest
     */
    public byte[] finish()
    {
	// Number of message bytes currently held in the buffer.
	int ix = (context.count[0] >>> 3) & 0x3F;

	// The last 8 bytes of a block hold the bit count, so the 0x80 pad byte and the count fit into
	// this block only when at most 55 bytes are buffered.
	if (ix < MD4Context.BLOCK_SIZE - 8) {
	    System.arraycopy(PADDING, 0, context.buffer, ix, MD4Context.BLOCK_SIZE - 8 - ix);
	    context.buffer[MD4Context.BLOCK_SIZE - 8] = (byte)(context.count[0] & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 7] = (byte)((context.count[0] >> 8) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 6] = (byte)((context.count[0] >> 16) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 5] = (byte)((context.count[0] >> 24) & 0xFF);
	    
	    context.buffer[MD4Context.BLOCK_SIZE - 4] = (byte)(context.count[1] & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 3] = (byte)((context.count[1] >> 8) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 2] = (byte)((context.count[1] >> 16) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 1] = (byte)((context.count[1] >> 24) & 0xFF);

	    processBlock(context.state, context.buffer, 0);
	}
	else {
	    // Pads out this block and hashes it, then builds a final block of zeros and the length.
	    System.arraycopy(PADDING, 0, context.buffer, ix, MD4Context.BLOCK_SIZE - ix);	
	    processBlock(context.state, context.buffer, 0);
	    // Copies from index 1 of PADDING so the extra block is all zeros, because the 0x80 byte
	    // was already written.
	    System.arraycopy(PADDING, 1, context.buffer, 0, MD4Context.BLOCK_SIZE - 8);	

	    context.buffer[MD4Context.BLOCK_SIZE - 8] = (byte)(context.count[0] & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 7] = (byte)((context.count[0] >> 8) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 6] = (byte)((context.count[0] >> 16) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 5] = (byte)((context.count[0] >> 24) & 0xFF);

	    context.buffer[MD4Context.BLOCK_SIZE - 4] = (byte)(context.count[1] & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 3] = (byte)((context.count[1] >> 8) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 2] = (byte)((context.count[1] >> 16) & 0xFF);
	    context.buffer[MD4Context.BLOCK_SIZE - 1] = (byte)((context.count[1] >> 24) & 0xFF);

	    processBlock(context.state, context.buffer, 0);
	}

	// Output is the four state words in little-endian order, 16 bytes in total; finish() does not
	// reset the state, so call reset() before reusing the object.
	byte[] b = new byte[16];
	int i = 0;
        for (int j = 0; j < 4; j++) {
	    b[i++] = (byte)(context.state[j] & 0xFF);
	    b[i++] = (byte)((context.state[j] >> 8) & 0xFF);
	    b[i++] = (byte)((context.state[j] >> 16) & 0xFF);
	    b[i++] = (byte)((context.state[j] >> 24) & 0xFF);
	}
        return b;
    }
    
    /**
     * Private constructor, so instances come only from create().
     */
    private MD4()
    {
	this.context = new MD4Context();
	reset();
    }

    /**
     * Auxiliary functions of the MD4 rounds.
     */

    private final int ifFunc(int x, int y, int z)
    {
	return (x & y) | (~x & z);
    }

    private final int majFunc(int x, int y, int z)
    {
	return (x & y) | (x & z) | (y & z);
    }

    private final int xorFunc(int x, int y, int z)
    {
	return (x ^ y ^ z);
    }
    
    private final int rotateLeft(int a, int s)
    {
	// Valid for shifts from 1 to 31; the unsigned shift keeps sign bits from leaking into the low
	// end.
	return (a << s) | (a >>> (32 - s));
    }

    private final int roundOne(int a, int b, int c, int d, int x, int s)
    {
	return rotateLeft(a + ifFunc(b, c, d) + x, s);
    }  

    private final int roundTwo(int a, int b, int c, int d, int x, int s)
    {
	return rotateLeft(a + majFunc(b, c, d) + x + 0x5a827999, s);
    }  

    private final int roundThree(int a, int b, int c, int d, int x, int s)
    {
	return rotateLeft(a + xorFunc(b, c, d) + x + 0x6ed9eba1, s);
    }
    
    /**
     * Processes one 512-bit block.
     */
    private final void processBlock(int[] state, byte[] buffer, int offset)
    {
	// Every block is decoded into 16 little-endian words before the three rounds of 16 steps each.
	int x[] = new int[16];
	decodeWords(buffer, offset, x);
	
	int a = state[0];
	int b = state[1];
	int c = state[2];
	int d = state[3];

	a = roundOne(a, b, c, d, x[0], 3);
	d = roundOne(d, a, b, c, x[1], 7);
	c = roundOne(c, d, a, b, x[2], 11);
	b = roundOne(b, c, d, a, x[3], 19);
	a = roundOne(a, b, c, d, x[4], 3);
	d = roundOne(d, a, b, c, x[5], 7);
	c = roundOne(c, d, a, b, x[6], 11);
	b = roundOne(b, c, d, a, x[7], 19);
	a = roundOne(a, b, c, d, x[8], 3);
	d = roundOne(d, a, b, c, x[9], 7);
	c = roundOne(c, d, a, b, x[10], 11);
	b = roundOne(b, c, d, a, x[11], 19);
	a = roundOne(a, b, c, d, x[12], 3);
	d = roundOne(d, a, b, c, x[13], 7);
	c = roundOne(c, d, a, b, x[14], 11);
	b = roundOne(b, c, d, a, x[15], 19);

	a = roundTwo(a, b, c, d, x[0], 3);
	d = roundTwo(d, a, b, c, x[4], 5);
	c = roundTwo(c, d, a, b, x[8], 9);
	b = roundTwo(b, c, d, a, x[12], 13);
	a = roundTwo(a, b, c, d, x[1], 3);
	d = roundTwo(d, a, b, c, x[5], 5);
	c = roundTwo(c, d, a, b, x[9], 9);
	b = roundTwo(b, c, d, a, x[13], 13);
	a = roundTwo(a, b, c, d, x[2], 3);
	d = roundTwo(d, a, b, c, x[6], 5);
	c = roundTwo(c, d, a, b, x[10], 9);
	b = roundTwo(b, c, d, a, x[14], 13);
	a = roundTwo(a, b, c, d, x[3], 3);
	d = roundTwo(d, a, b, c, x[7], 5);
	c = roundTwo(c, d, a, b, x[11], 9);
	b = roundTwo(b, c, d, a, x[15], 13);

	a = roundThree(a, b, c, d, x[0], 3);
	d = roundThree(d, a, b, c, x[8], 9);
	c = roundThree(c, d, a, b, x[4], 11);
	b = roundThree(b, c, d, a, x[12], 15);
	a = roundThree(a, b, c, d, x[2], 3);
	d = roundThree(d, a, b, c, x[10], 9);
	c = roundThree(c, d, a, b, x[6], 11);
	b = roundThree(b, c, d, a, x[14], 15);
	a = roundThree(a, b, c, d, x[1], 3);
	d = roundThree(d, a, b, c, x[9], 9);
	c = roundThree(c, d, a, b, x[5], 11);
	b = roundThree(b, c, d, a, x[13], 15);
	a = roundThree(a, b, c, d, x[3], 3);
	d = roundThree(d, a, b, c, x[11], 9);
	c = roundThree(c, d, a, b, x[7], 11);
	b = roundThree(b, c, d, a, x[15], 15);

	// Adds the round output into the running state; int overflow supplies the required modulo 2^32
	// arithmetic.
	state[0] += a;
	state[1] += b;
	state[2] += c;
	state[3] += d;
    }

    /**
     * Decodes 64 <code>byte</code>s of the buffer into 16 little-endian
     * 32-bit <code>int</code> words.
     *
     * @param buffer buffer to process
     * @param offset offset of starting of buffer
     * @param words receives the decoded words
     */
    private final void decodeWords(byte[] buffer, int offset, int[] words)
    {
	// Rejects offsets that leave fewer than 64 bytes, which would otherwise read past the array.
	if (buffer.length - offset < MD4Context.BLOCK_SIZE)
	    throw new SecurityException("Input buffer length must be at least " + MD4Context.BLOCK_SIZE + " bytes");
	
	int i = 0;
	int j = offset;
	while (i < 16) {
	    words[i++] = (buffer[j++] & 0xFF) |
		((buffer[j++] & 0xFF) << 8) |
		((buffer[j++] & 0xFF) << 16) |
		((buffer[j++] & 0xFF) << 24); 
	}
	return;
    }
}
