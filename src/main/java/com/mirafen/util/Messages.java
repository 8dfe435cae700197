package com.mirafen.util;

/**
 * The util resources under the name that Book uses for its file messages.
 */
public class Messages extends Resources
{
    public static Messages getResources(CellGroup group)
    {
        return (Messages) getInstance(Messages.class, group != null ? group.getUILocale() : 0);
    }
}
