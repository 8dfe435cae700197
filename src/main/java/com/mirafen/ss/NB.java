/*
 * Holds an ordered list of conditional formats together with the sheet areas they cover, where
 * each area is an Anchor registered in the sheet's anchor list. Adding a range merges it with any
 * of this object's anchors that overlap or touch it. Removing a range subtracts it from those
 * anchors and re-adds what is left. Anchors react to sheet edits by cloning, fragmenting or
 * deleting themselves, and the object drops itself from the sheet once its last area is gone.
 * Equality compares the formats only, which `Array.removeDuplicates` relies on to fold the areas
 * of equal-format objects together.
 */
package com.mirafen.ss;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

public class NB extends ObjectBase {

	protected final boolean hasTypeTwoFormat() {
		return typeTwoFormat;
	}

	protected final void setTypeTwoFormat(boolean b) {
		typeTwoFormat = b;
	}

	private Sheet getSheet() {
		return sheet;
	}

	public final int getAreaCount() {

		return anchorRegion.getAreaCount();

	}

	public final TAreaConst getAreaConst(int i) {

		return anchorRegion.getAreaConst(i);

	}

	public final TArea getArea(int i) {

		return anchorRegion.getArea(i);

	}

	/**
	 * The copy goes into a new array, so callers can reorder or overwrite the result without
	 * touching the region's backing storage.
	 */
	public final TAreaConst[] getAreaConsts() {

		int n = anchorRegion.getAreaCount();
		TAreaConst[] newTArea = new TAreaConst[n];

		System.arraycopy(anchorRegion.getAreas().getObjects(), 0, newTArea, 0,
				n);

		return newTArea;

	}

	protected final TAreaConst getBounds() {

		return anchorRegion.getBounds();

	}

	public final boolean intersects(int r1, int c1, int r2, int c2) {

		return anchorRegion.intersects(r1, c1, r2, c2);

	}

	public final boolean contains2(TAreaConst parea) {

		return anchorRegion.contains(parea);

	}

	public final boolean containsCell(int r, int c) {

		return anchorRegion.contains(r, c);

	}

	public static NB create(Sheet sheet) {

		return new NB(sheet);

	}

	public String toString() {

		return super.toString();

	}

	public void setAllFormulasAsUsed() {

		int n = formats.getSize();

		while (n-- > 0) {

			ConditionalFormat f = formats.get(n);
			f.setFormulasAsUsed();

		}

	}

	public int getConditionalFormatCount() {

		return formats.getSize();

	}

	public ConditionalFormat getConditionalFormat(int i) {

		return formats.get(i);

	}

	/**
	 * The stored format is a clone made with a CopyInfo from the format's own sheet to this sheet.
	 * The caller's object is never kept. The type-2 flag is only ever set here and in `copy`,
	 * never cleared.
	 */
	public void add(ConditionalFormat format) {

		CopyInfo c = new CopyInfo(sheet, format.getSheet());
		ConditionalFormat cloned = (ConditionalFormat) format.clone(c);
		formats.add(cloned);

		if (format.getType() == 2)
			typeTwoFormat = true;

	}

	protected TArea setArea(int r1, int c1, int r2, int c2) {

		return anchorRegion.set(r1, c1, r2, c2);

	}

	private TArea addArea(int r1, int c1, int r2, int c2) {

		return anchorRegion.add(r1, c1, r2, c2);

	}

	// collects this region's anchors on the sheet that intersect the given range
	private Region collectIntersectingAnchors(int r1, int c1, int r2, int c2) {

		// Iterates every conditional-format anchor on the sheet, but the iterator yields only
		// those owned by this object. The matching anchors themselves go into the result, and the
		// iterator is released before returning.
		AnchorRegion region2 = new AnchorRegion();

		AnchorIterator iter = new AnchorIterator();

		while (iter.hasNext()) {

			Anchor anchor = iter.next();

			if (anchor.intersects(r1, c1, r2, c2))
				region2.addDirect(anchor);

		}

		iter.release();

		return region2;

	}

