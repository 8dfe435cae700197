package resources;

import com.mirafen.util.CellGroup;
import com.mirafen.util.LocalizedResources;

import pivot.PivotResources;

/**
 * Access to the pivot table strings for the pivot code of both parts.
 */
public final class ResourceUtil
{
    private ResourceUtil()
    {
    }

    /**
     * The pivot strings for the group's UI locale (the default locale without a group).
     */
    public static PivotResources getResources(CellGroup group)
    {
        return PivotResources.getResources(group);
    }

    /**
     * pattern with its first placeholder replaced by arg.
     */
    public static String formatString(String pattern, String arg)
    {
        return LocalizedResources.formatString(pattern, new String[] {arg});
    }
}
