package com.mirafen.util;

/**
 * The localized resource tables under the name that the UI resources of this part use, with its
 * short names: I() allocates the class id of a resource class, I(index, base) finds the entry of a
 * resource index.
 */
public abstract class LocalizedResourceTable extends LocalizedResources
{
    protected LocalizedResourceTable(int classId)
    {
        super(classId);
    }

    protected static int I()
    {
        return allocateClassId();
    }

    protected int I(int resourceIndex, int base)
    {
        return findIndex(resourceIndex, base);
    }
}
