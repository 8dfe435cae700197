/*
 * Declares a resolver that yields another resolver for a region and looks up group and virtual
 * names, raw or parsed; a listener receives created resolvers.
 */
package com.mirafen.ss;

import com.mirafen.util.WJ;

public interface NameResolver
{
	//---Embedded interfaces and classes---

	public interface BuilderListener
	{
		void onCreate(NameResolver resolver);
	}

	//---Instance methods---

	NameResolver resolve(Region region);
	WJ getGroupName(TZ name);
	WJ getVirtualName(TZ name);
	RZ getParsedGrouping(TZ name);
	RZ getParsedVirtualName(TZ name);
}
