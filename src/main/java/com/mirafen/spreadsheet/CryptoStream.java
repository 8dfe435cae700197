/*
 * Encrypts and decrypts a workbook's record stream under a password, using either an XOR key
 * stream (m_eCipher 1) or an Rc4Cipher rekeyed every 1024 bytes (m_eCipher 2). The reading
 * constructor parses key data from record bytes and checks a password against it, the default
 * first and then one from the PasswordPrompt. The writing constructor derives the same state from
 * a given password and builds the record bytes that getFILEPASS returns. After either one,
 * encrypt, decrypt, cycle and nextRecord all move one shared key-stream position forward, so
 * reader and writer must consume bytes in the same order.
 */
package com.mirafen.spreadsheet;

import com.mirafen.spreadsheet.Crypto.Md5Helper;
import com.mirafen.spreadsheet.Crypto.Rc4Cipher;
import com.mirafen.spreadsheet.Crypto.StreamCipher;
import com.mirafen.spreadsheet.Crypto.XorStream;
import com.mirafen.ss.PasswordCrypto;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.Axis;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.FileFormatException;
import com.mirafen.util.LocaleUtil;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.TextConverter;
import com.mirafen.util.UndoContext;

import java.security.SecureRandom;

public class CryptoStream extends ObjectBase implements StreamCipher, Cloneable
{
	/**
	 * Receives the 16-byte MD5 of the 336-byte password and salt buffer; only its first 5 bytes
	 * feed keyBuffer.
	 */
	byte salt[] = new byte[16];
	/**
	 * Bytes 0-4 hold the derived key prefix and bytes 5-8 the little-endian block number, which
	 * resetKeyBlock rewrites before each block.
	 */
	protected byte keyBuffer[] = new byte[Md5Helper.getArrayLen(9)];
	/**
	 * MD5 of keyBuffer's 9 bytes, used to re-init the stream cipher for the current block.
	 */
	protected byte blockKey[] = new byte[16];

	static byte blockBuffer[] = new byte[16];
	static byte scratchBlock[] = new byte[16];
    /**
     * Number of the next block to key; resetKeyBlock uses it and then increments it, so after
     * keying block 0 it is 1.
     */
    int blockCounter;

	/**
	 * Bytes already consumed in the current 1024-byte block; resetKeyBlock puts it back to 0.
	 */
	int blockOffset;
	boolean cycleEnabled = false;
	boolean decryptEnabled = false;
	boolean encryptionEnabled = false;
	public String m_strPassword;
	public short m_eCipher;

	/**
	 * Built only by the writing constructor; the reading constructor leaves it null.
	 */
	byte filePassBytes[];
	Md5Helper md5Helper = new Md5Helper();
	
	/**
	 * Does the byte work; CryptoStream splits calls at 1024-byte boundaries around it and, for
	 * cipher 2, rekeys it between blocks.
	 */
	StreamCipher streamCipher;

	/**
	 * Empty instance for newInstance; copy fills it in.
	 */
	private CryptoStream()
	{
	}

	public void copy(final ArrayValue av, UndoContext uc)
	{
		// The source must have its stream cipher set. The cipher is cloned, not shared.
		CryptoStream cs = (CryptoStream)av;

		System.arraycopy(cs.salt, 0, salt, 0, salt.length);
		System.arraycopy(cs.keyBuffer, 0, keyBuffer, 0, keyBuffer.length);
	
		System.arraycopy(cs.blockKey, 0, blockKey, 0, blockKey.length);
	
		// The key-stream position is copied with the key, so the copy continues from where the
		// source stands.
		blockCounter = cs.blockCounter;
		blockOffset = cs.blockOffset;
	
		cycleEnabled = cs.cycleEnabled;
		decryptEnabled = cs.decryptEnabled;
		encryptionEnabled = cs.encryptionEnabled;
		m_strPassword = cs.m_strPassword;
		m_eCipher = cs.m_eCipher;
	
		if ( cs.filePassBytes != null )
		{
			filePassBytes = new byte[cs.filePassBytes.length];
			System.arraycopy(cs.filePassBytes, 0, filePassBytes, 0, filePassBytes.length);
		}
		streamCipher = (StreamCipher)cs.streamCipher.clone();
	}
	
