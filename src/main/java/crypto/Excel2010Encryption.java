/*
 * Decrypts a package protected by agile encryption. readInfo, which the inherited Initialize
 * calls, parses the XML after the first 8 bytes of EncryptionInfo into salts, hash names, sizes
 * and encrypted values held in fields. CheckPassword spins the password hash and uses it to
 * decrypt the verifier pair. When the pair matches, it also decrypts the package key and stores it
 * in the inherited key field. Decrypt needs that key and walks the package in 4096-byte segments,
 * each with its own IV built from the data salt and the segment number.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens a password-protected xlsx file of the agile encryption (EncryptionInfo version 4.4, an
 * XML description): the password key comes from the spin count of the named hash, it opens the
 * verifier and the package key, and the package is decrypted in 4096-byte segments with AES-CBC.
 */
public class Excel2010Encryption extends Excel2007Encryption
{
    public enum ExcelVersion
    {
        Excel2007,
        Excel2010
    }

    private static final byte[] VERIFIER_INPUT_BLOCK = {(byte)0xfe, (byte)0xa7, (byte)0xd2, 0x76, 0x3b, 0x4b, (byte)0x9e, 0x79};
    private static final byte[] VERIFIER_VALUE_BLOCK = {(byte)0xd7, (byte)0xaa, 0x0f, 0x6d, 0x30, 0x61, 0x34, 0x4e};
    private static final byte[] KEY_VALUE_BLOCK = {0x14, 0x6e, 0x0b, (byte)0xe7, (byte)0xab, (byte)0xac, (byte)0xd0, (byte)0xd6};

    public Excel2010Encryption()
    {
    }

