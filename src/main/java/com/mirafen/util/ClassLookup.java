package com.mirafen.util;

/**
 * Class lookup by name for the static initialisers of the pivot code.
 */
public final class ClassLookup
{
    private ClassLookup()
    {
    }

    /**
     * The class of that name; a missing class is an error (NoClassDefFoundError, with the lookup
     * failure as its cause), so callers need no checked handling.
     */
    public static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError(name).initCause(e);
        }
    }
}
