package com.mirafen.util;

/**
 * The localized resource tables under the name that the UI resources of this part use, with its
 * names: newClassId() allocates the class id of a resource class, findEntry(index, base) finds the entry of a
 * resource index.
 */
public abstract class LocalizedResourceTable extends LocalizedResources
{
    protected LocalizedResourceTable(int classId)
    {
        super(classId);
    }

    protected static int newClassId()
    {
        return allocateClassId();
    }

    protected int findEntry(int resourceIndex, int base)
    {
        return findIndex(resourceIndex, base);
    }
}
