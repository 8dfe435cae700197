/*
 * Builds the two streams of the standard encryption from a plain package. It uses a random salt
 * and verifier, a 16-byte key from the parent's deriveKey, and one AES-ECB cipher for the
 * verifier, its hash and the package. EncryptionInfo is laid out so the parent's readInfo finds
 * each field at the offset it reads.
 */
package crypto;

import io.Storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stream.MemoryStream;

/**
 * Encrypts an xlsx package with a password, in the standard encryption that Excel2007Encryption
 * reads: AES-128, a key from the password by SHA-1, and the EncryptionInfo and EncryptedPackage
 * streams put into the compound file.
 */
public class XlsxEncryptor
{
    private static final int FLAGS = 0x24;          // CryptoAPI and AES
    private static final int AES_128 = 0x660E;
    private static final int SHA_1 = 0x8004;
    private static final int PROVIDER_AES = 0x18;
    private static final String CSP = "Microsoft Enhanced RSA and AES Cryptographic Provider";

    public XlsxEncryptor()
    {
    }

    public void Encrypt(final MemoryStream plain, final String password, final Storage storage) throws IOException
    {
        try {
            final byte[] data = plain.toByteArray();
            final SecureRandom random = new SecureRandom();
            final byte[] salt = new byte[16];
            random.nextBytes(salt);
            final byte[] verifier = new byte[16];
            random.nextBytes(verifier);
            final byte[] key = Excel2007Encryption.deriveKey(password, salt, 16);
            // The same cipher does all three encryptions; ECB has no IV, so each doFinal starts
            // fresh.
            final Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // The 20-byte SHA-1 digest is zero-padded to 32 bytes, two whole AES blocks, which is
            // the length the reader takes.
            final byte[] verifierHash = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(verifier), 32);

            final byte[] csp = (CSP + "\0").getBytes(StandardCharsets.UTF_16LE);
            // Eight 4-byte ints plus the provider name in UTF-16LE, including its terminating
            // null.
            final int headerSize = 32 + csp.length;
            final ByteBuffer info = ByteBuffer.allocate(12 + headerSize + 4 + 16 + 16 + 4 + 32).order(ByteOrder.LITTLE_ENDIAN);
            // The two shorts and the flags fill the 8 bytes the reader skips before it reads
            // headerSize.
            info.putShort((short)4).putShort((short)2).putInt(FLAGS).putInt(headerSize);
            // The key size is 128 bits, which the reader divides by 8 to get a 16-byte key.
            info.putInt(FLAGS).putInt(0).putInt(AES_128).putInt(SHA_1).putInt(128).putInt(PROVIDER_AES).putInt(0).putInt(0);
            info.put(csp);
            // After the header come the salt size, the salt, the encrypted verifier, the digest
            // length 20 and the encrypted 32-byte hash.
            info.putInt(16).put(salt).put(c.doFinal(verifier)).putInt(20).put(c.doFinal(verifierHash));

            // The data is zero-padded to whole blocks, for example 1000 bytes to 1008; the true
            // length written before it lets the reader drop the padding.
            final byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
            final ByteBuffer pkg = ByteBuffer.allocate(8 + padded.length).order(ByteOrder.LITTLE_ENDIAN);
            pkg.putLong(data.length).put(c.doFinal(padded));

            storage.putStream("EncryptionInfo", info.array());
            storage.putStream("EncryptedPackage", pkg.array());
        }
        catch (final GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }
}
