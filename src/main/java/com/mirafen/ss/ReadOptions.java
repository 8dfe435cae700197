package com.mirafen.ss;

/** The options a caller gives to read a workbook. */
public class ReadOptions
{
    public ReadOptions()
    {
    }

    /**
     * Options to read a file encrypted with the given open password.
     */
    public ReadOptions(String openPassword)
    {
        this.openPassword = openPassword;
        // the readers get the settings alone
        settings.setOpenPassword(openPassword);
    }

    /** The password that opens an encrypted file, or null. */
    public String getOpenPassword()
    {
        return openPassword;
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

    private String openPassword;

    private final ReadSettings settings = new ReadSettings();
}
