package com.mirafen.util;

/**
 * Class lookup by name for the classes that the code names by string.
 */
public class ClassUtil {

    /**
     * The class of that name; a missing class is an error, as a missing class that the code
     * names is.
     */
    public static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError(name).initCause(e);
        }
    }
}
