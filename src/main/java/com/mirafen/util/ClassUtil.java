package com.mirafen.util;

/**
 * Class lookup by name for the classes that the code names by string.
 */
public class ClassUtil {

    /**
     * The class of that name, or null when it cannot be loaded.
     */
    public static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
