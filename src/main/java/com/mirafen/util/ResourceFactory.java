package com.mirafen.util;

/**
 * Holds ResourceSet, the util resources under the name that CellGroup uses.
 */
public class ResourceFactory
{
    public static class ResourceSet extends Resources
    {
        public static ResourceSet getResources(CellGroup group)
        {
            return (ResourceSet) getInstance(ResourceSet.class, group != null ? group.getUILocale() : 0);
        }
    }
}
