package com.mirafen.drawing;

/**
 * The picture of a texture fill: its name, image bytes, the key it is cached by, and its
 * usage tag.
 */
public class FillBlip
{
    private final String name;
    private final byte[] data;
    private final Object key;
    private final int tag;

    public FillBlip(String name, byte[] data, Object key, int tag)
    {
        this.name = name;
        this.data = data;
        this.key = key;
        this.tag = tag;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getData()
    {
        return data;
    }

    public Object getKey()
    {
        return key;
    }

    public int getTag()
    {
        return tag;
    }
}