	public CryptoStream(final CellGroup group, final int start, final byte[] buf, int recordOffset, final int len, PasswordPrompt md) throws Axis, FileFormatException
	{
		// Computed before the key data is read; for 0x36-byte key data it makes the constructor
		// throw eEncryptionUnavailable.
		boolean bUseStrongEncryption = (group.getFormatLocale() & 0x3ff800) == 430080 || (LocaleUtil.getDefault() & 0x3ff800) == 430080;
		
		// a record of 6 bytes has two leading bytes before the key data
		final int off;
		if ( len == 6 )
			off = recordOffset + 2;
		else
			off = recordOffset;

		// biffVersion here holds the key-data length: 6 becomes 4 after the two leading bytes,
		// 0x36 stays as is, and any other length throws eEncryption.
		final int biffVersion;
		if ( len == 6 )
			biffVersion = len - 2;
		else
			biffVersion = len;
		
		filePassBytes = null;
		PasswordPrompt.Password pw = null;
		
		switch ( biffVersion )
		{
		case 0x04:
			m_eCipher = 1;

			pw = new PasswordPrompt.Password(){
				void testPassword(String src) throws LockedCellException
				{
					// Key and hash are stored as little-endian 16-bit values, e.g. bytes 0x34 0x12
					// read as 0x1234.
					short wPassword = (short)(((buf[off+0]&0xff)) | ((buf[off+1]&0xff)<<8));

					short wPasswordHash = (short)(((buf[off+2]&0xff)) | ((buf[off+3]&0xff)<<8));

					TextConverter textConverter = LocaleUtil.getTextConverter(group);

					CharBuffer cb = new CharBuffer(src);
					byte[] passnt = new byte[src.length()*2];

					byte[] passOEM = passnt;

					// foo is passed as the length of the converted password to every later
					// PasswordCrypto call.
					int foo = textConverter.fromUnicode(passOEM, cb, 0, cb.m_nLength);

					short wPasswordOEMHash = PasswordCrypto.encryptPassword(passOEM, foo, true) ;

					// The hash is checked before the key, and a mismatch in either rejects the
					// password with LockedCellException.
					if ( wPasswordHash != wPasswordOEMHash ) 
						throw new LockedCellException();

					short wPasswordOEM = PasswordCrypto.getKey(passOEM, foo); 

					if ( wPassword != wPasswordOEM ) 
						throw new LockedCellException();
				
					byte xorArray[] = PasswordCrypto.getKeyStream(wPassword, passOEM, foo);

					streamCipher = new XorStream(xorArray, xorArray.length);
					resetKeyBlock();
				}
			};
			break;
		case 0x36:
			if(bUseStrongEncryption)
			{
				throw new Axis(Axis.eEncryptionUnavailable);
			}
			
			m_eCipher = 2;

			pw = new PasswordPrompt.Password(){
				void testPassword(String src) throws LockedCellException
				{
					// Fixed offsets into the key data: salt at 6, the encrypted verifier at 22 and
					// its encrypted hash at 38, each 16 bytes.
					byte[] verificationBytes = new byte[16];
					byte[] cleartext = new byte[Md5Helper.getArrayLen(16)];
					byte[] fileSalt = new byte[16];
					System.arraycopy(buf, off+6, fileSalt, 0, 16);
	
					System.arraycopy(buf, off+22, cleartext, 0, 16);
					System.arraycopy(buf, off+38, verificationBytes, 0, 16);
	
					// Each char becomes two bytes, low byte first, so "ab" gives 61 00 62 00.
					byte[] passOEM = new byte[Md5Helper.getArrayLen(src.length()*2)];
					for ( int i=0; i<src.length(); i++ )
					{
						char dummy = src.charAt(i);
						passOEM[i*2] = (byte)dummy;
						passOEM[i*2+1] = (byte)(dummy>>8);
					}
	
					byte[] ntPassword = md5Helper.getMD5(null, passOEM, src.length()*2);
	
					byte[] salt128 = new byte[Md5Helper.getArrayLen(336)];
	
					// Each pass writes 5 hash bytes and then 16 salt bytes; the inner i+=5 and the
					// loop's i+=16 together add 21, so i runs 0, 21 ... 315 and the pattern fills
					// exactly 336 bytes in 16 repeats.
					for ( int i=0; i<336; i+=16 )
					{
						System.arraycopy(ntPassword, 0, salt128, i, 5);
						System.arraycopy(fileSalt, 0, salt128, (i+=5), 16);
					}
	
					md5Helper.getMD5(salt, salt128, 336);
	
					System.arraycopy(salt, 0, keyBuffer, 0, 5);
					// Bytes 5-8 are cleared here and then overwritten with block number 0 by
					// resetKeyBlock.
					for ( int i=5; i<9; i++ )
						keyBuffer[i] = 0;
				
					streamCipher=new Rc4Cipher();
	
					// Restarting at block 0 lets the verifier be decrypted with the same key
					// stream that encrypted it.
					blockCounter = 0;
					resetKeyBlock();
	
					// Verifier and hash are decrypted back to back, consuming the first 32
					// key-stream bytes in the order the writer encrypted them.
					decrypt(cleartext, 0, 16);
					decrypt(verificationBytes, 0, 16);
	
					// the decrypted verifier must hash to the decrypted verifier hash
					byte[] ptv = md5Helper.getMD5(null, cleartext, 16);
					for ( int i=0; i<16; i++ )
					{
						if ( (0xff&verificationBytes[i]) != (0xff&ptv[i]) )
							throw new LockedCellException();
					}

					// With 32 bytes already consumed, cycling start + 0x36 - 0x20 puts the stream
					// at start + 0x36 in total.
					cycle(start + biffVersion - 0x20);
				}
			};
			break;
		default:
			throw new FileFormatException(FileFormatException.eEncryption);
		}
		try
		{
			// try the default password first, then ask for one
			pw.submitPassword("VelvetSweatshop");
		}
		catch ( LockedCellException e1 )
		{
			// Reached only after testPassword rejects the default password.
			md.requestPassword("", pw);
			if ( pw.getPassword() == null )
				throw new LockedCellException(Axis.eInvalidPassword);
		}
	
		m_strPassword = pw.getPassword();		
	}

