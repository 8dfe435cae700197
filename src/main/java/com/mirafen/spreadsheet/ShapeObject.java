/*
 * Wraps a drawing shape on a sheet and presents its placement as a cell anchor, so row and column
 * edits, copying and hit testing can handle the shape like other anchored items. init derives a
 * control-type code from the shape kind and, for control shapes, keeps the same object as
 * controlShape, which supplies formulas and recalculation. The inner anchor sends geometry and
 * R-tree area queries to the shape's client anchor, fetched again on every call, and invalidates
 * the shape layout after each move, resize or crop. Copying passes the shape and control through
 * the caller's undo context.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetDrawingObject;
import com.mirafen.ss.TArea;

import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.drawing.GroupShapeImpl;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.LongPoint;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.RTree;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.UndoContext;
import com.mirafen.util.UnsupportedCallException;
import com.mirafen.util.WrappedRuntimeException;

/**
 * A drawing object on a sheet. It wraps a ShapeImpl, holds a SheetDrawingObject when the shape is a
 * control, and exposes its placement as a CellAnchor through AnchorImpl.
 */
public class ShapeObject extends CopyableBase implements RichDrawingObject, RangeSource {
	/**
	 * Built on first request by getGRObject and then reused for the life of this object.
	 */
	private GRObject	grObject;
	ShapeImpl			shapeImpl;
	/**
	 * Cached client anchor; getClientAnchor replaces it whenever the shape reports a different
	 * anchor object.
	 */
	ClientAnchorImpl	fromDrawingClient;
	/**
	 * Set by init only for shapes of kind 2 that are SheetDrawingObjects, and then the same object
	 * as shapeImpl; null otherwise, which is why the formula, recalc and decoration calls check
	 * it.
	 */
	SheetDrawingObject		controlShape;
	/**
	 * Starts at -1 in the no-argument constructor; copy2 takes the source's value.
	 */
	int					objectId;
	/**
	 * The no-argument constructor sets all of these to true except alwaysLocked, which starts
	 * false and is read by the anchor's copiesWithCells.
	 */
	boolean				copyWithCells,
						alwaysLocked,
						dynamicSize,
						floatsOverCells;
	/**
	 * setClientData stores these two together; markUsed treats a non-null cellBytes as the sign
	 * that clientLink must be marked used.
	 */
	byte				cellBytes[];
	Formula		clientLink;
	short				controlType;
	int					anchorFlags;
	/**
	 * One anchor per object, created with it; the anchor reaches this object through its owner
	 * field.
	 */
	private AnchorImpl	anchorImpl	= new AnchorImpl();

	ShapeObject() {
		objectId = -1;
		floatsOverCells = copyWithCells = dynamicSize = true;
		alwaysLocked = false;
	}

	/**
	 * Applies the defaults first so init only has to set the shape and its type.
	 */
	ShapeObject(ShapeImpl newImpl) {
		this();
		init(newImpl);
	}

	/**
	 * The shape and, when present, the control go through the same undo context; a source without
	 * a control yields a copy without one.
	 */
	protected ShapeObject(ShapeObject src, UndoContext context) {
		super(src, context);
		shapeImpl = (ShapeImpl)src.shapeImpl.getDstCopy(context);
		controlShape = (SheetDrawingObject)(src.controlShape != null ? src.controlShape.getDstCopy(context) : null);
	}

	/**
	 * Copy hook that builds the new object through the copying constructor.
	 */
	protected CopyableNode duplicate(UndoContext context) {
		return new ShapeObject(this, context);
	}

	CellAnchor getAnchor() {
		return anchorImpl;
	}

	/**
	 * Copies the type, id and the four flags, then maps the shape and control into the destination
	 * through Helpers.getDstCopy with the same context.
	 */
	protected void copy2(ArrayValue srcValue, UndoContext context) {
		ShapeObject ds = (ShapeObject)srcValue;
		controlType = ds.controlType;
		objectId = ds.objectId;
		copyWithCells = ds.copyWithCells;
		alwaysLocked = ds.alwaysLocked;
		dynamicSize = ds.dynamicSize;
		floatsOverCells = ds.floatsOverCells;
		shapeImpl = (ShapeImpl)Helpers.getDstCopy(ds.shapeImpl, context);
		controlShape = (SheetDrawingObject)Helpers.getDstCopy(ds.controlShape, context);
	} // copy

