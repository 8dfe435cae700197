package com.mirafen.ss;

/**
 * The encryption of a password-protected binary workbook: the default one (length 0), or the
 * strong one with the key length given in bits.
 */
public final class DocumentEncryption
{
    public static final DocumentEncryption DEFAULT = new DocumentEncryption(0);

    private DocumentEncryption(final int keyLength)
    {
        this.keyLength = keyLength;
    }

    public static DocumentEncryption forLength(final int keyLength)
    {
        return keyLength <= 0 ? DEFAULT : new DocumentEncryption(keyLength);
    }

    public boolean isStrongEncryption()
    {
        return keyLength > 0;
    }

    public int getKeyLength()
    {
        return keyLength;
    }

    private final int keyLength;
}