	/**
	 * With useAnchors set and existing areas present, the search range is widened by one cell on
	 * each side, clamped at row 0/1073741823 and column 0/32767. For example, rows 5–9 and columns
	 * 2–3 are searched as rows 4–10 and columns 1–4, so an anchor starting at row 10 is merged
	 * too. Merged anchors are first removed from the sheet, then the coalesced union is re-added
	 * without a further neighbour search.
	 */
	private void mergeArea(int r1, int c1, int r2, int c2, boolean useAnchors) {

		Region union = null;

		if (useAnchors) {

			if (anchorRegion.getAreaCount() > 0) {

				// look one cell beyond the range so adjacent anchors are merged too
				union = collectIntersectingAnchors((r1 != 0) ? r1 - 1 : r1,
						(c1 != 0) ? c1 - 1 : c1,
						(r2 != 1073741823) ? r2 + 1 : r2,
						(c2 != 32767) ? c2 + 1 : c2);

			}

		}

		if (union != null && union.getAreaCount() != 0) {

			removeRegion(union);
			union.add(r1, c1, r2, c2,
					Region.Coalesce.YES);
			addRegion(union, false);

		} else {

			// `anchorRegion.add` creates the area through `createNewArea`, so the result is always
			// an Anchor, which must then be inserted into the sheet's anchor list.
			TArea parea = anchorRegion.add(r1, c1, r2, c2);

			((Anchor) parea).insertAnchor(sheet, true);

		}

	}

	protected void addRange(int r1, int c1, int r2, int c2) {

		mergeArea(r1, c1, r2, c2, true);

	}

	public void add(TAreaConst handle) {

		addRange(handle.getRow1(), handle.getCol1(), handle.getRow2(), handle
				.getCol2());

	}

	public void remove(TAreaConst parea) {

		removeArea2(parea, false);

	}

	/**
	 * Areas are merged one at a time, so later areas may merge with those added earlier in the
	 * same loop.
	 */
	private void addRegion(Region region, boolean useAnchors) {

		for (java.util.Iterator iter = region.getAreas().iterator(); iter
				.hasNext();) {

			TArea pa = (TArea) iter.next();

			mergeArea(pa.getRow1(), pa.getCol1(), pa.getRow2(), pa.getCol2(),
					useAnchors);

		}

	}

	/**
	 * Replaces the areas of this info with those of the region.
	 */
	public void setRegion(Region region) {

		anchorRegion.clear();
		// After the clear the area count is zero, so the first area skips the neighbour search and
		// is added as a fresh anchor.
		addRegion(region, true);

	}

	protected void addRegion(Region region) {

		addRegion(region, true);

	}

	/**
	 * An exact match is removed directly; the sheet delete with callback happens only when
	 * requested, and `removeArea` then deletes without callback if the anchor is still on the
	 * sheet. Otherwise every intersecting anchor is removed and the pieces left by subtracting
	 * parea are re-added without merging.
	 */
	protected void removeArea2(TAreaConst parea, boolean deleteCallback) {

		Anchor anchor = findAnchor(parea);

		if (anchor != null) {

			if (anchor.isOnSheet() && deleteCallback) {
				anchor.deleteAnchor(getSheet(), deleteCallback);
			}
			anchorRegion.removeArea(anchor);

		} else {

			Region region = collectIntersectingAnchors(parea.getRow1(), parea.getCol1(),
					parea.getRow2(), parea.getCol2());
			removeRegion(region);
			region.subtract(parea);
			addRegion(region, false);

		}

	}

	public void remove(int r1, int c1, int r2, int c2) {

		// The scratch area is also overwritten by `cloneAtOffset` and `getParentAnchor`, so its
		// value lasts only until the next such call.
		scratchArea.set(r1, c1, r2, c2);
		remove(scratchArea);

	}

	private void removeRegion(Region region) {

		for (java.util.Iterator iter = region.getAreas().iterator(); iter
				.hasNext();) {

			TAreaConst parea2 = (TAreaConst) iter.next();
			removeArea2(parea2, true);

		}

	}