	/**
	 * Chart controls get a GRChart, every other shape a plain GRObject over shapeImpl; the first
	 * result is cached, so a later change of controlShape does not replace it.
	 */
	public GRObject getGRObject() {
		if (grObject == null)
			if ((controlShape != null) && (controlShape instanceof ChartShape))
				grObject = new GRChart((ChartShape)controlShape);
			else
				grObject = new GRObject(shapeImpl);
		return grObject;
	}

	/**
	 * Goes from the shape's drawing to its client and from there to the owning sheet; shapeImpl
	 * must already be set by init or by copying.
	 */
	final Sheet getSheet() {
		return Sheet.fromDrawingClient(shapeImpl.m_dg.getClient());
	} // getSheet

	public int getID() {
		return objectId;
	} // getID

	/**
	 * Formulas are reached only through a control; shapes without one report no formulas.
	 */
	public Formula getFormula(int index) {
		return (controlShape != null ? controlShape.getFormula(index) : null);
	}

	public FormulaContainer getFormulaContainer(int index) {
		return (controlShape != null ? controlShape.getFormulaContainer(index) : null);
	}

	public int getFormulaCount() {
		return (controlShape != null ? controlShape.getFormulaCount() : 0);
	} // getFormulaCount

	/**
	 * INTERNAL Marks this object as always locked. An always locked object
	 * is not copied along with cells.
	 */
	public void setAlwaysLocked(boolean alwaysLocked) {
		this.alwaysLocked = alwaysLocked;
	}

	/**
	 * See if the object is to be printed.
	 * 
	 * @return true if the object is to be printed.
	 * @see #setPrint
	 */
	public boolean isPrint() {
		// setPrint writes the same boolean shape property that this reads, so the print flag is
		// held only in the shape.
		return shapeImpl.getBool((short)959);
	}

	/**
	 * Determine if the object is to be printed.
	 * 
	 * @param print - true if the object is to be printed.
	 * @see #isPrint
	 */
	public void setPrint(boolean print) {
		shapeImpl.putBool((short)959, print);
	}

	/**
	 * Maps the drawing shape kind to a control type code. Any type or shape not matched keeps the
	 * default 30. That includes type 2 when newImpl is not a SheetDrawingObject.
	 */
	void init(ShapeImpl newImpl) {
		shapeImpl = newImpl;
		// Starting from 30 means any kind or shape the switch does not match keeps it; for example
		// kind 1 with shape 3 gives 6, while kind 1 with shape 5 falls through the inner switch
		// and stays 30.
		controlType = 30; // default type
		// map the kind of drawing shape to a control type code
		switch (shapeImpl.m_eType) {
			case 1 :
				switch (shapeImpl.m_eShape) {
					case 0 :
						controlType = 2;
						break;
					case 1 :
						controlType = 3;
						break;
					case 2 :
						controlType = 1;
						break;
					case 3 :
						controlType = 6;
				}
				break;
			// The control-type code comes from the control itself, and controlShape points to the
			// very shape being wrapped.
			case 2 :
				if (newImpl instanceof SheetDrawingObject) {
					controlShape = (SheetDrawingObject)newImpl;
					controlType = controlShape.m_eControl;
				}
				break;
			case 3 :
				controlType = 8;
				break;
		}
	} // init

	ClientAnchorImpl getClientAnchor() {
		// The anchor is fetched from the shape on every call, so a replaced anchor is picked up;
		// it must be a ClientAnchorImpl or the cast throws.
		ShapeRegion anchor = shapeImpl.getClientAnchorReadOnly();
		if (fromDrawingClient != anchor)
			fromDrawingClient = (ClientAnchorImpl)anchor;

		return fromDrawingClient;
	}

	/**
	 * Only controls have anything to recalculate; plain shapes are skipped.
	 */
	void recalc() {
		if (controlShape != null)
			controlShape.recalc();
	}

