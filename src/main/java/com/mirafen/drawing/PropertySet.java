package com.mirafen.drawing;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.SharedObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The property table of a drawing record: values keyed by property ID, as the drawing
 * format stores them. A value is a plain int, a blip (picture table) ID, or complex data
 * (bytes or a string). Boolean properties are bits of the group property whose ID is the
 * boolean's ID with the low six bits set: bit (group - id) holds the value, and the same bit
 * plus sixteen tells that the value is set.
 */
public class PropertySet extends SharedObject
{
    private static final int BLIP_FLAG = 0x4000;
    private static final int COMPLEX_FLAG = 0x8000;
    private static final int ID_MASK = 0x3FFF;

    /** One property value. */
    private static final class Value
    {
        int value;
        boolean blip;
        byte[] complex;

        Value copy()
        {
            Value v = new Value();
            v.value = value;
            v.blip = blip;
            v.complex = complex == null ? null : complex.clone();
            return v;
        }
    }

    private final TreeMap<Short, Value> properties = new TreeMap<Short, Value>();
    private PropertySet original;

    public PropertySet()
    {
    }

    protected PropertySet(PropertySet that, ComputeContext context)
    {
        super(that, context);
        original = that;
    }

    /** The set this one was copied from, or null when it is no copy. */
    public PropertySet getOriginal()
    {
        return original;
    }

    /**
     * Hook for subclasses that show the properties somewhere, run when what is shown must be
     * drawn again; a bare set shows nothing, so it does nothing here.
     */
    public void invalidate()
    {
    }

