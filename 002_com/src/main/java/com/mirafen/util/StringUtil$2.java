package com.mirafen.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Empty enumeration: nextElement always throws.
 */
class StringUtil$2 implements Enumeration
{
    public Object nextElement() {throw new NoSuchElementException();}

    public boolean hasMoreElements() {return false;}
}