	void useFonts() {
		shapeImpl.setFontsAsUsed();
	}

	void markUsed(short typ) {
		// A single shape marks its own formulas, which exist only for controls; a group instead
		// asks each child's data to mark formulas of the given type, so typ matters only here.
		if (!shapeImpl.isGroup())
			for (int i = getFormulaCount(); i-- > 0;)
				getFormula(i).setUsed();
		else {
			final GroupShapeImpl gr = (GroupShapeImpl)shapeImpl;
			final int n = gr.getShapeCount();
			for (int i = 0; i < n; i++)
				gr.getShapeImpl(i).m_cd.markFormulasUsed(typ);
		}

		// A non-null cellBytes requires a non-null clientLink, otherwise setUsed throws.
		if (cellBytes != null) {
			getSheet().getBook();
			clientLink.setUsed();
		}
		// A formula linked to the shape itself is marked as well, in both the single and the group
		// case.
		Formula sl = shapeImpl.getLinkedCalcformula();
		if (sl != null)
			sl.setUsed();
	} // markUsed

	void setClientData(byte[] val, Formula link) {
		cellBytes = val;
		clientLink = link;
	} // setClientData

	byte[] getCellBytes() {
		return cellBytes;
	}

	Formula getClientLink() {
		return clientLink;
	}

	// CellAnchor wrapper ----------------------------------------------------
	// ----------------------------------------------------------------------
	private class AnchorImpl extends ObjectBase implements CellAnchor {
		/**
		 * Keeping the outer object in a field lets copy reach the owner of another anchor through
		 * getOwner.
		 */
		private final ShapeObject owner = ShapeObject.this;
		private CellAnchor nextHit;
		final boolean assertionsOn = true;

		ShapeObject getOwner() {
			return owner;
		}

		public CopyableNode newInstance(UndoContext context) {
			// The anchor is the copy unit: a new shape instance is wrapped in a fresh ShapeObject,
			// whose anchor is returned, so init derives its type again.
			return new ShapeObject((ShapeImpl)owner.shapeImpl.newInstance(context)).anchorImpl;
		}

		public void copy(ArrayValue srcValue, UndoContext context) {
			// The source must be another AnchorImpl; its shape is copied into this owner's
			// existing shape, while the control is replaced by a context copy or null.
			ShapeObject ds = ((AnchorImpl)srcValue).getOwner();
			owner.shapeImpl.copy(ds.shapeImpl, context);
			owner.controlShape = (SheetDrawingObject)(ds.controlShape != null ? ds.controlShape.getDstCopy(context) : null);
		}

		public EAnchorType getType() {
			return eShape;
		}

		public CellAnchor getClonedAnchor(UndoContext context) {
			// In undo the anchor is reused unchanged; otherwise the copied shape gets a new
			// ShapeObject with default settings and id -1, and that object's anchor is returned.
			return (context.isUndo() ? this
									 : new ShapeObject((ShapeImpl)owner.shapeImpl.getDstCopy(context)).getAnchor());
		}

		public CellAnchor cloneAtOffset(UndoContext context, int rows, int cols) {
			// The clone is shifted, not this anchor, so the source keeps its place.
			CellAnchor anchor = (CellAnchor)clone(context);
			anchor.offset(rows, cols);
			return anchor;
		}

		public CellDecoration getCellDecoration() {
			return (owner.controlShape != null ? (CellDecoration)owner.controlShape.getCellDecoration() : null);
		}

		public CellAnchor replicate(RowColumnAxis axis, boolean back) {
			// Shapes never replicate, matching replicatesWithCells returning false.
			return null;
		}

		public void offset(int dx, int dy) {
			// Every geometry change is followed by invalidateObjLayout so the shape recomputes its
			// layout from the changed anchor; the size and crop methods below follow the same
			// pattern.
			owner.getClientAnchor().add(dx, dy);
			owner.shapeImpl.invalidateObjLayout();
		} // offset

		public void addSize(int dx, int dy) {
			owner.getClientAnchor().addSize(dx, dy);
			owner.shapeImpl.invalidateObjLayout();
		}

		public void cropTop(int delta) {
			owner.getClientAnchor().cropTop(delta);
			owner.shapeImpl.invalidateObjLayout();
		}

