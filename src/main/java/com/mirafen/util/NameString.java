package com.mirafen.util;

/**
 * A name as a NameResolver gives it back.
 */
public interface NameString
{
}
