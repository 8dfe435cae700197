package com.mirafen.util;

import java.util.Enumeration;

class StringUtil$1 implements Enumeration
{
    /**
     * Returns strings only up to count, which can be below the array length.
     */
    public Object nextElement() {return strings[position++];}

    public boolean hasMoreElements() {return position < count;}
	private int position;
	int count;
	String strings[];
}