		public void cropLeft(int delta) {
			owner.getClientAnchor().cropLeft(delta);
			owner.shapeImpl.invalidateObjLayout();
		}

		public void cropBottom(int delta) {
			owner.getClientAnchor().cropBottom(delta);
			owner.shapeImpl.invalidateObjLayout();
		}

		public void cropRight(int delta) {
			owner.getClientAnchor().cropRight(delta);
			owner.shapeImpl.invalidateObjLayout();
		}

		public void startFragment(int arow1, int acol1, int arow2, int acol2) {
			// Fragments are not supported; fragmentOnPartialChange returns false, so these are not
			// expected to be called.
			throw new UnsupportedCallException();
		} // startFragment

		public void finishFragment() {
			throw new UnsupportedCallException();
		}

		public boolean intersects(int arow1, int acol1, int arow2, int acol2) {
			return owner.getClientAnchor().intersects(arow1, acol1, arow2, acol2);
		}

		public boolean isContainedBy(int arow1, int acol1, int arow2, int acol2) {
			return owner.getClientAnchor().isContainedBy(arow1, acol1, arow2, acol2);
		}

		public int getRow1() {
			return owner.getClientAnchor().getRow1();
		} // getRow1

		public int getCol1() {
			return owner.getClientAnchor().getCol1();
		}

		public int getRow2() {
			return owner.getClientAnchor().getRow2();
		}

		public int getCol2() {
			return owner.getClientAnchor().getCol2();
		}

		public TArea getRangeDirect() {
			return owner.getClientAnchor();
		}

		public boolean prepareForFixup(boolean fixRows, boolean fixCols, int afromRow, int afromCol) {
			ClientAnchorImpl anchor = owner.getClientAnchor();
			// The anchor is affected when its far edge is at or past the edit start, or, if it is
			// one row or column thick, when it starts at or past one before it. Example: a
			// single-row anchor on row 4 with afromRow 5 fails the first test (4 < 5) but passes
			// the second (4 >= 4), so it is invalidated and prepared.
			if (((fixRows && (anchor.getRow2() >= afromRow)) || (fixCols && (anchor.getCol2() >= afromCol))
					|| (fixRows && anchor.isSingleRow() && (anchor.getRow1() >= afromRow - 1)) || (fixCols && anchor.isSingleCol() && (anchor.getCol1() >= afromCol - 1)))) {
				owner.shapeImpl.invalidate();
				anchor.prepareForFixup(Sheet.fromDrawingClient(owner.shapeImpl.m_dg.getClient()));
				return true;
			}
			return false;
		} // prepareForFixup

		public void fixup(boolean fixRows, boolean fixCols, int afromRow, int afromCol) {
			ClientAnchorImpl anchor = owner.getClientAnchor();
			// Only the far-edge test applies here; when it passes, the anchor is fixed up against
			// the owning sheet and the layout is invalidated.
			if (((fixRows && (anchor.getRow2() >= afromRow)) || (fixCols && (anchor.getCol2() >= afromCol)))) {
				anchor.fixup(Sheet.fromDrawingClient(owner.shapeImpl.m_dg.getClient()));
				owner.shapeImpl.invalidateObjLayout();
			}
		}

		public boolean movesWithCells() {
			// Read from the client anchor's own flags, not from the fields of ShapeObject.
			return !owner.getClientAnchor().m_bDontMove;
		} // movesWithCells

		public boolean sizesWithCells(boolean rows) {
			// The rows argument is ignored; both axes give the same answer.
			return !owner.getClientAnchor().m_bDontSize;
		}

		public boolean sizesWithPrepend(boolean rows) {
			return false;
		}

		public boolean sizesWithAppend(boolean rows) {
			return false;
		}

		public boolean prependsByDefault(boolean rows) {
			return false;
		}

		public boolean appendsByDefault(boolean rows) {
			return false;
		}

		public boolean copiesWithCells(short copyType) {
			ClientAnchorImpl anchor = owner.getClientAnchor();
			// Copied only for copy type 7, and only when the object is not always locked and moves
			// with cells.
			return ((copyType == 7) && !owner.alwaysLocked && !anchor.m_bDontMove);
		}

