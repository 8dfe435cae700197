package com.mirafen.drawing;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The picture table of a drawing group. Shapes refer to a picture by its index plus one; a
 * picture that is already in the table, by its ID, is not added twice.
 */
public class BlipStore
{
    private final ArrayList<ImageData> images = new ArrayList<ImageData>();

    public int getSize()
    {
        return images.size();
    }

    public boolean hasImages()
    {
        return !images.isEmpty();
    }

    public ImageData getImage(int index)
    {
        return images.get(index);
    }

    public void add(ImageData image)
    {
        images.add(image);
    }

    /** Makes room for the pictures a table record announces. */
    public void preAllocate(int count)
    {
        images.ensureCapacity(images.size() + count);
    }

    /** The index of the picture, added when no picture with its ID is there; counts a use. */
    public int makeNewIndex(ImageData image)
    {
        for (int i = 0; i < images.size(); i++) {
            ImageData held = images.get(i);
            if (Arrays.equals(held.getPrimaryGUID().m_bytes, image.getPrimaryGUID().m_bytes)) {
                held.size++;
                return i;
            }
        }
        image.size = Math.max(image.size, 1);
        images.add(image);
        return images.size() - 1;
    }
}