	public boolean isEmpty() {

		return getAreaCount() == 0;

	}

	/**
	 * Matches on exact range equality and returns the first hit, or null.
	 */
	private Anchor findAnchor(TAreaConst handle) {

		int n = getAreaCount();

		for (int i = 0; i < n; i++) {

			Anchor anchor = (Anchor) getArea(i);

			TArea rect = anchor.getRangeDirect();

			if (rect.equals(handle))
				return anchor;

		}

		return null;

	}

	/**
	 * Returns the first anchor whose range fully contains the handle, or null.
	 */
	private Anchor findContainingAnchor(TAreaConst handle) {

		int n = getAreaCount();

		for (int i = 0; i < n; i++) {

			Anchor anchor = (Anchor) getArea(i);

			TArea rect = anchor.getRangeDirect();

			if (rect.contains(handle))
				return anchor;

		}

		return null;

	}

	private NB(Sheet sheet) {

		this.sheet = sheet;

	}

	public CopyableNode newInstance(UndoContext c) {
		CopyInfo uc = (CopyInfo) c;
		// Undo and between-sheet copies bind the new instance to the destination sheet; any other
		// copy stays on this sheet.
		Sheet sheet = (uc.isUndo() || uc.isCopyBetweenSheets()) ? uc
				.getDstSheet() : getSheet();
		return NB.create(sheet);
	}

	public void copy(ArrayValue src, UndoContext c) {
		super.copy(src, c);
		NB value = (NB) src;
		CopyInfo uc = (CopyInfo) c;
		typeTwoFormat = value.typeTwoFormat;
		formats.copy(value.formats, uc);
		anchorRegion.copy(value.anchorRegion, c);

	}

	public ConditionalFormat.Array getConditionalFormats() {

		return (ConditionalFormat.Array) formats.directClone(null);

	}

	public void setConditionalFormatsDirect(ConditionalFormat.Array value) {

		formats.directCopy(value, null);

	}

	public boolean equals(ArrayValue value) {

		// Only formats are compared, never areas. The other side's formats are cloned with the
		// book's null CopyInfo first.
		NB region = (NB) value;

		ConditionalFormat[] formats3 = region
				.cloneFormats(sheet.m_book.getNullCopyInfo());

		return equals(formats3);

	}

	public ConditionalFormat[] cloneFormats(CopyInfo uc) {

		int n = formats.getSize();

		ConditionalFormat[] formats2 = new ConditionalFormat[n];

		for (int i = 0; i < n; i++) {
			ConditionalFormat format = formats.get(i);
			formats2[i] = (ConditionalFormat) format.clone(uc);
		}

		return formats2;

	}

	public boolean equals(ConditionalFormat[] formats2) {

		// Only the first three positions are compared. A missing entry on one side matches an
		// empty format on the other, so [A] equals [A, empty], and anything past index 2 is
		// ignored.
		for (int i = 0; i < 3; i++) {

			ConditionalFormat format2 = (i < formats2.length) ? formats2[i]
					: null;

			ConditionalFormat format1 = (i < formats.getSize()) ? formats
					.get(i) : null;

			if (format2 == null || format1 == null) {

				if ((format2 != null && !format2.isEmpty())
						|| (format1 != null && !format1.isEmpty()))
					return false;

			} else {

				if (!format2.equals(format1))
					return false;

			}

		}

		return true;

	}

	private Anchor newAnchor(int r1, int c1, int r2, int c2) {

		return new Anchor(getSheet(), r1, c1, r2, c2);

	}

	private Anchor newEmptyAnchor() {

		return newAnchor(0, 0, 0, 0);

	}

	private final transient TArea scratchArea = new TArea();

	private final Sheet sheet;

	private final AnchorRegion anchorRegion = new AnchorRegion();

	private final ConditionalFormat.Array formats = new ConditionalFormat.Array();

	// set once a format of type 2 has been added
	private boolean typeTwoFormat;

