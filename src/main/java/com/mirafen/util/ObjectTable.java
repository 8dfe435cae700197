package com.mirafen.util;

/**
 * A table of objects that a sheet keeps as a cache, such as positions or code names.
 */
public class ObjectTable extends ObjectArray
{
    public ObjectTable()
    {
        super(Object.class);
    }
}