	public CryptoStream(final CellGroup group, int biffVersion, short type, int startOfRecord, String password)
	{
		// When this locale check holds, or biffVersion is below 8, the XOR scheme is used whatever
		// type asks for.
		boolean bN = (group.getFormatLocale() & 0x3ff800) == 430080 || (LocaleUtil.getDefault() & 0x3ff800) == 430080;

		if ( bN || biffVersion < 8 )
			m_eCipher = 1;
		else
		{
			m_eCipher = type;
			if ( m_eCipher == 0 ) //  if not specified, pick the most suitable one.
			{
				// biffVersion is at least 8 in this branch, so a type of 0 always picks 2.
				m_eCipher = (biffVersion >= 8) ? (short)2 : (short)1;
			}
		}
		switch ( m_eCipher )
		{
		case 1:
			TextConverter textConverter = LocaleUtil.getTextConverter(group);

			CharBuffer cb = new CharBuffer(password);
			byte[] passnt = new byte[password.length()*2];

			byte[] passOEM = passnt;

			int foo = textConverter.fromUnicode(passOEM, cb, 0, cb.m_nLength);

			short wPasswordHash = PasswordCrypto.encryptPassword(passOEM, foo, true) ;
			short wPasswordOEM = PasswordCrypto.getKey(passOEM, foo); 

			int offset = 0;

			// Matches what the reading constructor parses: from biffVersion 8 up, two zero bytes
			// come first, then key and hash as little-endian shorts; below 8 the leading pair is
			// left out.
			filePassBytes = new byte[biffVersion >= 8 ? 6 : 4];

			if ( biffVersion >= 8 )
			{
				filePassBytes[offset++] = 0x0;
				filePassBytes[offset++] = 0x0;
			}

			filePassBytes[offset++] = (byte)wPasswordOEM;
			filePassBytes[offset++] = (byte)(wPasswordOEM>>>8);
			filePassBytes[offset++] = (byte)wPasswordHash;
			filePassBytes[offset++] = (byte)(wPasswordHash>>>8);

			byte[] keyBytes = PasswordCrypto.getKeyStream(wPasswordOEM, passOEM, foo);

			streamCipher = new XorStream(keyBytes, keyBytes.length);
			resetKeyBlock();
			break;
		case 2:
			streamCipher = new Rc4Cipher();

			// Holds three 16-bit values of 1 at bytes 0-5, then salt, verifier and verifier hash
			// at 6, 22 and 38.
			filePassBytes = new byte[0x36];

			filePassBytes[0] = (filePassBytes[2] = filePassBytes[4] = 1);
			filePassBytes[1] = (filePassBytes[3] = filePassBytes[5] = 0);

			// the password as little-endian UTF-16 bytes
			byte[] passwordBytes = new byte[Md5Helper.getArrayLen(password.length()*2)];
			for ( int i=0; i<password.length(); i++ )
			{
				char dummy = password.charAt(i);
				passwordBytes[i*2] = (byte)dummy;
				passwordBytes[i*2+1] = (byte)(dummy>>8);
			}
	
			byte[] hash1 = new byte[Md5Helper.getArrayLen(16)];
			byte[] hash1b = md5Helper.getMD5(null, passwordBytes, password.length()*2);

			System.arraycopy(hash1b, 0, hash1, 0, 16);

			// The verifier is the MD5 of the password's MD5, and verifierHash is the MD5 of the
			// verifier, which is what the reader compares after decrypting both.
			byte[] verifier = md5Helper.getMD5(null, hash1, 16);
			System.arraycopy(verifier, 0, hash1, 0, 16);

			byte[] verifierHash = md5Helper.getMD5(null, hash1, 16);
			System.arraycopy(verifierHash, 0, hash1, 0, 16);

			// The stored salt is the MD5 of 16 random bytes, so each save gets a fresh salt and
			// key.
			byte[] saltSeed = new byte[16];
			new SecureRandom().nextBytes(saltSeed);
			System.arraycopy(saltSeed, 0, hash1, 0, 16);

			// serves as the salt written to the record
			byte[] finalHash = md5Helper.getMD5(null, hash1, 16);

			// 5 bytes of the password hash followed by the salt, repeated
			byte[] baked512 = new byte[Md5Helper.getArrayLen(336)];

			// Uses the same 5-plus-16-byte pattern as the reader, so the same password and salt
			// yield the same key.
			for ( int i=0; i<336; i+=16 )
			{
				System.arraycopy(hash1b, 0, baked512, i, 5);
				System.arraycopy(finalHash, 0, baked512, (i+=5), 16);
			}

			md5Helper.getMD5(salt, baked512, 336);

			System.arraycopy(salt, 0, keyBuffer, 0, 5);
			for ( int i=5; i<9; i++ )
				keyBuffer[i] = 0;

			// Block 0 is keyed before the verifier is encrypted, matching the reader's reset
			// before it decrypts.
			blockCounter = 0;
			resetKeyBlock();

			System.arraycopy(finalHash, 0, filePassBytes, 6, 16);

			System.arraycopy(verifier, 0, filePassBytes, 22, 16);
			System.arraycopy(verifierHash, 0, filePassBytes, 38, 16);

			{
				// Encrypts bytes 22 to 53, the verifier and its hash; the first 22 bytes stay
				// plain.
				encrypt(filePassBytes, 0x16, 0x36);
			}

			// The 32 bytes already consumed plus this cycle bring the stream to startOfRecord +
			// 0x36, the same alignment the reader reaches.
			cycle(startOfRecord + filePassBytes.length - 0x20);
			break;
		}                     	
		m_strPassword = password;
	}

