package com.mirafen.ss;

import com.mirafen.drawing.ClientAnchorRequest;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.paint.LRect;
import com.mirafen.paint.LSize;
import com.mirafen.paint.RegionIndex;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.EditException;
import com.mirafen.util.ObjectRef;
import com.mirafen.util.ShapeData;
import com.mirafen.util.ShapeException;

import java.util.ArrayList;

public class Sheet extends CopyableObject implements ChartAccess {
   public final Book m_book;
   public AxisInfo m_rowInfo;
   public AxisInfo m_colInfo;
   int colCount;
   public final AnchorCollection m_anchors;
   public final AnchorCollection m_anchorsEx;
   public final Array m_shapes;
   int rowSpan;
   private ObjectRef drawingRef;
   boolean dirtyFlag;
   public LRect m_tmpLRect;
   private _Clear clearOp;
   private ArrayList partialChangeChecks;
   int[] rowIndices;
   CellFormat2[] cellStyles;
   short[] sizeFlags;
   int cellCount;

   // Refreshes the conditional formats once fragmented anchors have been applied.
   private class Fragmenter extends CellAnchor.Fragmenter {
      @Override
      protected void flush() {
         // The count is taken before super.flush(), which may empty it. Conditional formats are
         // refreshed only when some anchor was fragmented.
         boolean hadFragments = this.getCount() > 0;
         super.flush();
         if (hadFragments) {
            Sheet.this.m_conditionalFormatInfos.update();
         }
      }
   }

   private class _Move {
      private int startRow;
      private int startCol;
      private int endRow;
      private int endCol;
      private int rowShift;
      private int colShift;
      private boolean insert;
      private boolean delete;
      private boolean checkMove;
      private boolean checkPartialChange;
      private int flags;
      private boolean noOp;
      private CellAnchor appendReplicateHits = null;
      private CellAnchor dieHits = null;
      private CellAnchor prependReplicateHits = null;
      private CellAnchor sizeHits = null;
      private CellAnchor moveHits = null;
      private CellAnchor moveSizeHits = null;
      private CellAnchor sizeMoveHits = null;
      private CellAnchor floatMoveHits = null;
      private CellAnchor floatHits = null;
      private CellAnchor.Params params;
      private final CellAnchor.Fragmenter fragmenter = Sheet.this.new Fragmenter();

