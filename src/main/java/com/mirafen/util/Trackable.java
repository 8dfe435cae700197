package com.mirafen.util;

/**
 * An object that is marked when something still uses it, so unused ones can be dropped.
 */
public interface Trackable
{
    void setUsed();
}
