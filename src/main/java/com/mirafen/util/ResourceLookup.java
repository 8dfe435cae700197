package com.mirafen.util;

/**
 * Finds the resources of a group, or of any resource class for a host group.
 */
public class ResourceLookup extends Resources
{
    public static ResourceLookup getResources(CellGroup group)
    {
        return (ResourceLookup) getInstance(ResourceLookup.class, group != null ? group.getUILocale() : 0);
    }

    /**
     * The instance of resourceClass for the host's UI locale when localized, else for the default
     * locale.
     */
    public static LocalizedResources getResources(Class resourceClass, CellGroup host, boolean localized)
    {
        return getInstance(resourceClass, localized && host != null ? host.getUILocale() : 0);
    }
}
