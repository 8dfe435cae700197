package com.mirafen.util;

/**
 * Makes the locale-specific variant of a locale object class: the class named like cls with
 * _language_COUNTRY or _language appended when there is one, else cls itself.
 */
public class LocaleFactory
{
    public static Object createLocalizedInstance(Class cls, int lcid) throws ReflectiveOperationException
    {
        String language = LocaleUtils.getLanguage(lcid);
        String country = LocaleUtils.getCountry(lcid);
        String[] names = { cls.getName() + "_" + language + "_" + country, cls.getName() + "_" + language };
        Class found = cls;
        for (int i = 0; i < names.length && found == cls; i++) {
            try {
                Class c = Class.forName(names[i], true, cls.getClassLoader());
                if (cls.isAssignableFrom(c))
                    found = c;
            } catch (ClassNotFoundException e) {
                // no variant under this name
            }
        }
        return found.getDeclaredConstructor().newInstance();
    }
}
