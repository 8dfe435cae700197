package com.mirafen.util;

/**
 * The PropertyHolder under the name that the palette providers and fill formats use.
 */
public interface PropertyOwner extends PropertyHolder
{
}