		public boolean floatsOverCells() {
			ClientAnchorImpl anchor = owner.getClientAnchor();
			// Returns false only when the anchor does not move with cells but does size with them.
			return (!anchor.m_bDontMove || anchor.m_bDontSize);
		}

		public boolean diesWithCells(short deleteType) {
			return false;
		}

		public boolean fragmentOnPartialChange() {
			return false;
		}

		public boolean replicatesWithCells(RowColumnAxis axis) {
			return false;
		}

		public boolean isProtected() {
			// The shape counts as protected when the owning sheet does not allow permission 1.
			return (!owner.getSheet().isAllowed(1));
		}

		/**
		 * The check hooks are empty, so no move, size, copy or other edit is vetoed by a shape.
		 */
		public void checkMove(Params params) {}

		public void checkSize(Params params) {}

		public void checkCopy(Params params) {}

		public void checkDie(Params params) {}

		public void checkPartialChange(Params params) {}

		public void checkShear(Params params) {}

		public void checkEditCut(Params params) {}

		public void checkEditCopy(Params params) {}

		public void checkReplicate(Params params) {}

		// hit merging ---------------------------------------------------
		public final void clearHits() {
			// Each link is saved before it is cut, so the whole hit chain is unlinked, not only
			// its head.
			for (CellAnchor fragment, hit = nextHit; hit != null; hit = fragment) {
				fragment = hit.getNextHit();
				hit.setNextHit(null);
			}
			nextHit = null;
		}

		public void setNextHit(CellAnchor next) {
			nextHit = next;
		}

		public CellAnchor getNextHit() {
			return nextHit;
		}

		public void insertAnchor(Sheet sheet, boolean floatsOver) {
	        // Floating anchors live in the sheet's anchor index, the rest in the drawing's shape
	        // list; deleteAnchor mirrors this, so both calls need the same floatsOver value.
	        if (floatsOver)
	            sheet.m_anchors.insert(this);
	        else
	        	owner.shapeImpl.m_dg.addShape(owner.shapeImpl);
		}
	
		/**
		 * The interface method cannot throw MissingImageMapException, so it is rethrown unchecked.
		 */
		public void deleteAnchor(Sheet sheet, boolean floatsOver) { 
	        if (floatsOver)
	            sheet.m_anchors.delete(this);
	        else
                try {
                	owner.shapeImpl.m_dg.deleteShape(owner.shapeImpl);
                } catch (MissingImageMapException ex) { throw new WrappedRuntimeException(ex); }
		}

        /**
         * No R-tree bookkeeping is kept: the add and remove hooks do nothing and rtGetNode returns
         * null.
         */
        public void rtOnAdd(RTree rt) {}

        public void rtOnRemove(RTree rt) {}

        public RTree.Node rtGetNode()
        			{ return null; }

        public RTree.Item.EType rtGetType()
        			{ return getType(); }

		public long rtGetUnionArea(RTree.Item item) {
			// Area and rectangle queries all delegate to the current client anchor.
			return owner.getClientAnchor().rtGetUnionArea(item);
		}

		public long rtGetIntersectionArea(RTree.Item item) {
			return owner.getClientAnchor().rtGetIntersectionArea(item);
		}

		public long rtGetArea() {
			return owner.getClientAnchor().rtGetArea();
		}

		public void rtGetRect(LongRect g) {
			owner.getClientAnchor().rtGetRect(g);
		}

		public long rtGetUnionArea(LongRect rect) {
			return owner.getClientAnchor().rtGetUnionArea(rect);
		}

		public void rtUnion(LongRect rect) {
			owner.getClientAnchor().rtUnion(rect);
		}

		public boolean rtIntersects(LongRect rect) {
			return owner.getClientAnchor().rtIntersects(rect);
		}

		public boolean rtIsContainedBy(LongRect rect) {
			return owner.getClientAnchor().rtIsContainedBy(rect);
		}

		public boolean rtContains(LongPoint p) {
			return owner.getClientAnchor().rtContains(p);
		}
	} // class AnchorImpl
}
