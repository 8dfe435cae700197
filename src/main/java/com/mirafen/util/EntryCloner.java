/*
 * Copies a chain of Entry nodes by cloning each one with the same ctx and linking the copies both
 * ways; a null list gives null.
 */
package com.mirafen.util;

public class EntryCloner {
	public interface Entry extends Copyable {
		Entry getNextEntry();

		Entry setNextEntry(Object next);

		void setPrevEntry(Entry prev);
	}

	public static Entry clone(Entry list, ComputeContext ctx) {
		if (list == null)
			return null;
		Entry newRoot, nextNew, next0, newNext;
		newRoot = (Entry) list.clone(ctx);
		nextNew = newRoot;
		for (Entry list0 = list; (next0 = list0.getNextEntry()) != null; list0 = next0) {
			// The new node is taken from setNextEntry's return value.
			newNext = nextNew.setNextEntry(next0.clone(ctx));
			newNext.setPrevEntry(nextNew);
			nextNew = newNext;
		}

		return newRoot;
	}
}
