package com.mirafen.util;

/**
 * A listener to changes, under the name that the pivot control API of this part takes.
 */
public interface O_2 extends ChangeListener
{
}