      _Move(int startRow, int startCol, int endRow, int endCol, int rowShift, int colShift, boolean insert, boolean delete, boolean checkMove, boolean checkPartialChange, int flags) throws EditException {
         // Zero shift in both directions makes the whole constructor a no-op, including
         // default-format setup.
         this.noOp = rowShift == 0 && colShift == 0;
         if (!this.noOp) {
            this.startRow = startRow;
            this.startCol = startCol;
            this.endRow = endRow;
            this.endCol = endCol;
            this.rowShift = rowShift;
            this.colShift = colShift;
            this.insert = insert;
            this.delete = delete;
            this.checkMove = checkMove;
            this.checkPartialChange = checkPartialChange;
            this.flags = flags;
            boolean didPrepCells = false;
            // 0x10 forces anchors starting at the edge to grow, 0x20 forces anchors ending before it to grow
            boolean replicate9 = (flags & 0x10) != 0;
            boolean replicate10 = (flags & 32) != 0;
            // Column shift wins when deciding direction, so every edge test below compares columns
            // whenever colShift is non-zero.
            boolean columnOperation = colShift != 0;
            // The clamped range covers rows 0..1048575 and columns 0..16383. The scan uses these
            // clamped locals, not the fields.
            if (startRow < 0) {
               startRow = 0;
            }

            if (endRow > 1048575) {
               endRow = 1048575;
            }

            if (startCol < 0) {
               startCol = 0;
            }

            if (endCol > 16383) {
               endCol = 16383;
            }

            // An empty range after clamping skips the scan and only ensures default formats. The
            // return after the scan keeps that step from running when anchors were prepared.
            if (startRow <= endRow && startCol <= endCol) {
               int startRowNew = startRow + rowShift;
               int endRowNew = endRow + rowShift;
               int startColNew = startCol + colShift;
               int endColNew = endCol + colShift;
               TArea area = new TArea(startRow, startCol, endRow, endCol);
               TArea areaNew = new TArea(startRowNew, startColNew, endRowNew, endColNew);
               this.params = CellAnchor.Params.getMoveParams(Sheet.this, startRow, startCol, endRow, endCol, Sheet.this, startRowNew, startColNew, insert, delete);
               // Each pass calls prepareAnchors and rescans from empty hit lists. The loop repeats
               // while the fragmenter reports that it split anchors, because split pieces must be
               // classified again.
               do {
                  Sheet.this.prepareAnchors();
                  didPrepCells = true;

                  RegionIndex.Iterator _it = Sheet.this.m_anchors.getIterator(null, area, areaNew);

                  while(_it.next()) {
                     CellAnchor anchor = (CellAnchor)_it.get();
                     boolean containedOld = anchor.isContainedBy(startRow, startCol, endRow, endCol);
                     boolean containedNew = anchor.isContainedBy(startRowNew, startColNew, endRowNew, endColNew);
                     if (insert) {
                        if (!containedOld && !containedNew) {
                           // Anchors in neither area that start at or after the insert edge are
                           // shifted whole. Anchors that start before the edge but lie inside the
                           // band across it straddle the insertion point and may size, fragment or
                           // float.
                           if (columnOperation ? anchor.getCol1() >= startCol : anchor.getRow1() >= startRow) {
                              Sheet.this.shiftAnchor(anchor);
                           } else if (columnOperation ? anchor.getCol1() < startCol && anchor.getRow1() >= startRow && anchor.getRow2() <= endRow : anchor.getRow1() < startRow && anchor.getCol1() >= startCol && anchor.getCol2() <= endCol) {
                              if (!anchor.sizesWithCells(columnOperation)) {
                                 Sheet.this.checkAnchorPartialChange(anchor);
                                 if (anchor.floatsOverCells()) {
                                    // Hit lists are singly linked through setNextHit, newest
                                    // first. An anchor is pushed onto at most one list per pass.
                                    anchor.setNextHit(this.floatHits);
                                    this.floatHits = anchor;
                                 }
                              } else if (anchor.fragmentOnPartialChange()) {
                                 this.fragmenter.add(anchor);
                              } else {
                                 anchor.checkSize(this.params);
                                 anchor.setNextHit(this.sizeHits);
                                 this.sizeHits = anchor;
                              }
                           } else {
                              Sheet.this.checkAnchorPartialChange(anchor);
                           }
                        } else if (!anchor.isContainedBy(startRow, startCol, columnOperation ? endRowNew : 1048575, columnOperation ? 16383 : endColNew)) {
                        } else {
                           boolean prependsByDefault = !replicate10 && anchor.prependsByDefault(columnOperation);
                           boolean prependCells = replicate9 || prependsByDefault;
                           boolean col1Equal = columnOperation ? anchor.getCol1() == startCol : anchor.getRow1() == startRow;
                           // An anchor at the edge replicates only when prepending is in force and
                           // it replicates with cells. Otherwise it grows if it sizes with a
                           // prepend, then moves, then floats, in that order of preference.
                           if (!col1Equal || !prependCells || !anchor.replicatesWithCells(Sheet.this.getReplicateInfo())) {
                              if (col1Equal && prependCells && anchor.sizesWithPrepend(columnOperation)) {
                                 anchor.checkSize(this.params);
                                 anchor.setNextHit(this.sizeHits);
                                 this.sizeHits = anchor;
                              } else if (anchor.movesWithCells()) {
                                 anchor.checkMove(this.params);
                                 anchor.setNextHit(this.moveHits);
                                 this.moveHits = anchor;
                              } else if (anchor.floatsOverCells()) {
                                 anchor.setNextHit(this.floatHits);
                                 this.floatHits = anchor;
                              }
                           } else {
                              anchor.checkReplicate(this.params);
                              anchor.setNextHit(this.prependReplicateHits);
                              this.prependReplicateHits = anchor;
                           }
                        }

                        // An anchor that was just moved or sized sits at the head of its hit list.
                        // If the shift would push its far edge past the last row (1048575) or
                        // column (16383), the insert is refused. For example, inserting 10 rows
                        // fails for an anchor whose row2 is above 1048565.
                        if (this.moveHits == anchor || this.sizeHits == anchor) {
                           if (columnOperation ? 16383 - colShift < anchor.getCol2() : 1048575 - rowShift < anchor.getRow2()) {
                              throw new EditException(EditException.eInsertShiftOffWorkbook);
                           }
                        }
                     } else if (!this.delete) {
                        if (containedOld) {
                           if (!anchor.isProtected() && anchor.movesWithCells()) {
                              anchor.checkMove(this.params);
                              anchor.setNextHit(this.moveHits);
                              this.moveHits = anchor;
                           }
                        } else if (containedNew) {
                           // Mask 7 is the same value as 1 | 2 | 4 used in the delete branch.
                           if (!anchor.isProtected() && anchor.diesWithCells((short)7)) {
                              anchor.checkDie(this.params);
                              anchor.setNextHit(this.dieHits);
                              this.dieHits = anchor;
                           }
                        } else {
                           Sheet.this.checkAnchorPartialChange(anchor);
                        }
                     } else if (!containedOld && !containedNew) {
                        if (columnOperation ? anchor.getCol1() >= startColNew : anchor.getRow1() >= startRowNew) {
                           Sheet.this.shiftAnchor(anchor);
                        } else if (columnOperation ? anchor.getCol1() < startColNew && anchor.getRow1() >= startRowNew && anchor.getRow2() <= endRowNew : anchor.getRow1() < startRowNew && anchor.getCol1() >= startColNew && anchor.getCol2() <= endColNew) {
                           if (anchor.sizesWithCells(columnOperation)) {
                              anchor.checkSize(this.params);
                              anchor.setNextHit(this.sizeHits);
                              this.sizeHits = anchor;
                           } else {
                              Sheet.this.checkAnchorPartialChange(anchor);
                              if (anchor.floatsOverCells()) {
                                 anchor.setNextHit(this.floatHits);
                                 this.floatHits = anchor;
                              }
                           }
                        } else {
                           Sheet.this.checkAnchorPartialChange(anchor);
                        }
                     } else if (containedOld) {
                        if (anchor.movesWithCells()) {
                           anchor.checkMove(this.params);
                           anchor.setNextHit(this.moveHits);
                           this.moveHits = anchor;
                        } else if (anchor.floatsOverCells()) {
                           anchor.setNextHit(this.floatHits);
                           this.floatHits = anchor;
                        }
                     } else if (columnOperation ? anchor.getCol2() >= startCol : anchor.getRow2() >= startRow) {
                        if (anchor.sizesWithCells(columnOperation)) {
                           anchor.checkSize(this.params);
                           anchor.checkMove(this.params);
                           anchor.setNextHit(this.sizeMoveHits);
                           this.sizeMoveHits = anchor;
                        } else if (!anchor.floatsOverCells()) {
                           Sheet.this.checkAnchorPartialChange(anchor);
                        } else {
                           if (anchor.movesWithCells()) {
                              anchor.checkMove(this.params);
                              anchor.setNextHit(this.floatMoveHits);
                              this.floatMoveHits = anchor;
                           } else {
                              anchor.setNextHit(this.floatHits);
                              this.floatHits = anchor;
                           }
                        }
                     } else if (anchor.replicatesWithCells(Sheet.this.getReplicateInfo())) {
                        anchor.checkDie(this.params);
                        anchor.setNextHit(this.dieHits);
                        this.dieHits = anchor;
                     } else {
                        if (anchor.diesWithCells((short)(1 | 2 | 4))) {
                           anchor.checkDie(this.params);
                           anchor.setNextHit(this.dieHits);
                           this.dieHits = anchor;
                        } else if (anchor.sizesWithCells(columnOperation)) {
                           anchor.checkMove(this.params);
                           anchor.checkSize(this.params);
                           anchor.setNextHit(this.moveSizeHits);
                           this.moveSizeHits = anchor;
                        } else if (anchor.movesWithCells()) {
                           anchor.checkMove(this.params);
                           anchor.setNextHit(this.floatMoveHits);
                           this.floatMoveHits = anchor;
                        } else if (anchor.floatsOverCells()) {
                           anchor.setNextHit(this.floatHits);
                           this.floatHits = anchor;
                        }
                     }
                  }

                  _it.release();
                  // Insert also looks at the single row or column just before the edge. Anchors
                  // ending there may append: they grow or replicate into the new cells. Flag 0x20
                  // forces this, and flag 0x10 turns off the default append.
                  if (insert) {
                     RegionIndex.Iterator it = columnOperation ? Sheet.this.m_anchors.getIterator(null, startRow, startCol - 1, endRow, startCol - 1) : Sheet.this.m_anchors.getIterator(null, startRow - 1, startCol, startRow - 1, endCol);

                     while(it.next()) {
                        CellAnchor anchor = (CellAnchor)it.get();
                        if (columnOperation ? anchor.isContainedBy(startRow, 0, endRow, startCol - 1) : anchor.isContainedBy(0, startCol, startRow - 1, endCol)) {
                           boolean appends = !replicate9 && anchor.appendsByDefault(columnOperation);
                           if (replicate10 || appends) {
                              if (anchor.replicatesWithCells(Sheet.this.getReplicateInfo())) {
                                 anchor.checkReplicate(this.params);
                                 anchor.setNextHit(this.appendReplicateHits);
                                 this.appendReplicateHits = anchor;
                              } else if (anchor.sizesWithAppend(columnOperation)) {
                                 anchor.checkSize(this.params);
                                 anchor.setNextHit(this.sizeHits);
                                 this.sizeHits = anchor;
                              }
                           }
                        }
                     }

                     it.release();
                  }
               } while(this.fragmenter.fragment(area, areaNew));

               return;
            }

            if (!didPrepCells) {
               Sheet.this.ensureDefaultFormats();
            }
         }

      }
   }

