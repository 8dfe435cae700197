package com.mirafen.drawing;

import com.mirafen.util.CellGroup;
import com.mirafen.util.LocalizedResources;

/**
 * Hands out the string resources of the drawing package (the default names of groups and
 * pictures) for the UI locale of a group. The texts are not part of this build, so each id in
 * the package's range reads as an empty string.
 */
public final class ResourceHolder
{
    static final ResourceHolder INSTANCE = new ResourceHolder();

    /** The same holder, under the name the picture shapes use. */
    static final ResourceHolder resources = INSTANCE;

    private ResourceHolder()
    {
    }

    DrawingResources getResources(CellGroup group)
    {
        return (DrawingResources) LocalizedResources.getInstance(DrawingResources.class,
                group != null ? group.getUILocale() : 0);
    }

    /** The string table of the drawing package; ids start at 1 << 30. */
    public static class DrawingResources extends LocalizedResources
    {
        private static final int classGroupId = nextClassGroupId();

        public DrawingResources()
        {
            super(classGroupId);
        }

        public String getResourceData(int id)
        {
            return id >= (1 << 30) ? "" : null;
        }
    }
}
