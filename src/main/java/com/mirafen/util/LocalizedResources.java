package com.mirafen.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * A table of strings for one UI locale, addressed by resource id: a base id (1 << 30) plus the
 * index of the string in the subclass's table. getResourceData gives the stored string; strings
 * set with setError take its place.
 */
public abstract class LocalizedResources extends LocaleObject
{
    /**
     * Marks resource classes whose strings are UI texts.
     */
    public interface UIClassGroup
    {
    }

    private static final Map keyCounts = new HashMap();
    /** One cache of instances for each resource class. */
    private static final Map instanceCaches = new HashMap();
    private final Map replaced = new HashMap();

    protected LocalizedResources(int classGroupId)
    {
        super(classGroupId);
    }

    /**
     * The resource class of that name, looked up when first needed so that error types can name
     * the resources of other packages; while that class is not in the build, the util Resources
     * stand in for it.
     */
    static Class resourceClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return Resources.class;
        }
    }

    public static int allocateClassId()
    {
        return nextClassGroupId();
    }

    public static int allocateClassIndex()
    {
        return nextClassGroupId();
    }

    /**
     * The instance of resource class cls for UI locale lcidUI (0: the default locale), made once
     * and then kept: the locale's variant of the class when there is one.
     */
    public static LocalizedResources getInstance(Class cls, int lcidUI)
    {
        if (lcidUI == 0)
            lcidUI = LocaleUtils.getDefault();
        LocaleObjectCache cache;
        synchronized (instanceCaches) {
            cache = (LocaleObjectCache) instanceCaches.get(cls);
            if (cache == null) {
                cache = new LocaleObjectCache(4);
                instanceCaches.put(cls, cache);
            }
        }
        synchronized (cache) {
            LocalizedResources res = (LocalizedResources) cache.get(0, lcidUI);
            if (res == null) {
                try {
                    res = (LocalizedResources) LocaleFactory.createLocalizedInstance(cls, lcidUI);
                } catch (ReflectiveOperationException e) {
                    throw new WrappedRuntimeException(e);
                }
                res.m_lcidUI = lcidUI;
                cache.add(res);
            }
            return res;
        }
    }

    /**
     * The stored string of resource id, or null when this table has none.
     */
    public abstract String getResourceData(int id);

    /**
     * The index of resource id in this table, counted from base, or -1 when the table has no
     * such entry.
     */
    protected int findIndex(int id, int base)
    {
        int index = id - base;
        return index >= 0 && index < getKeyCount() ? index : -1;
    }

    protected int findResourceIndex(int id, int base)
    {
        return findIndex(id, base);
    }

    protected int localIndex(int id, int base)
    {
        return findIndex(id, base);
    }

    /**
     * The length of the class's static resourceKeys table; without one, any index counts.
     */
    private int getKeyCount()
    {
        Class cls = getClass();
        synchronized (keyCounts) {
            Integer count = (Integer) keyCounts.get(cls);
            if (count == null) {
                count = Integer.valueOf(Integer.MAX_VALUE);
                for (Class c = cls; c != null && count.intValue() == Integer.MAX_VALUE; c = c.getSuperclass()) {
                    try {
                        Field f = c.getDeclaredField("resourceKeys");
                        if (Modifier.isStatic(f.getModifiers()) && f.getType() == String[].class) {
                            f.setAccessible(true);
                            count = Integer.valueOf(((String[]) f.get(null)).length);
                        }
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // no table in this class; look in the superclass
                    }
                }
                keyCounts.put(cls, count);
            }
            return count.intValue();
        }
    }

    /**
     * The string of resource id; an empty string when there is none.
     */
    public String getString(int id)
    {
        synchronized (replaced) {
            String s = (String) replaced.get(Integer.valueOf(id));
            if (s != null)
                return s;
        }
        String s = getResourceData(id);
        return s != null ? s : "";
    }

    /**
     * Puts message in place of the string of resource id.
     */
    public void setError(int id, String message)
    {
        synchronized (replaced) {
            replaced.put(Integer.valueOf(id), message);
        }
    }

    public String formatString(int id, String arg1)
    {
        return formatString(getString(id), new String[] { arg1 });
    }

    public String formatString(int id, String arg1, String arg2)
    {
        return formatString(getString(id), new String[] { arg1, arg2 });
    }

    public String formatString(int id, String arg1, String arg2, String arg3)
    {
        return formatString(getString(id), new String[] { arg1, arg2, arg3 });
    }

    /**
     * Replaces %1, %2, ... in pattern by the arguments; a % followed by anything else stays.
     */
    public static String formatString(String pattern, String[] args)
    {
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                int n = pattern.charAt(i + 1) - '1';
                if (n >= 0 && n < args.length && n < 9) {
                    sb.append(args[n]);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