   public static class CheckAnchorVisitor {
      protected boolean visit(CellAnchor anchor, CellAnchor.Params params) throws EditException {
         // Only anchors partly outside the range get a partial-change check. The method always
         // returns true so the visit goes on.
         boolean b = !anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());
         if (b) {
            anchor.checkPartialChange(params);
         }

         return true;
      }
   }

   public class CalcDataExtensionFixup {
   }

   private class DrawingClientImpl extends ArrayUtil implements DrawingClient {
      Sheet getSheet2() {
         return Sheet.this;
      }

      public boolean hasDstCopy(ComputeContext context) {
         return Sheet.this.hasDstCopy(context);
      }

      public CopyTarget getDstCopy(ComputeContext context) {
         // If the sheet already has a copy in this context, that copy's client is reused.
         // Otherwise this client is cloned.
         return Sheet.this.hasDstCopy(context) ? ((Sheet)Sheet.this.getDstCopy(context)).getDrawingClient() : (DrawingClientImpl)this.clone(context);
      }

      public void setDstCopy(CopyTarget copy, ComputeContext context) {
         Sheet.this.setDstCopy(((DrawingClientImpl)copy).getSheet2(), context);
      }

      @Override
      public Copyable newInstance(ComputeContext context) {
         return ((Sheet)Sheet.this.newInstance(CopyInfo.getCopyInfo(context, (FormControlDrawing)Sheet.this.drawingRef.getObjectIfThere()))).getDrawingClient();
      }

      @Override
      public void copy(CopySource obj, ComputeContext context) {
         // rowSpan is copied along with anchors and shapes, so new IDs in the copy continue above
         // the copied ones.
         super.copy(obj, context);
         Sheet other = ((DrawingClientImpl)obj).getSheet2();
         Sheet.this.m_anchors.directCopy(other.m_anchors, context);
         Sheet.this.m_anchorsEx.directCopy(other.m_anchorsEx, context);
         Sheet.this.m_shapes.shallowCopy(other.m_shapes, context);
         Sheet.this.rowSpan = other.rowSpan;
      }

      public void checkAllowNewShapes() throws ShapeException {
         if (!Sheet.this.isAllowed(1)) {
            throw new ShapeException(ShapeException.eSheetIsProtected);
         }
      }

      public void checkAllowSelection(ShapeImpl shape, short thisPass) throws ShapeException {
         boolean allow = false;
         // Pass 0 checks the shape's own wrapper: a locked shape is never selectable. Pass 5 needs
         // a client textbox. Any other pass is always refused.
         switch(thisPass) {
         case 0:
            ShapeWrapper shapeWrapper = shape.m_cd;
            if (!shapeWrapper.locked) {
               allow = Sheet.this.isAllowed(1) || !shapeWrapper.disabled;
            }
            break;
         case 5:
            if (shape.hasClientTextbox()) {
               ClientTextbox ct = shape.m_ct;
               allow = Sheet.this.isAllowed(1) || !ct.disabled;
            }
         }

         if (!allow) {
            throw new ShapeException(ShapeException.eSheetIsProtected);
         }
      }

      public void checkAllowChanges(ShapeImpl shape) throws ShapeException {
      }

      public ShapeDrawing createDrawing(DrawingGroup dg) {
         return new FormControlDrawing(this, dg);
      }

      public ShapeDrawing createDrawing(DrawingGroup dg, int type, ShapeData shape) {
         return new FormControlDrawing(this, dg, type, shape);
      }

      public ShapeRegion getClientAnchor(long x1, long y1, long x2, long y2) {
         ClientAnchorImpl clientAnchor = new ClientAnchorImpl();
         Sheet.this.emusToRange(clientAnchor, x1, y1, x2, y2);
         return clientAnchor;
      }

      public ShapeRegion getClientAnchor(ShapeRegion dst, ClientAnchorRequest anchor) {
         // A given dst is filled in place, and a new anchor is made only when dst is null.
         if (dst == null) {
            dst = new ClientAnchorImpl((ShapeAnchorImpl)anchor, Sheet.this);
         } else {
            ((ClientAnchorImpl)dst).copy((ShapeAnchorImpl)anchor, Sheet.this);
         }

         return dst;
      }

      public ClientAnchorRequest getShapeAnchor(ShapeRegion region) {
         return new ShapeAnchorImpl((ClientAnchorImpl)region, Sheet.this);
      }

      public void getRectPixels(ShapeRegion region, LRect out) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         out.top = Sheet.this.m_rowInfo.getLPosPixels(clientAnchorImpl.getRow1(), clientAnchorImpl.m_nR1);
         out.bottom = Sheet.this.m_rowInfo.getLPosPixels(clientAnchorImpl.getRow2(), clientAnchorImpl.m_nR2);
         out.left = Sheet.this.m_colInfo.getLPosPixels(clientAnchorImpl.getCol1(), clientAnchorImpl.m_nC1);
         out.right = Sheet.this.m_colInfo.getLPosPixels(clientAnchorImpl.getCol2(), clientAnchorImpl.m_nC2);
      }

      public void getRectEMUs(ShapeRegion region, LRect out) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         // 635 EMUs make one twip: 914400 EMUs per inch divided by 1440 twips. So 1440 twips give
         // 914400 EMUs.
         out.top = Sheet.this.m_rowInfo.getLPosTwips(clientAnchorImpl.getRow1(), clientAnchorImpl.m_nR1) * 635L;
         out.bottom = Sheet.this.m_rowInfo.getLPosTwips(clientAnchorImpl.getRow2(), clientAnchorImpl.m_nR2) * 635L;
         out.left = Sheet.this.m_colInfo.getLPosTwips(clientAnchorImpl.getCol1(), clientAnchorImpl.m_nC1) * 635L;
         out.right = Sheet.this.m_colInfo.getLPosTwips(clientAnchorImpl.getCol2(), clientAnchorImpl.m_nC2) * 635L;
      }

      public void getSizePixels(ShapeRegion region, LSize out) {
         // This overwrites the sheet's shared m_tmpLRect.
         this.getRectPixels(region, Sheet.this.m_tmpLRect);
         out.cx = Sheet.this.m_tmpLRect.getWidth();
         out.cy = Sheet.this.m_tmpLRect.getHeight();
      }

      public void getSizeEMUs(ShapeRegion region, LSize out) {
         this.getRectEMUs(region, Sheet.this.m_tmpLRect);
         out.cx = Sheet.this.m_tmpLRect.getWidth();
         out.cy = Sheet.this.m_tmpLRect.getHeight();
      }

      public void setRectPixels(ShapeRegion region, LRect rect) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         Sheet.this.pixelsToRange(clientAnchorImpl, rect.left, rect.top, rect.right, rect.bottom);
      }

      public void setRectEMUs(ShapeRegion region, LRect rect) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         Sheet.this.emusToRange(clientAnchorImpl, rect.left, rect.top, rect.right, rect.bottom);
      }

      /**
       * Left and top are kept, and only right and bottom follow the new size.
       */
      public void setSizePixels(ShapeRegion region, long cx, long cy) {
         this.getRectPixels(region, Sheet.this.m_tmpLRect);
         Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
         Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
         this.setRectPixels(region, Sheet.this.m_tmpLRect);
      }

      public void setSizeEMUs(ShapeRegion region, long cx, long cy) {
         this.getRectEMUs(region, Sheet.this.m_tmpLRect);
         Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
         Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
         this.setRectEMUs(region, Sheet.this.m_tmpLRect);
      }

      public void initNewShape(ShapeImpl shape) {
         Object object = shape.m_cd;
         if (object == null) {
            object = new ShapeWrapper(shape);
            shape.m_cd = (ShapeWrapper)object;
         }

         ((ShapeWrapper)object).m_nID = ++Sheet.this.rowSpan;
      }

      public void onAddShape(ShapeImpl shape) {
         // Only shapes of this sheet's own drawing are tracked. Only top-level shapes are put in
         // m_anchors.
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            // Growing to ID + 1 makes index ID valid. rowSpan is raised so later IDs from
            // initNewShape stay above any ID added from outside.
            Sheet.this.m_shapes.growSize(shapeWrapper.m_nID + 1);
            Sheet.this.m_shapes.setObject(shapeWrapper.m_nID, shape);
            if (shapeWrapper.m_nID > Sheet.this.rowSpan) {
               Sheet.this.rowSpan = shapeWrapper.m_nID;
            }

            if (shape.isTopLevel()) {
               Sheet.this.m_anchors.insert(shapeWrapper.getAnchor());
            }
         }

      }

      public void onDeleteShape(ShapeImpl shape) {
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            // The slot is cleared but rowSpan is not lowered, so a deleted ID is not handed out
            // again by initNewShape.
            Sheet.this.m_shapes.setObject(shapeWrapper.m_nID, null);
            if (shape.isTopLevel()) {
               Sheet.this.m_anchors.delete(shapeWrapper.getAnchor());
            }
         }

      }

      public void onGroupShape(ShapeImpl shape) {
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            // A grouped shape is no longer top-level, so its anchor leaves m_anchors.
            // onUngroupShape puts it back.
            Sheet.this.m_anchors.delete(shapeWrapper.getAnchor());
         }

      }

      /**
       * This pairs with onPlacedShape. The anchor is taken out of m_anchors before placement and
       * reinserted afterwards, so the index holds the placed position.
       */
      public void onPlacingShape(ShapeImpl shape) {
         if (shape.isTopLevel() && shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            if (shapeWrapper != null) {
               Sheet.this.m_anchors.delete(shapeWrapper.getAnchor());
            }
         }

      }

      public void onPlacedShape(ShapeImpl shape) {
         if (shape.isTopLevel() && shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            if (shapeWrapper != null) {
               Sheet.this.m_anchors.insert(shapeWrapper.getAnchor());
            }
         }

      }

      public void onUngroupShape(ShapeImpl shape) {
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            Sheet.this.m_anchors.insert(shapeWrapper.getAnchor());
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

      public ShapeFormat createShapeFormat(DrawingGroup dg) {
         return new ShapeFormatImpl(Sheet.this, dg);
      }
   }
}
