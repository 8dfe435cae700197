package com.mirafen.util;

/**
 * An element of a list of named items, such as a pivot item.
 */
public interface ListElement
{
}
