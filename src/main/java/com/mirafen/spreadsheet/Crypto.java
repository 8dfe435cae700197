package com.mirafen.spreadsheet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The ciphers and hashes of a password-protected binary workbook. */
public class Crypto
{
    private Crypto()
    {
    }

    /** A cipher whose key stream runs along the bytes of the workbook stream. */
    public interface StreamCipher
    {
        void init(byte[] key, int keyLength);

        /** Moves the key stream on by the count of bytes, without data. */
        void cycle(int cycles);

        /** Encrypts buf from off up to end (exclusive) in place. */
        void encrypt(byte[] buf, int off, int end);

        void decrypt(byte[] buf, int off, int end);

        void seek(int pos);

        Object clone();
    }

    /** MD5 hashes of byte arrays. */
    public static class Md5Helper
    {
        public Md5Helper()
        {
        }

        /** The size of a buffer that holds len bytes to hash. */
        public static int getArrayLen(final int len)
        {
            return len;
        }

        /** The MD5 of the first len bytes of data, put into out when it is given. */
        public byte[] getMD5(final byte[] out, final byte[] data, final int len)
        {
            try {
                final MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(data, 0, len);
                final byte[] digest = md5.digest();
                if (out == null) {
                    return digest;
                }
                System.arraycopy(digest, 0, out, 0, Math.min(out.length, digest.length));
                return out;
            }
            catch (final NoSuchAlgorithmException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** The RC4 stream cipher. */
    public static class Rc4Cipher implements StreamCipher, Cloneable
    {
        public Rc4Cipher()
        {
        }

        public void init(final byte[] key, final int keyLength)
        {
            for (int k = 0; k < 256; k++) {
                state[k] = k;
            }
            int j = 0;
            for (int k = 0; k < 256; k++) {
                j = (j + state[k] + (key[k % keyLength] & 0xff)) & 0xff;
                final int t = state[k];
                state[k] = state[j];
                state[j] = t;
            }
            x = 0;
            y = 0;
        }

        private int next()
        {
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            final int t = state[x];
            state[x] = state[y];
            state[y] = t;
            return state[(state[x] + state[y]) & 0xff];
        }

        public void cycle(final int cycles)
        {
            for (int k = 0; k < cycles; k++) {
                next();
            }
        }

        public void encrypt(final byte[] buf, final int off, final int end)
        {
            for (int k = off; k < end; k++) {
                buf[k] ^= (byte)next();
            }
        }

        public void decrypt(final byte[] buf, final int off, final int end)
        {
            encrypt(buf, off, end);
        }

        /** RC4 runs forward only; the caller cycles it to a position. */
        public void seek(final int pos)
        {
        }

        public Object clone()
        {
            try {
                final Rc4Cipher c = (Rc4Cipher)super.clone();
                c.state = state.clone();
                return c;
            }
            catch (final CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }

        private int[] state = new int[256];
        private int x;
        private int y;
    }

    /**
     * The XOR obfuscation: each byte is XORed with the key byte of its stream position (modulo
     * 16) and rotated by 5 bits.
     */
    public static class XorStream implements StreamCipher, Cloneable
    {
        public XorStream(final byte[] key, final int keyLength)
        {
            init(key, keyLength);
        }

        public void init(final byte[] key, final int keyLength)
        {
            this.key = java.util.Arrays.copyOf(key, keyLength);
        }

        public void cycle(final int cycles)
        {
            position += cycles;
        }

        public void encrypt(final byte[] buf, final int off, final int end)
        {
            for (int k = off; k < end; k++, position++) {
                final int v = (buf[k] ^ key[position % key.length]) & 0xff;
                buf[k] = (byte)((v << 5) | (v >>> 3));
            }
        }

        public void decrypt(final byte[] buf, final int off, final int end)
        {
            for (int k = off; k < end; k++, position++) {
                final int v = buf[k] & 0xff;
                buf[k] = (byte)(((v << 3) | (v >>> 5)) ^ key[position % key.length]);
            }
        }

        public void seek(final int pos)
        {
            position = pos;
        }

        public Object clone()
        {
            try {
                return super.clone();
            }
            catch (final CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }

        private byte[] key;
        private int position;
    }
}
