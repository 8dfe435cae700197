package com.mirafen.util;

/**
 * Base of the records that a reader keeps in the order it met them, such as external name tables.
 */
public abstract class LinkedItem
{
}
