package com.mirafen.spreadsheet;

import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.Drawing;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.drawing.DrawingDocument;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeFormatImpl2;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.LRect;
import com.mirafen.paint.LSize;
import com.mirafen.util.ArraySupport;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.ObjectArray;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.Persistable;
import com.mirafen.util.SharedObject;
import com.mirafen.util.SourceData;
import com.mirafen.util.UndoContext;

public class Sheet extends CopyableObject implements RangeSource {

    public LRect m_tmpLRect = new LRect();
    CellFormat2 rowFormats[];
    CellFormat2 cacheCols[];
    Sheet otherSheet;
    int anchorUpdateCount;
    int changeCount;


    public final Book m_book;

    int activeAnchorRow;
    int activeAnchorCol;
    int sheetIndex;
    public RowColInfoList m_rowInfo;
    public RowColInfoList m_colInfo;
    int fullCountR;
    public final com.mirafen.util.Array m_shapes;

    public final AnchorIndex m_anchors;
    public final AnchorIndex m_anchorsEx;

    private ShapeCollection shapeCollection;

    
    public class CacheSheet extends SharedObject {
     	public final Sheet getSheet()
        {
            return Sheet.this;
        }

        protected CacheSheet(CacheSheet obj, UndoContext si) {
            super(obj, si);
        }

        CacheSheet() {
        }

        public CopyableNode sharedNewInstance(UndoContext si) {
     	   return ((Sheet)getSheet().newInstance(si)).new CacheSheet(this, si);
        }

        /**
         * A fresh context is built for the sheet pair. Only the copy-entire-book flag is carried
         * over from the incoming one.
         */
        public void sharedCopy(ArrayValue sps, UndoContext si) {
            CopyContext xb = (CopyContext) si;
            CacheSheet r = (CacheSheet) sps;
            CopyContext xb1 = new CopyContext(getSheet(), r.getSheet());
            if (xb.isCopyEntireBook()) {
                xb1.setCopyEntireBook();
            }
            getSheet().copy(((CacheSheet)sps).getSheet(), xb1);
        }

