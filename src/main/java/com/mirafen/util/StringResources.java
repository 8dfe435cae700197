package com.mirafen.util;

/**
 * Holds Bundle, the util resources under the name that LockableGroup uses.
 */
public class StringResources
{
    public static class Bundle extends Resources
    {
        public static Bundle getResources(LockableGroup group)
        {
            return (Bundle) getInstance(Bundle.class, group != null ? group.getUILocale() : 0);
        }
    }
}
