package com.mirafen.ss;

/** The options a caller gives to read a workbook. */
public class ReadOptions
{
    public ReadOptions()
    {
    }

    public ReadOptions setCodePage(final int codePage)
    {
        settings.setCodePage(codePage);
        return this;
    }

    public ReadSettings getReadSettings()
    {
        return settings;
    }

    private final ReadSettings settings = new ReadSettings();
}
