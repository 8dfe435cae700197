/*
 * Points at a string resource by owner class and numeric id, and resolves it on demand through
 * ResourceLookup against a CellGroup host, either plain or localized, with up to three format
 * arguments. When no class is set, or the lookup yields nothing or fails, the text falls back to
 * Object.toString.
 */
package com.mirafen.util;

public class ResourceStringRef
{
    /**
     * Leaves resourceClass null, so formatting falls back unless the fields are set later.
     */
    protected ResourceStringRef(){}

    public ResourceStringRef(Class resourceClass, int resourceId)
    {
        this.resourceClass = resourceClass;
        this.resourceId = resourceId;
    }

    /**
     * The host is whatever CellGroup.findAvailable(true) returns at call time.
     */
    public String toString()
        { return toString(CellGroup.findAvailable(true)); }

    /**
     * A null or empty array takes the plain getString path.
     */
    public String toString(String[] args)
        { return format(CellGroup.findAvailable(true), args, false); }

    public String toString(CellGroup host)
        { return format(host, null, false); }

    private String format(CellGroup host, String[] args, boolean localized)
    {
        assert args == null || args.length < 4 : "Formatting resource strings with more than three arguments isn't supported.";
        String msg = null;
        if (resourceClass != null) {
            try {
                if (args != null && args.length > 0) {
                    switch (args.length) {
                        case 1:
                            msg = ResourceLookup.getResources(resourceClass, host, localized).formatString(resourceId, args[0]);
                            break;
                        case 2:
                            msg = ResourceLookup.getResources(resourceClass, host, localized).formatString(resourceId, args[0], args[1]);
                            break;

                        // Covers three arguments; with assertions disabled, a longer array uses
                        // only its first three.
                        default:
                            msg = ResourceLookup.getResources(resourceClass, host, localized).formatString(resourceId, args[0], args[1], args[2]);
                    }
                }
                else
                    msg = ResourceLookup.getResources(resourceClass, host, localized).getString(resourceId);
            } catch (Throwable error) {
                // With assertions enabled this throws AssertionError; otherwise msg stays null and
                // the fallback is used.
                assert false: "Unexpected exception in error message handling";
            }
        }
        return msg != null ? msg
                            : super.toString();
    }

    public final String toLocalizedString()
        { return toLocalizedString(CellGroup.findAvailable(true)); }

    public String toLocalizedString(CellGroup host)
        { return format(host, null, true); }

    Class resourceClass;
    int resourceId;
}
