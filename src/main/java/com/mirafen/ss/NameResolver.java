package com.mirafen.ss;

import com.mirafen.util.NameRef;
import com.mirafen.util.NameString;

/**
 * A name resolver is able to resolve names in a grouping to their
 * corresponding names or tokens in another grouping.
 * @exclude
 */
public interface NameResolver
{
	/**
	 * Resolve the specified grouping.
	 */
	public NameResolver resolve(Region grouping);
	
	/**
	 * Get grouping name.
	 * @param virtualName a virtual name
	 */
	NameString getGroupName(NameRef virtualName);

	/**
	 * Get virtual name.
	 * @param groupName a grouping name
	 */
	NameString getVirtualName(NameRef groupName);
	
	/**
	 * @param groupName a name in the specified grouping
	 */
	FormulaToken getParsedGrouping(NameRef groupName);
	
	/**
	 * @param virtualName a virtual name
	 */
	FormulaToken getParsedVirtualName(NameRef virtualName);

	/**
	 * Callback whose onCreate receives a NameResolver. Implementations get only the resolver and
	 * no other context.
	 */
	interface BuilderListener
	{
		void onCreate(NameResolver resolver);
	}
}