	/**
	 * Copies into result at offset and returns the count written, 4, 6 or 0x36; result must have
	 * room for it.
	 */
	public int getFILEPASS(byte[] result, int offset)
	{
		System.arraycopy(filePassBytes, 0, result, offset, filePassBytes.length);
		return filePassBytes.length;
	}
	
	public void init(final byte[] key, int keyLength)
	{
	}

	/**
	 * Starts a new block: it always clears blockOffset and rekeys only for cipher 2.
	 */
	protected void resetKeyBlock()
	{
		blockOffset = 0;

		switch(m_eCipher)
		{
		case 2:
			// each block is keyed with the MD5 of the key prefix and the block number
			int keyLength = 5;
			
			// The block number goes into bytes 5-8, low byte first; block 1 gives 01 00 00 00
			// after the 5-byte prefix.
			keyBuffer[keyLength+0] = (byte)(blockCounter);
			keyBuffer[keyLength+1] = (byte)(blockCounter>>>8);
			keyBuffer[keyLength+2] = (byte)(blockCounter>>>16);
			keyBuffer[keyLength+3] = (byte)(blockCounter>>>24);
			md5Helper.getMD5(blockKey, keyBuffer, keyLength+4);
	
			streamCipher.init(blockKey, 16);
	
			++blockCounter;
			break;
		}
	}

