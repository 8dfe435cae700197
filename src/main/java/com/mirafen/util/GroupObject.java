package com.mirafen.util;

/**
 * An object that a book makes once for all its sheets on first use, such as its drawing group or
 * its pivot caches.
 */
public interface GroupObject
{
}
