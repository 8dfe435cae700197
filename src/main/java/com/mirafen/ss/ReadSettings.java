package com.mirafen.ss;

/**
 * How a workbook or text file is read: the code page of text (0 for the default) and the password
 * that opens an encrypted workbook (null for none).
 */
public class ReadSettings
{
    public ReadSettings()
    {
    }

    public ReadSettings setCodePage(final int codePage)
    {
        this.codePage = codePage;
        return this;
    }

    public int getCodePage()
    {
        return codePage;
    }

    public ReadSettings setOpenPassword(final String openPassword)
    {
        this.openPassword = openPassword;
        return this;
    }

    /** The password that opens an encrypted workbook, or null. */
    public String getOpenPassword()
    {
        return openPassword;
    }

    private int codePage;

    private String openPassword;
}
