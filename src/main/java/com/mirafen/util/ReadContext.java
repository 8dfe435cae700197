package com.mirafen.util;

/**
 * The state of a file being read that the objects read from it are made with.
 */
public interface ReadContext
{
}
