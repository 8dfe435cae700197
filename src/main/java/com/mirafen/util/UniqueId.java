package com.mirafen.util;

import java.util.Arrays;

/**
 * A 16-byte id of an image, as the drawing records hold it; two ids are equal when their bytes
 * are.
 */
public class UniqueId
{
    public final byte[] m_bytes = new byte[16];

    public boolean equals(Object o)
    {
        return o instanceof UniqueId && Arrays.equals(m_bytes, ((UniqueId) o).m_bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(m_bytes);
    }
}