	public void cycle(int cycles)
	{
		int blockChunk;
		// From offset 1000, a cycle of 50 runs 24 bytes, rekeys, then runs 26 more, leaving
		// blockOffset at 26; reaching exactly 1024 also rekeys.
		while ( blockOffset + cycles >= 1024 )
		{
			blockChunk = 1024 - blockOffset;
			streamCipher.cycle(blockChunk);
			resetKeyBlock();
			cycles -= blockChunk;
		}
		streamCipher.cycle(cycles);

		blockOffset += cycles;
	}
	
	/**
	 * XOR seeks to the absolute position past the record plus 4 bytes, while cipher 2 can only
	 * move forward, so it skips 4 key-stream bytes.
	 */
	public void nextRecord(int c_currentPosition, int c_recordLength)
	{
		switch(m_eCipher)
		{
		case 1:
			streamCipher.seek(c_currentPosition + c_recordLength + 4);
			break;
		case 2:
			cycle(0x4);
			break;
		}
	}

	/**
	 * end is an exclusive index, not a length; the range is split at each 1024-byte boundary, with
	 * a rekey between the parts.
	 */
	public void encrypt(byte[] buf, int off, int end)
	{
		int blockChunk;
		while ( blockOffset + (end-off) >= 1024 )
		{
			blockChunk = 1024 - blockOffset;
			streamCipher.encrypt(buf, off, off+blockChunk);
			resetKeyBlock();
			off += blockChunk;
		}
	
		streamCipher.encrypt(buf, off, end);

		// off has moved past any earlier parts, so only the last part counts toward the new block.
		blockOffset += end-off;
	}
	
	/**
	 * Mirrors encrypt exactly, so reader and writer stay in step only if they process the same
	 * byte counts in the same order.
	 */
	public void decrypt(byte[] buf, int off, int end)
	{
		int blockChunk;
		while ( blockOffset + (end-off) >= 1024 )
		{
			blockChunk = 1024 - blockOffset;
			streamCipher.decrypt(buf, off, off+blockChunk);
			resetKeyBlock();
			off += blockChunk;
		}
	
		streamCipher.decrypt(buf, off, end);

		blockOffset += end-off;
	}

	public void seek(int pos)
	{
	}
	
	/**
	 * Rewinds to block 0; for cipher 1, only blockOffset changes.
	 */
	public void reset()
	{
		blockCounter = 0;
		resetKeyBlock();
	}

	/** A copy with its own cipher state, as StreamCipher requires. */
	public Object clone()
	{
		try
		{
			// super.clone shares the arrays and the cipher; each is replaced so the copy and the
			// original advance independently.
			CryptoStream c = (CryptoStream)super.clone();
			c.salt = salt.clone();
			c.keyBuffer = keyBuffer.clone();
			c.blockKey = blockKey.clone();
			if ( streamCipher != null )
				c.streamCipher = (StreamCipher)streamCipher.clone();
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public CopyableNode newInstance(UndoContext undoContext)
	{
		return new CryptoStream();
	}
}
