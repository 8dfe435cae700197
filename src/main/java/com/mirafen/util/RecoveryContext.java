package com.mirafen.util;

/**
 * A reader that goes on past errors in a file it can recover from.
 */
public interface RecoveryContext
{
}
