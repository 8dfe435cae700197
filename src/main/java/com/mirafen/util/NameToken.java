/*
 * Keys a name by its store's collation: the hash folds each character's masked compare weight, and
 * equals asks the store to compare the names.
 */
package com.mirafen.util;

/**
 * A name as a NameSpace matches it: by the compare weights of the store's locale, ignoring case.
 */
public class NameToken
{
    private final CollationBase store;
    private final String name;
    private final int hash;

    public NameToken(CollationBase store, String name)
    {
        this.store = store;
        this.name = name;
        int mask = CollationBase.getCompareMask(true, false);
        // Folds by 31 as String.hashCode does, but over masked compare weights instead of chars;
        // an empty name hashes to 0.
        int h = 0;
        for (int i = 0; i < name.length(); i++)
            h = 31 * h + (store.getCompareWeight(name.charAt(i)) & mask);
        hash = h;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof NameToken))
            return false;
        NameToken t = (NameToken) o;
        // The hash test is a cheap reject before the store compare.
        return hash == t.hash && store.compare(name, t.name, true) == 0;
    }

    public int hashCode()
    {
        return hash;
    }

    public String toString()
    {
        return name;
    }
}
