/*
 * setUsed delegates to the inherited setUsedIndexFlag; the copy constructor forwards its arguments
 * to the superclass.
 */
package com.mirafen.util;

public abstract class UsedTrackable extends ArrayUtil implements Trackable
{
public UsedTrackable()
{
}

protected UsedTrackable(UsedTrackable other, ComputeContext cc)
{
	super(other, cc);
}


public void setUsed()
{
    setUsedIndexFlag();
}
}