        /**
         * Identity only: 0 for the same object, 1 otherwise. This is no ordering, and two distinct
         * caches never compare equal.
         */
        public int compare(ArrayValue sps) {
            if (sps != this) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static class Array extends com.mirafen.util.Array {
		public CopyableNode newInstance(UndoContext si) {
            return new Array();
        }

        /**
         * indexes[i] is the target slot for the sheet now at i. Masked targets must be distinct
         * and below sheets.length. A duplicate overwrites one sheet, and slots no entry reaches
         * end up null after the copy back.
         */
        void remapSheetIndexes(int indexes[]) {
            // Move each sheet to its new index (high bit masked off)
            Sheet t[] = new Sheet[sheets.length];

            for (int i = 0; i < indexes.length; i++) {
                t[indexes[i] & 0x7FFFFFFF] = sheets[i];
            }
            System.arraycopy(t, 0, sheets, 0, sheets.length);
        }

        @Override
		protected void setElements(Object[] elements) {
            // Keeps the typed alias on the same storage the base class now holds, so get() sees
            // replaced arrays.
            super.setElements(elements);
            sheets = (Sheet[]) elements;
        }

        public Sheet get(int index) {
            return sheets[index];
        }
        private Sheet sheets[];

        public Array() {
            super(Sheet.class, new CustomStrategy());
        }

        public static class CustomStrategy extends ArraySupport.ArrayStrategy {
            public void deepNewInstance(Object src[],
                    Object dst[], int count, ObjectArray owner, int depth, UndoContext si) {
                final boolean undo = si != null && si.isUndo();
                Sheet srcSheets[] = (Sheet[]) src;
                Sheet dstSheets[] = (Sheet[]) dst;
                if (undo) {
                    for (int i = 0; i < count; i++) {
                        dst[i] = ObjectFactory.newInstance(srcSheets[i], si);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        Sheet ss = srcSheets[i];
                        if (ss == null) {
                            dstSheets[i] = null;
                        } else {
                            Sheet dsts = dstSheets[i];

                            // A destination already registered as this sheet's copy in the context
                            // was filled earlier. It is left as is, including its sheetIndex.
                            if (dsts != ss.getDstCopy(si)) {
                                if (dsts == null || dsts.getClass() != ss.getClass()) {
                                    dsts = dstSheets[i] = (Sheet) ss.newInstance(si);
                                } else {
                                    // The destination is reused in place only when its class
                                    // matches. copyTo runs before copy2, so copy2 sees the already
                                    // copied state.
                                    ss.copyTo(dsts, si, false);
                                    dsts.copy2(ss, si);
                                }
                                // Set the sheet index
                                dsts.sheetIndex = i;
                            }
                        }
                    }
                }


            }
        }
    }

    private final class SheetViewInfoCollection extends ObjectBase  {
        private final com.mirafen.util.Array viewInfos;

        private Sheet getSheet() {
            return Sheet.this;
        }

  
        public CopyableNode newInstance(UndoContext si) {
        	return ((Sheet) getSheet().getDstCopy(si)).new SheetViewInfoCollection();
        }
        
        /**
         * Slot i mirrors book view index i. Slot 0 is always copied from the source's slot 0.
         */
        public void copy(ArrayValue sps, UndoContext si) {
            final SheetViewInfoCollection sp = (SheetViewInfoCollection) sps;
            if (si.isUndo()) {
                viewInfos.copy(sp.viewInfos, si);
            } else {
                getFirstInfo().copy(sp.getInfo(0), si);
                // Within one book the view indexes match, so the source's entries are cloned and
                // any slots past its count are cleared.
                if (sp.getSheet().m_book == getSheet().m_book) {
                    for (int i = 1; i < sp.getInfoCount(); i++) {
                        SheetViewInfo svi = sp.getInfo(i);
                        viewInfos.growAndSetObject(i, svi != null ? svi.clone(si) : null);
                    }
                    for (int i = sp.getInfoCount(); i < getInfoCount(); i++) {
                        viewInfos.setObject(i, null);
                    }
                } else {
                    // Across books the source's view infos belong to the other book's views. Slots
                    // are rebuilt from this book's views, and a missing view leaves its slot null.
                    for (int i = 1; i < m_book.getViewInfoCount(); i++) {
                        BookViewInfo bvi = m_book.getViewInfo(i);
                        if (bvi == null) {
                            viewInfos.growAndSetObject(i, null);
                        } else {
                            createSheetViewInfo(bvi);
                        }
                    }
                }
            }

        }

        SheetViewInfo addInfo(SheetViewInfo info) {
            viewInfos.growAndSetObject(info.getBookViewInfo().getIndex(), info);
            return info;
        }

        void removeInfo(SheetViewInfo info) {
            viewInfos.setObject(info.getBookViewInfo().getIndex(), null);
        }

        SheetViewInfo getInfo(int index) {
            return (SheetViewInfo) viewInfos.getObject(index);
        }

        SheetViewInfo getFirstInfo() {
            return getInfo(0);
        }

        int getInfoCount() {
            return viewInfos.getSize();
        }

        /**
         * Slot 0 always holds the default view info, so getFirstInfo() is non-null after
         * construction.
         */
        SheetViewInfoCollection() {
             super();
            viewInfos = new com.mirafen.util.Array(SheetViewInfo.class);
            addInfo(new SheetViewInfo(Sheet.this, m_book.defaultViewInfo));
        }
    }

	private class DrawingClientImpl extends ObjectBase implements DrawingClient {
    	Sheet getSheet3()
    	{
    		return Sheet.this;
    	}

        public boolean hasDstCopy(UndoContext si) {
            return Sheet.this.hasDstCopy(si);
        }
        /**
         * When the sheet already has a copy in this context, that copy's client is returned,
         * keeping the client and its sheet paired.
         */
        public Persistable getDstCopy(UndoContext si) {
            return Sheet.this.hasDstCopy(si)?((Sheet)Sheet.this.getDstCopy(si)).getDrawingClient():(DrawingClientImpl)clone(si);
        }

        /**
         * The pair is recorded on the sheets, so getDstCopy above resolves through the sheet.
         */
        public void setDstCopy(Persistable pf, UndoContext si) {
            Sheet.this.setDstCopy(((DrawingClientImpl)pf).getSheet3(), si);
        }

        public CopyableNode newInstance(UndoContext si) {
			return ((Sheet)Sheet.this.newInstance(CopyContext.getCopyInfo(si, (ControlContext)Sheet.this.drawingRef.getObjectIfThere()))).getDrawingClient();
        }
        
        /**
         * fullCountR is copied with the shapes so ids handed out later stay above every copied id.
         */
        public void copy(ArrayValue sps, UndoContext si) {
            super.copy(sps, si);
            DrawingClientImpl ocd = (DrawingClientImpl) sps;
            Sheet r = ocd.getSheet3();

            Sheet.this.m_anchors.directCopy(r.m_anchors, si);
            Sheet.this.m_anchorsEx.directCopy(r.m_anchorsEx, si);
            Sheet.this.m_shapes.shallowCopy(r.m_shapes, si);
            Sheet.this.fullCountR = r.fullCountR;
        }

		public void checkAllowNewShapes() throws LockedCellException {
            if (!Sheet.this.isAllowed(1)) {
                throw new LockedCellException(LockedCellException.eSheetIsProtected);
            }
        }

        /**
         * dir 0 checks the shape itself; an alwaysLocked shape is never selectable. dir 5 checks
         * its text and fails when there is no textbox. Any other dir always throws.
         */
        public void checkAllowSelection(ShapeImpl si, short dir) throws LockedCellException {
            boolean ret = false;
            switch (dir) {
                case 0: {
                    ShapeObject cd = si.m_cd;
                    if (!cd.alwaysLocked) {
                        // Allowed when the sheet permits it, or when the shape does not
                        // copyWithCells.
                        ret = Sheet.this.isAllowed(1) || !cd.copyWithCells;
                    }
                    break;
                }
                case 5:
                    if (si.hasClientTextbox()) {
                        ClientTextbox ct = si.m_ct;
                        ret = Sheet.this.isAllowed(1) || !ct.lockText;
                    }
                    break;
                default:
                    break;
            }

            if (!ret) {
                throw new LockedCellException(LockedCellException.eSheetIsProtected);
            }
        }

        /**
         * No check is made here, so this never throws.
         */
        public void checkAllowChanges(ShapeImpl si) throws LockedCellException {
        }

        public Drawing createDrawing(DrawingDocument doc) {
            return new ControlContext(this, doc);
        }

        public Drawing createDrawing(DrawingDocument doc,
                int vt, SourceData s) {
            return new ControlContext(this, doc, vt, s);
        }

        public ClientAnchor getClientAnchor(long left, long up, long right,
                long bottom) {
            ClientAnchorImpl anchor = new ClientAnchorImpl();
            Sheet.this.emusToRange(anchor, left, up, right, bottom);
            return anchor;
        }

        public ClientAnchor getClientAnchor(ClientAnchor fillIn, ShapeAnchor sa) {
            if (fillIn == null) {
                return new ClientAnchorImpl((ShapeAnchorImpl) sa, Sheet.this);
            } else {
                ((ClientAnchorImpl) fillIn).copy((ShapeAnchorImpl) sa, Sheet.this);
                return fillIn;
            }
        }

        public ShapeAnchor getShapeAnchor(ClientAnchor a) {
            return new ShapeAnchorImpl((ClientAnchorImpl) a, Sheet.this);
        }

        public void getRectPixels(ClientAnchor ea, LRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            r.top = Sheet.this.m_rowInfo.getLPosPixels(ir.getRow1(), ir.m_nR1);
            r.bottom = Sheet.this.m_rowInfo.getLPosPixels(ir.getRow2(), ir.m_nR2);
            r.left = Sheet.this.m_colInfo.getLPosPixels(ir.getCol1(), ir.m_nC1);
            r.right = Sheet.this.m_colInfo.getLPosPixels(ir.getCol2(), ir.m_nC2);
        }

        /**
         * Example: 1440 twips (one inch) times 635 gives 914400 EMUs.
         */
        public void getRectEMUs(ClientAnchor ea, LRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            // 635 EMUs per twip
            r.top = Sheet.this.m_rowInfo.getLPosTwips(ir.getRow1(), ir.m_nR1) * 635L;
            r.bottom = Sheet.this.m_rowInfo.getLPosTwips(ir.getRow2(), ir.m_nR2) * 635L;
            r.left = Sheet.this.m_colInfo.getLPosTwips(ir.getCol1(), ir.m_nC1) * 635L;
            r.right = Sheet.this.m_colInfo.getLPosTwips(ir.getCol2(), ir.m_nC2) * 635L;
        }

        /**
         * m_tmpLRect is scratch space shared by the size getters and setters. Its contents are
         * only meaningful until the next such call.
         */
        public void getSizePixels(ClientAnchor ea, LSize size) {
            getRectPixels(ea, Sheet.this.m_tmpLRect);
            size.cx = Sheet.this.m_tmpLRect.getWidth();
            size.cy = Sheet.this.m_tmpLRect.getHeight();
        }

        public void getSizeEMUs(ClientAnchor ea, LSize size) {
            getRectEMUs(ea, Sheet.this.m_tmpLRect);
            size.cx = Sheet.this.m_tmpLRect.getWidth();
            size.cy = Sheet.this.m_tmpLRect.getHeight();
        }

        public void setRectPixels(ClientAnchor ea, LRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            Sheet.this.pixelsToRange(ir, r.left, r.top, r.right, r.bottom);
        }

        public void setRectEMUs(ClientAnchor ea, LRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            Sheet.this.emusToRange(ir, r.left, r.top, r.right, r.bottom);
        }

        /**
         * The top-left corner stays fixed and only right and bottom move. Example: left 100, cx 50
         * gives right 150.
         */
        public void setSizePixels(ClientAnchor ea, long cx, long cy) {
            getRectPixels(ea, Sheet.this.m_tmpLRect);
            Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
            Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
            setRectPixels(ea, Sheet.this.m_tmpLRect);
        }

        public void setSizeEMUs(ClientAnchor ea, long cx, long cy) {
            getRectEMUs(ea, Sheet.this.m_tmpLRect);
            Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
            Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
            setRectEMUs(ea, Sheet.this.m_tmpLRect);
        }

        public void initNewShape(ShapeImpl si) {
            ShapeObject cd = si.m_cd;
            if (cd == null) {
                si.m_cd = cd = new ShapeObject(si);
            }
            // Pre-increment, so ids start at 1 and fullCountR is the highest id handed out.
            cd.objectId = ++Sheet.this.fullCountR;
        }

        public void onAddShape(ShapeImpl si) {

            // Only shapes belonging to this sheet's drawing are tracked.
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeObject cd = si.m_cd;
                // m_shapes is indexed by objectId, so it is grown to hold slot objectId.
                Sheet.this.m_shapes.growSize(cd.objectId + 1);
                Sheet.this.m_shapes.setObject(cd.objectId, si);
                // Raising fullCountR keeps later initNewShape calls from reusing an id that
                // arrived from elsewhere.
                if (cd.objectId > Sheet.this.fullCountR) {
                    Sheet.this.fullCountR = cd.objectId;
                }
                // Only top-level shapes go in the anchor index; grouped children are not indexed.
                if (si.isTopLevel()) {
                    Sheet.this.m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onDeleteShape(ShapeImpl si) {
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeObject cd = si.m_cd;
				// The slot is cleared rather than removed, so other ids keep their slots.
				// fullCountR is not lowered, so the id is not reused.
				Sheet.this.m_shapes.setObject(cd.objectId, null);
                if (si.isTopLevel()) {
                    Sheet.this.m_anchors.delete(cd.getAnchor());
                }
            }
        }

        /**
         * A shape that joins a group leaves the anchor index. onUngroupShape puts it back.
         */
        public void onGroupShape(ShapeImpl si) {
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeObject cd = si.m_cd;
                Sheet.this.m_anchors.delete(cd.getAnchor());
            }
        }

        /**
         * The anchor is removed before the move and reinserted in onPlacedShape. Both calls must
         * pair so the index never holds a stale position.
         */
        public void onPlacingShape(ShapeImpl si) {
            if (si.isTopLevel() && si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeObject cd = si.m_cd;
                if (cd != null) {
                    Sheet.this.m_anchors.delete(cd.getAnchor());
                }
            }
        }

        public void onPlacedShape(ShapeImpl si) {
            if (si.isTopLevel() && si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeObject cd = si.m_cd;
                if (cd != null) {
                    Sheet.this.m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onUngroupShape(ShapeImpl si) {
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeObject cd = si.m_cd;
                Sheet.this.m_anchors.insert(cd.getAnchor());
            }
        }

        public void setModified() {
            Sheet.this.setModified();
        }

        public ClientTextbox createClientTextbox() {
            ClientTextbox ct = new ClientTextbox();
            ct.setBook(Sheet.this.m_book);
            return ct;
        }

        public ShapeFormatImpl2 createShapeFormat(DrawingDocument doc) {
            return new ShapeFormatImpl(Sheet.this, doc);
        }

        private DrawingClientImpl() {
            super();
        }
    }
    
}
