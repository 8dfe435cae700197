package com.mirafen.util;

/**
 * A kind that the pivot range declares itself to be; nothing is called through this name, so it
 * adds no members of its own.
 */
public interface XD
{
}
