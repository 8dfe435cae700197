/*
 * Holds the settings for saving a document: file format, code page and optional protection.
 * getWriteContext copies them into the source's save options, and getFileFormat looks up the
 * format for providerType.
 */
package com.mirafen.ss;

import com.mirafen.CellException;

public class EncryptionSettings
    implements ChartAccess
{

    short providerType;
    int codePage;
    String openPassword, modifyPassword;
    short length;
    private boolean setDocumentEncryption = false;

    /**
     * Each shorter constructor passes defaults on to the next one, ending with no passwords and
     * length 0.
     */
    public EncryptionSettings()
    {
        this( (short) 18);
    }

    public EncryptionSettings(short providerType)
    {
        this( providerType, 0);
    }

    public EncryptionSettings(short providerType, int codePage)
    {
        this(providerType, codePage, null, null, (short) 0);
    }

    public EncryptionSettings(short providerType, int codePage, String openPassword, String modifyPassword, short length)
    {
        this.providerType = providerType;
        this.codePage = codePage;
        this.openPassword = openPassword;
        this.modifyPassword = modifyPassword;
        this.length = length;
    }

    public final EncryptionSettings setCodePage(int codePage)
    {
        this.codePage = codePage;
        return this;
    }

    /**
     * A password over 15 characters raises CellException code 64. Null and empty both become null,
     * so an empty password sets none.
     */
    private static String validatePassword(String password) throws CellException
    {
        if (password != null && password.length() > 15)
        {
            throw new CellException((short) 64);
        }
        return password == null || password.length() == 0 ? null : password;
    }

    WriteContext getWriteContext(CalculatedItem source) throws CellException
    {
        WriteContext tc = source.getDocumentSaveOptions();

        tc.setCodePage(codePage);

        DocumentEncryption encryption = DocumentEncryption.forLength(length);
            tc.getProtection().setDocumentEncryption(encryption);
            // The modify password is checked first. When both passwords are too long, the error
            // comes from it and the open password is never set.
            tc.getProtection().setModifyPassword(validatePassword(modifyPassword));
            tc.getProtection().setOpenPassword(validatePassword(openPassword));

        return tc;
    }

    FileFormat getFileFormat() throws CellException
    {
        FileFormat provider = FileFormat.findByCode(providerType);
        if (provider == null)
        {
            throw new CellException((short) 45);
        }
        return provider;
    }

}
