/*
 * Adds no members to CopyUtil; FontRun calls inherited getDstCopy through it.
 */
package com.mirafen.paint;

import com.mirafen.util.CopyUtil;

public class CopyHelper  extends CopyUtil
{
}
