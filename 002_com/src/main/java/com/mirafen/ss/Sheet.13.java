package com.mirafen.ss;

import com.mirafen.util.ArrayFormat;
import com.mirafen.util.ArraySupport;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.SharedFormatBase;

public class Sheet extends CopyableObject implements ChartAccess{
	public final Book m_book;
	Row row[];
	boolean dirtyFlag;
	int dirtyRowEnd;
	int rowCount;
	int colCount;
	CellEntry cellEntry;
	int sheetIndex;

	public class CacheSheet extends SharedFormatBase {

		public final Sheet getSheet(){
			return Sheet.this;
		}

		@Override
		public Copyable sharedNewInstance(ComputeContext context) {
			return ((Sheet) getSheet().newInstance(context)).new CacheSheet(this, context);
		}

		@Override
		public void sharedCopy(CopySource copySource, ComputeContext context) {
			CopyInfo copyInfo = (CopyInfo)context;
			CacheSheet sharedCopy = (CacheSheet) copySource;
			// Each shared copy gets its own sheet-to-sheet CopyInfo, carrying over the whole-book
			// flag.
			CopyInfo copyInfo2 = new CopyInfo(getSheet(), sharedCopy.getSheet());
			if(copyInfo.isCopyEntireBook()){
				copyInfo2.setCopyEntireBook();
			}
			getSheet().copy(((CacheSheet)copySource).getSheet(), copyInfo2);
		}

		@Override
		public int compare(CopySource copySource) {
			// Only the same object counts as equal, so every other source is treated as different.
			return copySource == this ? 0 : 1;
		}

		CacheSheet(){}

		protected CacheSheet(CacheSheet copySource, ComputeContext context) {
			super(copySource, context);
		}
	}

	public static class Array extends com.mirafen.util.Array{
		private Sheet[] sheets;

		public Array() {
			super(Sheet.class, new CustomStrategy());
		}
		
		public static class CustomStrategy extends ArraySupport.ArrayStrategy{

			@Override
			public void deepNewInstance(Object[] src, Object[] dst, int a, ArrayFormat arrayFormat, int newArrayFormat, ComputeContext newContext) {
				Sheet[] srcSheets = (Sheet[])src;
				Sheet[] dstSheets = (Sheet[])dst;
				// Undo builds a fresh instance for every slot instead of reusing destination
				// sheets.
				if(newContext != null && newContext.isUndo()) {
					for(int i = 0; i < a; i++) {
						dst[i] = CopyUtil.newInstance(srcSheets[i], newContext);
					}
				} else {
					for(int i = 0; i < a; i++) {
						Sheet srcSheet = srcSheets[i];
						if(srcSheet == null) {
							dst[i] = null;
						}
						else {
							Sheet clone = dstSheets[i];
							// Skips slots already holding this context's copy of the source sheet.
							if (clone != srcSheet.getDstCopy(newContext)){
								// A destination sheet of the same class is updated in place;
								// otherwise it is replaced with a new instance.
								if(clone != null && clone.getClass() == srcSheet.getClass()) {
									srcSheet.copyState(clone, newContext, false);
									clone.copyFrom((CopySource)srcSheet, newContext);
								}
								else {
									dstSheets[i] = clone = (Sheet)srcSheet.newInstance(newContext);
								}
								// Keeps each sheet's index in step with its slot.
								clone.sheetIndex = i;
							}
						}
					}
				}
			}
		}

		/**
		 * Moves each sheet to the slot named by the low 31 bits of its entry; slots no entry names
		 * end up null.
		 */
		void remapIndices(int[] rearrangedIndices) {
			Sheet[] arrayForResize = new Sheet[sheets.length];
			for (int i = 0; i < rearrangedIndices.length; i++) {
				// the low 31 bits give the new position
				arrayForResize[rearrangedIndices[i] & 0x7FFFFFFF] = sheets[i];
			}
			// Copies back into the same array the base class holds, so both views of the storage
			// see the new order.
			System.arraycopy(arrayForResize, 0, sheets, 0, sheets.length);
		}

		@Override
		protected void setObjects(Object[] a) {
			super.setObjects(a);
			sheets = (Sheet[]) a;
		}

		public Sheet get(int index) {
			return sheets[index];
		}

		@Override
		public Copyable newInstance(ComputeContext context) {
			return new Array();
		}
	}

	private final class SheetViewInfoCollection extends ArrayUtil {

		private final com.mirafen.util.Array infos;

		private Sheet getOwnerSheet(){
			return Sheet.this;
		}

		@Override
		public Copyable newInstance(ComputeContext context) {
			// Built on the destination copy of the owner sheet so its outer sheet is the copy.
			final SheetViewInfoCollection copy = (SheetViewInfoCollection) ((Sheet)Sheet.this.getDstCopy(context)).new SheetViewInfoCollection();
			return copy;
		}

		@Override
		public void copy(CopySource copySource, ComputeContext context) {
			SheetViewInfoCollection source = (SheetViewInfoCollection) copySource;
			if (context.isUndo()) {
				infos.copy(source.infos, context);
			}
			else {
				// Slot 0 holds the default view and is always copied.
				getViewInfo2(0).copy(source.getViewInfo2(0), context);
				// Other slots are indexed by book view id, so they are cloned only within the same
				// book.
				if (source.getOwnerSheet().m_book == Sheet.this.m_book) {
					for (int i = 1; i < source.getViewInfoCount(); i++) {
						SheetViewInfo srcViewInfo = source.getViewInfo2(i);
						SheetViewInfo dstViewInfo = srcViewInfo != null ?  srcViewInfo.clone(context): null;
						infos.growAndSetObject(i, dstViewInfo);
					}
					// Clears slots past the source's count so no stale views remain.
					for (int i = source.getViewInfoCount(); i < getViewInfoCount(); i++) {
						infos.setObject(i, null);
					}
				} else {
					// For another book, views are rebuilt from the destination book's own view
					// infos.
					for (int i = 1; i < Sheet.this.m_book.getBookViewInfoCount(); i++) {
						BookViewInfo bookViewInfo = Sheet.this.m_book.getBookViewInfo(i);
						if(bookViewInfo == null) {
							infos.growAndSetObject(i, null);
						} else {
							Sheet.this.createSheetViewInfo(bookViewInfo);
						}
					}
				}
			}
		}

		SheetViewInfo addViewInfo(SheetViewInfo sheetViewInfo) {
			// Slots are indexed by the book view id; the array grows as needed.
			infos.growAndSetObject(sheetViewInfo.getBookViewInfo().getId(), sheetViewInfo);
			return sheetViewInfo;
		}

		void removeViewInfo(SheetViewInfo sheetViewInfo) {
			infos.setObject(sheetViewInfo.getBookViewInfo().getId(), null);
		}

		SheetViewInfo getViewInfo2(int id) {
			return (SheetViewInfo) infos.getObject(id);
		}

		SheetViewInfo getDefaultViewInfo() {
			return getViewInfo2(0);
		}

		int getViewInfoCount() {
			return infos.getSize();
		}

		SheetViewInfoCollection() {
			infos = new com.mirafen.util.Array(SheetViewInfo.class);
			addViewInfo(new SheetViewInfo(Sheet.this, Sheet.this.m_book.headlessViewInfo));
		}
	}
}