    @Override
    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return new PropertySet(this, context);
    }

    /** Copies the property values of the source, which is a property set. */
    @Override
    protected void sharedCopy(CopySource src, ComputeContext context)
    {
        copy((PropertySet) src);
        super.sharedCopy(src, context);
    }

    /**
     * Sets the boolean property id to true in an accumulated group value: sets its bit and
     * its "set" bit. Used to build the defaults of group properties.
     */
    public static int propertyDefault(short id, int defaults)
    {
        int bit = groupOf(id) - id;
        return defaults | (1 << bit) | (1 << (bit + 16));
    }

    private static short groupOf(short id)
    {
        return (short) (id | 0x3F);
    }

    /**
     * The value of a property that is not set; subclasses give their own defaults. A shape may be
     * filled, lined, shadowed and 3-D, is filled and lined, and is printed; its fill is opaque and
     * its line 9525 EMUs (0.75 pt) wide.
     */
    public int getDefault(short id)
    {
        switch (id)
        {
        case 383:
            return propertyDefault((short) 383, propertyDefault((short) 382, propertyDefault((short) 381,
                    propertyDefault((short) 380, propertyDefault((short) 379, propertyDefault((short) 378, 0))))));
        case 447:
            return propertyDefault((short) 445, propertyDefault((short) 444, propertyDefault((short) 443, 0)));
        case 511:
            return propertyDefault((short) 509, propertyDefault((short) 508, 0));
        case 959:
            return propertyDefault((short) 959, 0);
        case 386:
            return 65536;
        case 459:
            return 9525;
        default:
            return 0;
        }
    }

    public boolean hasProperty(short id)
    {
        return properties.containsKey(id);
    }

    public int getNumProperties()
    {
        return properties.size();
    }

    public void clear()
    {
        properties.clear();
    }

    /** Replaces the properties of this set with copies of those of src. */
    public void copy(PropertySet src)
    {
        properties.clear();
        for (Map.Entry<Short, Value> e : src.properties.entrySet())
            properties.put(e.getKey(), e.getValue().copy());
    }

    /** Sets every property of src in this set as well, over the values this set has. */
    public void add(PropertySet src)
    {
        for (Map.Entry<Short, Value> e : src.properties.entrySet())
            properties.put(e.getKey(), e.getValue().copy());
    }

    public void removeProperty(short id)
    {
        properties.remove(id);
    }

    private Value value(short id)
    {
        Value v = properties.get(id);
        if (v == null) {
            v = new Value();
            properties.put(id, v);
        }
        return v;
    }

    public int getInt(short id)
    {
        Value v = properties.get(id);
        return v == null ? getDefault(id) : v.value;
    }

    public PropertySet putInt(short id, int value)
    {
        Value v = value(id);
        v.value = value;
        v.blip = false;
        v.complex = null;
        return this;
    }

    /** Fixed-point values: sixteen bits of integer and sixteen of fraction. */
    public double getDouble(short id)
    {
        return getInt(id) / 65536.0;
    }

    public PropertySet putDouble(short id, double value)
    {
        return putInt(id, (int) Math.round(value * 65536.0));
    }

    /** A flag whose "set" bit is clear in the stored group takes the group's default. */
    public boolean getBool(short id)
    {
        short group = groupOf(id);
        int bit = group - id;
        int flags = getInt(group);
        if ((flags & (1 << (bit + 16))) == 0)
            flags = getDefault(group);
        return (flags & (1 << bit)) != 0;
    }

    public PropertySet putBool(short id, boolean value)
    {
        short group = groupOf(id);
        int bit = group - id;
        int flags = getInt(group) | (1 << (bit + 16));
        flags = value ? flags | (1 << bit) : flags & ~(1 << bit);
        return putInt(group, flags);
    }

    /** Stores the ID of a picture in the drawing group's picture table. */
    public PropertySet putBlipID(short id, int blipId)
    {
        putInt(id, blipId);
        properties.get(id).blip = true;
        return this;
    }

    public boolean isBlipIDValue(short id)
    {
        Value v = properties.get(id);
        return v != null && v.blip;
    }

    public boolean isComplexValue(short id)
    {
        Value v = properties.get(id);
        return v != null && v.complex != null;
    }

    /** The complex data of a property, or null; the buffer's array is the data itself. */
    public ByteBuffer getByteBufferDirect(short id)
    {
        Value v = properties.get(id);
        if (v == null || v.complex == null)
            return null;
        return ByteBuffer.wrap(v.complex).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Stores the bytes written to data as the complex value of a property. */
    public PropertySet putByteBufferDirect(short id, ByteBuffers.Output data)
    {
        return putBytes(id, data.toByteArray());
    }

    /** A new little-endian buffer of the given size for the complex value of a property. */
    public ByteBuffer initByteBuffer(short id, int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Stores the bytes of the buffer up to its position as the complex value of a property. */
    public PropertySet putByteBufferDirect(short id, ByteBuffer data)
    {
        byte[] bytes = new byte[data.position()];
        System.arraycopy(data.array(), data.arrayOffset(), bytes, 0, bytes.length);
        return putBytes(id, bytes);
    }

    public PropertySet putBytes(short id, byte[] bytes)
    {
        Value v = value(id);
        v.complex = bytes;
        v.value = bytes.length;
        v.blip = false;
        return this;
    }

    /** Strings are complex values in UTF-16, ending with a zero character. */
    public String getString(short id)
    {
        Value v = properties.get(id);
        if (v == null || v.complex == null)
            return null;
        int length = v.complex.length & ~1;
        while (length >= 2 && v.complex[length - 2] == 0 && v.complex[length - 1] == 0)
            length -= 2;
        return new String(v.complex, 0, length, StandardCharsets.UTF_16LE);
    }

    /** Appends the string of a property to the buffer, which is returned. */
    /** Appends the text to buffer, or to a new buffer when buffer is null, and returns that one. */
    public CharBuffer getString(short id, CharBuffer buffer)
    {
        if (buffer == null)
            buffer = new CharBuffer();
        String value = getString(id);
        if (value != null)
            buffer.append(value);
        return buffer;
    }

    public PropertySet putString(short id, CharSequence value)
    {
        if (value == null) {
            properties.remove(id);
            return this;
        }
        byte[] chars = value.toString().getBytes(StandardCharsets.UTF_16LE);
        byte[] bytes = new byte[chars.length + 2];
        System.arraycopy(chars, 0, bytes, 0, chars.length);
        return putBytes(id, bytes);
    }

    /** The size of the record body that writeProperties writes. */
    public int getPropertyDataSize()
    {
        int size = 0;
        for (Value v : properties.values())
            size += 6 + (v.complex != null ? v.complex.length : 0);
        return size;
    }

    /**
     * Writes the table as a record body: first each property's ID word and value, then the
     * complex data in the same order.
     */
    public void writeProperties(ByteBuffers.Output out)
    {
        for (Map.Entry<Short, Value> e : properties.entrySet()) {
            Value v = e.getValue();
            int idWord = e.getKey() & ID_MASK;
            if (v.blip)
                idWord |= BLIP_FLAG;
            if (v.complex != null)
                idWord |= COMPLEX_FLAG;
            out.putShort((short) idWord);
            out.putInt(v.complex != null ? v.complex.length : v.value);
        }
        for (Value v : properties.values())
            if (v.complex != null)
                out.put(v.complex);
    }

    /** Reads count properties written as writeProperties writes them. */
    public void readProperties(ByteBuffer data, DrawingGroup drawingGroup, int count)
    {
        data.order(ByteOrder.LITTLE_ENDIAN);
        short[] ids = new short[count];
        int[] values = new int[count];
        int[] flags = new int[count];
        int read = 0;
        for (int i = 0; i < count && data.remaining() >= 6; i++, read++) {
            int idWord = data.getShort() & 0xFFFF;
            ids[i] = (short) (idWord & ID_MASK);
            flags[i] = idWord & (BLIP_FLAG | COMPLEX_FLAG);
            values[i] = data.getInt();
        }
        for (int i = 0; i < read; i++) {
            if ((flags[i] & COMPLEX_FLAG) != 0) {
                int length = Math.max(0, Math.min(values[i], data.remaining()));
                byte[] bytes = new byte[length];
                data.get(bytes);
                putBytes(ids[i], bytes);
            }
            else if ((flags[i] & BLIP_FLAG) != 0)
                putBlipID(ids[i], values[i]);
            else
                putInt(ids[i], values[i]);
        }
    }
}
