package com.mirafen.util;

/**
 * A shared constant of the WI copy strategies: copied once per context and borrowed after that,
 * so every member that holds it gets the copy recorded for it (hasDstCopy, setDstCopy and
 * getDstCopy of CopyTarget).
 */
public interface QF extends CopyTarget, W_2
{
}
