package com.mirafen.ss;

import com.mirafen.util.RangeHolder;

/**
 *	Interface that is implemented by objects which contain a SSRange member variable.
 *     */
public interface SSRangeHolder extends RangeHolder
{
	/**
	Get the XE that corresponds with this object.
	**/
	public SelectionRange getSSRangeAPI();
	
	/**
	This is called to keep the range's element, if any, from becoming obsolete
	*/
	public void updateSSRange();
	
	/**
	This is called to remove the range's element from the Cache
	*/
	public void clear();
	
	/**
	Invalidate the element of the range holder when it is no longer needed
	*/
	public void invalidate();
	
	/**
	Unhook the XE
	*/
	public void unhook();
	
	/**
	Checks the legality of the range by viewing the status variable associated with it
	@return short value indicating legality status
	*/
	public abstract short checkSSRange();
	
	/**
	Checks the status of this SSRange. If the status is illegal, an 
	exception is thrown.
	*/
	public abstract void checkLegal();
}
