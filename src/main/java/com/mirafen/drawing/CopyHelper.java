package com.mirafen.drawing;

import com.mirafen.util.CopyUtil;

/**
 * Adds nothing: the name under which the drawing classes call the CopyUtil helpers.
 */
public class CopyHelper extends CopyUtil
{
}