	/**
	 * Filled lazily by the `Array` constructor on first use.
	 */
	static Class classRef;

	/**
	 * New areas are always Anchors on this sheet, and removing one also takes it off the sheet if
	 * it is still there.
	 */
	private class AnchorRegion extends Region {

		protected TArea createNewArea() {

			return newEmptyAnchor();

		}

		protected void removeArea(TArea parea) {

			super.removeArea(parea);

			Anchor anchor = (Anchor) parea;

			if (anchor.isOnSheet())
				anchor.deleteAnchor(NB.this.getSheet(), false);

		}

	}

	private class Anchor extends AreaAnchor {

		private NB getOwner() {

			return NB.this;

		}

		/**
		 * On the owner's own sheet, builds a new object with copies of the owner's formats and
		 * areas, registers it with the sheet, then sets its area to this anchor's range and
		 * returns that area. For any other target sheet it returns null.
		 */
		protected com.mirafen.util.ArrayValue _clone(UndoContext c) {

			CopyInfo cc = (CopyInfo) c;

			Sheet sheet = (cc.isUndo() || cc.isCopyBetweenSheets()) ? cc
					.getDstSheet() : getOwner().getSheet();

			if (sheet == getOwner().getSheet()) {

				NB region = NB
						.create(sheet);

				region.copy(getOwner(), c);

				sheet.addConditionalFormatInfo(region);

				return region.setArea(getRow1(), getCol1(), getRow2(),
						getCol2());

			} else {

				return null;

			}

		}

		/**
		 * For another sheet, the range is shifted by dr/dc in the scratch area, and cloned formats
		 * are applied there on the destination sheet. The anchor that now contains the range is
		 * found in that sheet's info, deleted from the sheet with callback, and returned.
		 */
		public CellAnchor cloneAtOffset(UndoContext c, int dr, int dc) {

			CopyInfo cc = (CopyInfo) c;

			Sheet sheet = (cc.isUndo() || cc.isCopyBetweenSheets()) ? cc
					.getDstSheet() : getOwner().getSheet();

			if (sheet == getOwner().getSheet()) {

				return super.cloneAtOffset(c, dr, dc);

			} else {

				NB.this.scratchArea.copy(getRangeDirect());
				NB.this.scratchArea.add(dr, dc);
				TAreaConst annul[] = { NB.this.scratchArea };

				sheet.setConditionalFormats(NB.this.cloneFormats(cc), annul);

				NB region2 = sheet
						.getConditionalFormatInfo(NB.this.scratchArea);
				Anchor anchor = region2.findContainingAnchor(NB.this.scratchArea);
				anchor.deleteAnchor(sheet, true);

				return anchor;

			}
		}

		protected void onAnchorInserted() {

		}

		protected void onAnchorDeleted() {

			// The anchor may already have left the region through `removeArea`, hence the check.
			// An object left with no areas removes itself from its sheet.
			if (NB.this.anchorRegion.hasArea(this)) {
				NB.this.anchorRegion.removeArea(this);
			}

			if (getOwner().isEmpty())
				getOwner().getSheet().removeConditionalFormat(getOwner());

		}

		/**
		 * Copies with cells only if the base class agrees and bit 4 of direction is set.
		 */
		public boolean copiesWithCells(short direction) {

			return super.copiesWithCells(direction)
					&& (direction & 4) != 0;

		}

		/**
		 * Dies with cells only if the base class agrees and bit 1 of direction is set.
		 */
		public boolean diesWithCells(short direction) {

			return super.diesWithCells(direction)
					&& (direction & 1) != 0;

		}

		/**
		 * Returns null when the destination sheet's info has no anchor with exactly this range.
		 */
		public CellAnchor getClonedAnchor(com.mirafen.util.ComputeContext c) {

			CopyInfo cc = (CopyInfo) c;

			TArea rect = getRangeDirect();

			Sheet sheet = cc.getDstSheet();

			NB cfr = sheet.getConditionalFormatInfo(rect);

			return cfr.findAnchor(rect);

		}