    /**
     * Replaces the parent's binary header reader. The XML starts after 8 header bytes, and the
     * parser is set to reject any DOCTYPE declaration.
     */
    protected void readInfo(final byte[] data) throws IOException
    {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data, 8, data.length - 8));
            // Only the first keyData element is used. Of the encryptedKey elements, the loop keeps
            // the last one that has a spinCount attribute.
            final Element keyData = (Element)doc.getElementsByTagNameNS("*", "keyData").item(0);
            final NodeList keys = doc.getElementsByTagNameNS("*", "encryptedKey");
            Element encryptedKey = null;
            for (int i = 0; i < keys.getLength(); i++) {
                if (((Element)keys.item(i)).hasAttribute("spinCount")) {
                    encryptedKey = (Element)keys.item(i);
                }
            }
            if (keyData == null || encryptedKey == null) {
                throw new IOException("No password key in the encryption info");
            }
            // A missing attribute reads as an empty string, so parseInt then throws
            // NumberFormatException, which the second catch wraps in an IOException.
            dataSalt = decode(keyData.getAttribute("saltValue"));
            dataHash = javaHash(keyData.getAttribute("hashAlgorithm"));
            dataBlockSize = Integer.parseInt(keyData.getAttribute("blockSize"));
            spinCount = Integer.parseInt(encryptedKey.getAttribute("spinCount"));
            keySalt = decode(encryptedKey.getAttribute("saltValue"));
            keyHash = javaHash(encryptedKey.getAttribute("hashAlgorithm"));
            keyBits = Integer.parseInt(encryptedKey.getAttribute("keyBits"));
            keyBlockSize = Integer.parseInt(encryptedKey.getAttribute("blockSize"));
            verifierInput = decode(encryptedKey.getAttribute("encryptedVerifierHashInput"));
            verifierValue = decode(encryptedKey.getAttribute("encryptedVerifierHashValue"));
            keyValue = decode(encryptedKey.getAttribute("encryptedKeyValue"));
        }
        catch (final IOException ex) {
            // IOExceptions pass through unwrapped, so the message thrown above reaches the caller
            // as it is.
            throw ex;
        }
        catch (final Exception ex) {
            throw new IOException(ex);
        }
    }

    private static byte[] decode(final String base64)
    {
        // Surrounding whitespace is trimmed first; malformed Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(base64.trim());
    }

    private static String javaHash(final String name)
    {
        final String n = name.toUpperCase();
        // Turns the attribute into a MessageDigest name by adding a hyphen after SHA when there is
        // none: SHA512 becomes SHA-512, while SHA-1 and MD5 pass unchanged.
        return n.startsWith("SHA") && n.indexOf('-') < 0 ? "SHA-" + n.substring(3) : n;
    }

    public boolean CheckPassword(final String password) throws IOException
    {
        try {
            final MessageDigest md = MessageDigest.getInstance(keyHash);
            md.update(keySalt);
            // Same spin as the parent's key derivation, but with the entry's hash and spin count:
            // H0 = hash(salt + UTF-16LE password), then Hn = hash(n as 4 little-endian bytes +
            // Hn-1).
            byte[] h = md.digest(password.getBytes(StandardCharsets.UTF_16LE));
            final byte[] round = new byte[4];
            for (int i = 0; i < spinCount; i++) {
                littleEndian(i, round);
                md.update(round);
                h = md.digest(h);
            }
            // The decrypted verifier input is cut to the salt's length, which drops its block
            // padding. Its hash is compared only with the start of the decrypted hash value,
            // because that value can be padded past the digest length, such as a 20-byte SHA-1
            // digest stored in 32 bytes.
            final byte[] input = Arrays.copyOf(cbc(md, h, VERIFIER_INPUT_BLOCK, verifierInput), keySalt.length);
            final byte[] value = cbc(md, h, VERIFIER_VALUE_BLOCK, verifierValue);
            final byte[] expected = MessageDigest.getInstance(keyHash).digest(input);
            if (!Arrays.equals(expected, Arrays.copyOf(value, expected.length))) {
                return false;
            }
            // The package key is decrypted only after a match, then cut to keyBits/8 bytes; a
            // wrong password leaves key unchanged.
            key = Arrays.copyOf(cbc(md, h, KEY_VALUE_BLOCK, keyValue), keyBits / 8);
            return true;
        }
        catch (final GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /** Decrypts one value of the password key entry with the key of its block. */
    private byte[] cbc(final MessageDigest md, final byte[] h, final byte[] block, final byte[] data) throws GeneralSecurityException
    {
        // Each value gets its own key, hash(H + block), sized to keyBits/8. For 256 bits, a
        // 20-byte SHA-1 digest gets 12 bytes of 0x36 added; for 128 bits, a 64-byte SHA-512 digest
        // keeps its first 16 bytes. digest resets md, so each call starts fresh.
        md.update(h);
        final byte[] k = sized(md.digest(block), keyBits / 8, (byte)0x36);
        final Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        // The IV is the key salt, sized to the key block size in the same way.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(sized(keySalt, keyBlockSize, (byte)0x36)));
        return c.doFinal(data);
    }

    private static byte[] sized(final byte[] b, final int size, final byte fill)
    {
        // copyOf pads with zeros or cuts; the fill then overwrites only the padded tail.
        final byte[] r = Arrays.copyOf(b, size);
        if (b.length < size) {
            Arrays.fill(r, b.length, size, fill);
        }
        return r;
    }

    public ByteArrayOutputStream Decrypt() throws IOException
    {
        if (key == null) {
            throw new IOException("No password was checked");
        }
        try {
            // The first 8 bytes hold the plain package size as a little-endian long; the segments
            // start after them.
            final long size = ByteBuffer.wrap(encryptedPackage, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            final MessageDigest md = MessageDigest.getInstance(dataHash);
            final byte[] index = new byte[4];
            // The loop stops at the end of the data or once size bytes are written. For example,
            // with size 5000, segment 0 gives 4096 bytes and segment 1 gives its first 904.
            for (int seg = 0, pos = 8; pos < encryptedPackage.length && out.size() < size; seg++, pos += 4096) {
                littleEndian(seg, index);
                md.update(dataSalt);
                // Each segment's IV is hash(data salt + segment number as 4 little-endian bytes),
                // sized to the data block size, so the cipher is re-initialised for every segment.
                final byte[] iv = sized(md.digest(index), dataBlockSize, (byte)0x36);
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                // A short last segment is cut to a multiple of 16, because NoPadding accepts only
                // whole AES blocks.
                final int len = Math.min(4096, encryptedPackage.length - pos) / 16 * 16;
                final byte[] plain = c.doFinal(encryptedPackage, pos, len);
                out.write(plain, 0, (int)Math.min(plain.length, size - out.size()));
            }
            return out;
        }
        catch (final GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * These three come from keyData and are used only for the package segments.
     */
    private byte[] dataSalt;
    private String dataHash;
    private int dataBlockSize;
    /**
     * These come from the password key entry and are used by CheckPassword and cbc.
     */
    private int spinCount;
    private byte[] keySalt;
    private String keyHash;
    private int keyBits;
    private int keyBlockSize;
    private byte[] verifierInput;
    private byte[] verifierValue;
    private byte[] keyValue;
}
