package com.mirafen.util;

/**
 * The strings of the util package under the name that CellException and CellFileException look
 * their messages up by.
 */
public class YD extends Resources
{
    public YD()
    {
    }

    /**
     * The resources for locale lcidUI; for 0, those of the group's UI locale (or the default
     * locale when there is no group).
     */
    public static Resources getResources(CellGroup group, int lcidUI)
    {
        if (lcidUI == 0 && group != null)
            lcidUI = group.getUILocale();
        return (Resources) getInstance(YD.class, lcidUI);
    }
}
