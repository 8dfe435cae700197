package com.mirafen.ss;

/** How a workbook or text file is read: the code page of text (0 for the default). */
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

    private int codePage;
}
