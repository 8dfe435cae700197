package com.mirafen.util;

/**
 * An object made once per locale and kept in a LocaleObjectCache: resources, weight tables,
 * locale infos. Its class group id says what kind of object it is; m_lcidFormat and m_lcidUI say
 * for which locales it was made.
 */
public class LocaleObject implements PerLocaleObject
{
    private static int lastClassGroupId;

    private final int classGroupId;
    public int m_lcidFormat;
    public int m_lcidUI;

    protected LocaleObject(int classGroupId)
    {
        this.classGroupId = classGroupId;
    }

    /**
     * A new id for a kind of locale object; each class takes one in its static initializer.
     */
    public static synchronized int nextClassGroupId()
    {
        return ++lastClassGroupId;
    }

    public final int getClassGroupId()
    {
        return classGroupId;
    }

    /**
     * Whether this object is the one asked for: the same kind, made for the UI locale ui, and for
     * the format locale format unless format is 0.
     */
    public boolean matches(int classGroupId, int format, int ui)
    {
        return this.classGroupId == classGroupId && m_lcidUI == ui
                && (format == 0 || format == m_lcidFormat || format == m_lcidUI && m_lcidFormat == 0);
    }
}
