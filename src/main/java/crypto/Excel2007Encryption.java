package crypto;

import io.Storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens a password-protected xlsx file of the standard encryption: the EncryptionInfo stream
 * holds a salt and an encrypted verifier; the key comes from the password by 50000 rounds of
 * SHA-1, and the EncryptedPackage stream (its size, then the package) is AES-ECB encrypted.
 */
public class Excel2007Encryption
{
    static final int SPIN_COUNT = 50000;

    public Excel2007Encryption()
    {
    }

    /** Reads the encryption header and keeps the encrypted package. */
    public void Initialize(final Storage storage) throws IOException
    {
        info = storage.getStreamData("EncryptionInfo");
        encryptedPackage = storage.getStreamData("EncryptedPackage");
        readInfo(info);
    }

    protected void readInfo(final byte[] data) throws IOException
    {
        final ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        b.position(8);
        final int headerSize = b.getInt();
        final int headerStart = b.position();
        b.getInt();             // flags
        b.getInt();             // size extra
        b.getInt();             // cipher algorithm
        b.getInt();             // hash algorithm
        keySize = b.getInt() / 8;
        if (keySize == 0) {
            keySize = 16;
        }
        b.position(headerStart + headerSize);
        final int saltSize = b.getInt();
        salt = new byte[saltSize];
        b.get(salt);
        verifier = new byte[16];
        b.get(verifier);
        b.getInt();             // verifier hash size
        verifierHash = new byte[32];
        b.get(verifierHash);
    }

    /** Whether the password opens the file; when it does, its key is kept for Decrypt. */
    public boolean CheckPassword(final String password) throws IOException
    {
        try {
            final byte[] k = deriveKey(password, salt, keySize);
            final Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"));
            final byte[] v = c.doFinal(verifier);
            final byte[] h = c.doFinal(verifierHash);
            final byte[] expected = MessageDigest.getInstance("SHA-1").digest(v);
            if (Arrays.equals(expected, Arrays.copyOf(h, expected.length))) {
                key = k;
                return true;
            }
            return false;
        }
        catch (final GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /** The plain package; CheckPassword must have accepted the password first. */
    public ByteArrayOutputStream Decrypt() throws IOException
    {
        if (key == null) {
            throw new IOException("No password was checked");
        }
        try {
            final long size = ByteBuffer.wrap(encryptedPackage, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            final int length = (encryptedPackage.length - 8) / 16 * 16;
            final Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            final byte[] plain = c.doFinal(encryptedPackage, 8, length);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(plain, 0, (int)Math.min(size, plain.length));
            return out;
        }
        catch (final GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * The key of the standard encryption: SHA-1 of salt and password, hashed again 50000 times
     * with the round number, then with block 0, and stretched by the 0x36 and 0x5C pads.
     */
    static byte[] deriveKey(final String password, final byte[] salt, final int keySize) throws GeneralSecurityException
    {
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(salt);
        byte[] h = sha1.digest(password.getBytes(StandardCharsets.UTF_16LE));
        final byte[] round = new byte[4];
        for (int i = 0; i < SPIN_COUNT; i++) {
            littleEndian(i, round);
            sha1.update(round);
            h = sha1.digest(h);
        }
        littleEndian(0, round);
        sha1.update(h);
        final byte[] hfinal = sha1.digest(round);
        final byte[] buf1 = new byte[64];
        final byte[] buf2 = new byte[64];
        Arrays.fill(buf1, (byte)0x36);
        Arrays.fill(buf2, (byte)0x5C);
        for (int i = 0; i < hfinal.length; i++) {
            buf1[i] ^= hfinal[i];
            buf2[i] ^= hfinal[i];
        }
        final byte[] x1 = sha1.digest(buf1);
        final byte[] x2 = sha1.digest(buf2);
        final byte[] x3 = new byte[x1.length + x2.length];
        System.arraycopy(x1, 0, x3, 0, x1.length);
        System.arraycopy(x2, 0, x3, x1.length, x2.length);
        return Arrays.copyOf(x3, keySize);
    }

    static void littleEndian(final int value, final byte[] out)
    {
        out[0] = (byte)value;
        out[1] = (byte)(value >> 8);
        out[2] = (byte)(value >> 16);
        out[3] = (byte)(value >> 24);
    }

    protected byte[] info;
    protected byte[] encryptedPackage;
    protected byte[] key;
    private byte[] salt;
    private byte[] verifier;
    private byte[] verifierHash;
    private int keySize = 16;
}
