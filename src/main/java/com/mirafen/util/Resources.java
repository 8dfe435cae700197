package com.mirafen.util;

/**
 * The strings of the util package: error messages, the TRUE and FALSE tokens, the application
 * name. Ids start at 1 << 30. The texts are not part of this build, so each id in the range reads
 * as an empty string unless setError replaced it.
 */
public class Resources extends LocalizedResources
{
    private static final int classGroupId = nextClassGroupId();
    static final int BASE = 1 << 30;

    public Resources()
    {
        super(classGroupId);
    }

    public String getResourceData(int id)
    {
        return id >= BASE ? "" : null;
    }

    public static Resources getResources(LockableGroup group)
    {
        return (Resources) getInstance(Resources.class, group != null ? group.getUILocale() : 0);
    }

    public static Resources getResources(CellGroup group)
    {
        return (Resources) getInstance(Resources.class, group != null ? group.getUILocale() : 0);
    }

    /**
     * The token of resource id, with its weights from wt, as the parsers match it.
     */
    public StringToken getStringToken(WeightTableBase wt, int id)
    {
        return new StringToken(wt, getString(id));
    }
}
