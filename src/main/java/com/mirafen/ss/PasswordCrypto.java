/*
 * Derives 16-bit values and a 16-byte stream from at most 15 password bytes, all built on one bit
 * rotation.
 */
package com.mirafen.ss;

import com.mirafen.util.ArrayUtil;

/**
 * <code>PasswordCrypto</code> computes password hashes, keys and key streams.
 */
public class PasswordCrypto extends ArrayUtil {
	public static short encryptPassword(byte[] psw, int cch, boolean truncate) {
		// Truncation to 15 bytes happens only when requested. A null password or a non-positive
		// length yields 0.
		if (truncate && cch > 15)
		{
			cch = 15;
		}

		if (psw == null || cch <= 0)
		{
			return 0;
		}

		int hash = 0xCE4B;

		for (int ib = 0; ib < cch; ++ib) {
			int ror = ib + 1;

			// Each byte is rotated left by its position plus one within 15 bits and mixed in with
			// ror ^ ib. For byte 0x41 at position 0, this XORs 0x82 ^ 1 = 0x83 into the hash.
			hash = hash ^ (rotateBits(psw[ib] & 0xff, ror, 15)) ^ (ror ^ ib);
		}

		return (short) hash;
	}

	public static short getKey(byte[] psw, int cch) {

		if (cch > 15)
		{
			cch = 15;
		}

		// Needs cch of at least 1; the table entry for that length seeds the key.
		int key = keyTable[cch - 1];

		for (int ib = 0; ib < cch; ++ib) {
			int mask = keyMasks[ib];
			int v = 0;

			for (int bit = 0; bit < 31; ++bit) {
				if ((mask & 1 << bit) != 0)
					v = v ^ ((psw[(cch - ib - 1)] & 0x7f) << bit);
			}

			// Bits 24-30 move to 5-11, bits 11-15 move to 0-4 and bits 7-10 move to 12-15 before
			// being XORed into the key.
			key = key ^ ((v & 0x7f000000) >>> 19 | (v & 0xf800) >>> 11 | (v & 0x780) << 5);
		}

		return (short) key;
	}

	static public byte[] getKeyStream(short key, byte[] psw, int cch) {
		if (cch > 15)
		{
			cch = 15;
		}

		byte[] keyStream = new byte[2];

		keyStream[0] = (byte) (key & 0xff);
		keyStream[1] = (byte) (key >>> 8);

		byte[] encrParms = new byte[16];

		for (int ib = 0; ib < cch; ++ib)
		{
			encrParms[ib] = psw[ib];
		}

		for (int ib = cch; ib < 16; ++ib)
		{
			encrParms[ib] = padding[ib - cch];
		}

		for (int ib = 0; ib < 16; ++ib)
		{
			// Even positions are XORed with the key's low byte and odd positions with its high
			// byte, then rotated within 8 bits: 0x03 becomes (0x180 & 0xFF) | 0x01 = 0x81.
			encrParms[ib] = (byte) rotateBits(
					(encrParms[ib] ^ keyStream[ib & 1]) & 0xff, 7, 8);
		}

		return encrParms;
	}

	static private int rotateBits(int rg, int ror, int cb) {
		// Shifts bind tighter than &, so this reads ((rg << ror) & low cb bits) | (rg >>> (cb -
		// ror)).
		return (rg << ror) & 0xffffffff >>> 32 - cb | rg >>> (cb - (ror));
	}

	private static short[] keyTable = new short[] { (short) 0xE1F0, 0x1D0F,
			(short) 0xCC9C, (short) 0x84C0, 0x110C, 0x0E10, (short) 0xF1CE,
			0x313E, 0x1872, (short) 0xE139, (short) 0xD40F, (short) 0x84F9,
			0x280C, (short) 0xA96A, 0x4EC3 };

	private static int[] keyMasks = new int[] { 18352264, 431524224,
			968130978, 902865804, 1378651394, 759169548, 1136397722,
			1054382622, 1509433130, 2051025742, 1117277864, 464037914,
			727194122, 1534331876, 2000741668 };

	static private byte[] padding = new byte[] { (byte) 0xBB, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xBA, (byte) 0xFF, (byte) 0xFF, (byte) 0xB9,
			(byte) 0x80, 0x00, (byte) 0xBE, 0x0F, 0x00, (byte) 0xBF, 0x0F, 0x00 };
}
