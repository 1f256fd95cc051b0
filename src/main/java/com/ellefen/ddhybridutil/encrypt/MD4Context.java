package com.ellefen.ddhybridutil.encrypt;

/**
 * The <code>MD4Context</code> is the MD4 message digest context.
 * 
 */
public class MD4Context
{
    // State of the algorithm ABCD.
    public int[] state = null;
    // Number of bits processed so far, as a 64-bit value split into two ints (low word first).
    public int[] count = null;
    // 512-bit input buffer to hold the partial data block of 64 bytes
    byte[] buffer = null;

    /**
     * Block size in bytes, 512 bits; MD4 depends on this value.
     */
    static final int BLOCK_SIZE = 64;

    public MD4Context()
    {
	this.state = new int[4];
	this.count = new int[2];
	this.buffer = new byte[BLOCK_SIZE];
    }
}
