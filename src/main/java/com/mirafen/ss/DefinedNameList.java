package com.mirafen.ss;

import com.mirafen.util.BaseArray;

public class DefinedNameList extends com.mirafen.util.PooledArray {
	/**
	 * Unsorted strategy, so names keep insertion order.
	 */
	private static CustomArrayStrategy strategy = new CustomArrayStrategy();

	public DefinedNameList(int size) {
		super(DefinedName.class, size, strategy);
	}

	public DefinedNameList() {
		super(DefinedName.class, strategy);
	}

	DefinedName getDefinedName(int index) {
		return (DefinedName) getObject(index);
	}

	/**
	 * Puts the names in alphabetical order, ignoring case, by the group's string comparator;
	 * names that compare equal keep their order.
	 */
	void sort(com.mirafen.util.CompareContext context) {
		final com.mirafen.util.StringComparator comparator = context.getGroup().getStringComparator();
		int n = getSize();
		DefinedName[] names = new DefinedName[n];
		for (int i = 0; i < n; i++)
			names[i] = getDefinedName(i);
		java.util.Arrays.sort(names, new java.util.Comparator<DefinedName>() {
			@Override
			public int compare(DefinedName a, DefinedName b) {
				char[] s1 = a.getName().toCharArray();
				char[] s2 = b.getName().toCharArray();
				return comparator.compare(s1, s1.length, s2, s2.length, true);
			}
		});
		for (int i = 0; i < n; i++)
			setObject(i, names[i]);
	}

	@Override
	protected com.mirafen.util.Copyable createInstance(com.mirafen.util.ComputeContext ctxt) {
		return new DefinedNameList();
	}

	public static class CustomArrayStrategy extends com.mirafen.util.ArrayStrategies.ArrayStrategy
			implements com.mirafen.util.PooledArray.Strategy {
		@Override
		public BaseArray.Strategy getInstanceCopy() {
			return new CustomArrayStrategy();
		}

		@Override
		protected boolean isSorted() {
			return false;
		}
	}

	void rebindNames(Sheet dstSheet, Sheet srcSheet, CopyInfo copyInfo) {
		if (copyInfo == null)
			copyInfo = new CopyInfo(srcSheet, dstSheet);
		int i = getSize();
		// Iterating downward lets delete(i) remove entries without skipping any.
		while (i-- > 0) {
			DefinedName name = getDefinedName(i);
			// Every name is cleared first. Only names deleted below stay pending.
			name.flagged = false;
			if (name.m_sheet == srcSheet) {
				String nameStr = name.getName();
				// A name scoped to srcSheet takes a clone of the formula of the same-named name on
				// dstSheet. Without one, it is deleted and references to it are fixed up.
				DefinedName nameClone = dstSheet.m_book.findDefinedName(nameStr, dstSheet);
				if (nameClone == null) {
					// Set before fixupRefsTo so the lookup skips this name.
					name.flagged = true; // make sure it is not found again.
					delete(i, 1);
					srcSheet.m_book.getCalcEngine().fixupRefsTo(name);
				} else {
					Formula fmla = nameClone.getFormula();
					name.setFormula(fmla == null ? null : fmla.clone(copyInfo));
				}
			}
		}

		// Add all those definedNames with a sheet scope of the new dstSheet.
		i = dstSheet.m_book.definedNames.getSize();
		// Names scoped to dstSheet are then appended as clones.
		while (i-- > 0) {
			DefinedName name = dstSheet.m_book.definedNames.getDefinedName(i);
			if (name.m_sheet == dstSheet)
				add(name.clone(copyInfo));
		}
	}

	/**
	 * Copies the names scoped to srcSheet into this list as names scoped to dstSheet. A name of
	 * the same text already scoped to dstSheet is replaced. The source names are collected first,
	 * so this also works when both sheets are in the book that holds this list.
	 */
	public void copySheetNames(Sheet srcSheet, Sheet dstSheet, CopyInfo copyInfo) {
		if (copyInfo == null)
			copyInfo = new CopyInfo(dstSheet, srcSheet);
		DefinedNameList source = srcSheet.m_book.definedNames;
		java.util.ArrayList<DefinedName> names = new java.util.ArrayList<DefinedName>();
		for (int i = 0; i < source.getSize(); i++) {
			DefinedName name = source.getDefinedName(i);
			if (name.m_sheet == srcSheet)
				names.add(name);
		}
		for (DefinedName name : names) {
			DefinedName existing = dstSheet.m_book.findDefinedName(name.getName(), dstSheet);
			if (existing != null && existing.m_sheet == dstSheet) {
				int k = find(existing);
				if (k >= 0)
					delete(k, 1);
			}
			add(name.clone(copyInfo));
		}
	}
}
