package com.mirafen.util;

/**
 * An object shared by several owners whose parts are mapped onto those of its copy, under the name
 * that the pivot fields and the pivot cache manager use: a Shareable.
 */
public interface PF extends Shareable
{
}
