package com.mirafen.util;

/**
 * A reference to a name, as a NameResolver looks it up.
 */
public interface NameRef
{
}
