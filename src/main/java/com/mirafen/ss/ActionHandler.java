package com.mirafen.ss;

/**
 * What carries out the edits of a view's controller on its selected sheets (Action); no member
 * is asked of it through this type.
 */
public interface ActionHandler
{
}