		/**
		 * The whole range is subtracted from the owner and each fragment is re-added through
		 * `addArea`, which neither merges nor inserts into the sheet. The returned list holds the
		 * new areas in fragment order.
		 */
		protected TArea.Array collectAnchors(int rowStartIndex,
				int columnStartIndex, int rowEndIndex, int columnEndIndex) {

			TArea.Array areas = getRangeDirect().fragment(rowStartIndex,
					columnStartIndex, rowEndIndex, columnEndIndex);

			NB.this.anchorRegion.subtract(getRangeDirect());

			NB fmt = getOwner();

			final int n = areas.getSize();

			// each fragment is added back to the owner as a new area
			TArea.Array areas2 = new TArea.Array();

			for (int i = 0; i < n; i++) {

				TArea parea = areas.get(i);

				TArea annul = fmt.addArea(parea.getRow1(), parea.getCol1(),
						parea.getRow2(), parea.getCol2());

				areas2.add(annul);

			}

			return areas2;

		}

		protected CellAnchor getParentAnchor() {

			// The range is saved before coalescing, because coalescing can merge this anchor into
			// a larger area that is then found as its container.
			NB.this.scratchArea.copy(getRangeDirect());

			NB.this.anchorRegion.coalesce();

			return NB.this.findContainingAnchor(NB.this.scratchArea);

		}

		private Anchor(Sheet sheet, int r1, int c1, int r2, int c2) {

			super(sheet, r1, c1, r2, c2, eConditionalFormat,
					272);

		}

	}

	/**
	 * Keeps one anchor of lookahead, primed in the constructor, so `hasNext` is a null check.
	 * Callers must call `release` when done.
	 */
	private class AnchorIterator {

		private Anchor findNext() {

			while (iterator.next()) {

				Anchor anchor = (Anchor) iterator.get();

				if (anchor.getOwner() == NB.this)
					return anchor;
			}

			return null;

		}

		protected boolean hasNext() {

			return nextAnchor != null;

		}

		protected Anchor next() {

			Anchor anchor = nextAnchor;
			nextAnchor = findNext();
			return anchor;

		}

		protected void release() {

			iterator.release();

		}

		AnchorIterator() {
			iterator = sheet.m_anchors
					.getIterator(Anchor.eConditionalFormat);
			nextAnchor = findNext();
		}

		private Anchor nextAnchor;
		private final com.mirafen.paint.AnchorList.Iterator iterator;

	}

	public static class Array extends com.mirafen.util.Array {

		public Array() {
			super(NB.classRef == null ? (NB.classRef = com.mirafen.util.ClassUtil
					.classForName("com.mirafen.ss.NB"))
					: NB.classRef);
		}

		protected void setElements(Object[] objects) {

			super.setElements(objects);

			// Keeps a typed view of the backing array so `get` needs no cast.
			items = (NB[]) objects;

		}

		public NB get(int i) {

			return items[i];

		}

		/**
		 * Each later entry with equal formats is merged into entry i. Its areas move into a plain
		 * Region and are taken off the sheet, the entry is deleted, and j steps back to recheck
		 * the shifted element. For example, [A, B, A2] with A2 equal to A becomes [A, B], with
		 * A2's areas added to A and A coalesced afterwards.
		 */
		public void removeDuplicates() {

			for (int i = 0; i < getSize(); i++) {

				NB region0 = get(i);

				boolean coalesce = false;

				for (int j = i + 1; j < getSize(); j++) {

					NB region1 = get(j);

					if (region0.equals(region1)) {

						Region region2 = new Region(region1.anchorRegion);

						region1.removeRegion(region2);

						delete(j, 1);

						j--;

						region0.addRegion(region2);
						
						coalesce = true;

					}

				}
				
				if ( coalesce )
					region0.anchorRegion.coalesce();

			}

		}

		public com.mirafen.util.CopyableNode newInstance(UndoContext c) {

			return new NB.Array();

		}

		private NB items[];

	}

}
