/*
 * Wraps a drawing shape as a sheet element. setShape classifies the shape into objectCode and
 * picks up its control object, whose formulas this wrapper exposes, recalculates and marks as
 * used. The wrapper also holds sheet-side flags and linked data. Copying goes through
 * SharedCopyable, mapping the shape and the control object into the copy context. Its inner
 * CellAnchor lets sheet fixup move, size, crop and query the shape by delegating to the shape's
 * client anchor, and it invalidates the shape's layout after each change. The same anchor also
 * serves as an RTree item and as a link in hit lists.
 */
package com.mirafen.ss;

import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.drawing.GroupShapeImpl;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.paint.LongPoint;
import com.mirafen.paint.RTree;
import com.mirafen.paint.LongRect;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.NotImplementedException;
import com.mirafen.util.SharedCopyable;
import com.mirafen.util.WrappedException;

public class ShapeWrapper extends SharedCopyable implements SheetElement, ChartAccess
{
	/**
	 * The single anchor view of this wrapper; it carries no cell range of its own and reads the
	 * shape's client anchor on each call.
	 */
	private AnchorImpl anchor = new AnchorImpl();

	/**
	 * Last client anchor read by getClientAnchor; the shape's anchor is re-read on every call, so
	 * this field only mirrors it.
	 */
	ClientAnchorImpl fromDrawingClient;

	/**
	 * Built lazily by getGRObject and not assigned by sharedCopy.
	 */
	private GRObject grObject;

	// Object class code.
	
	public short objectCode;

	// Worksheet shape, ID.
	
	public int			m_nID;

	// Flags that default to on.
	
	boolean visible;

	// Excluded from copying with cells when set.
	
	public boolean alwaysLocked;

	// The shape's lock flag, which applies while the sheet is protected.

	public boolean locked = true;

	public boolean enabled;
	boolean selectable;

	ShapeImpl shape;
	SheetDrawingObject drawingObject;

	int sequence;

	/**
	 * Set together with linkedClient by setLinkedData; markFormulasUsed expects linkedClient to be
	 * non-null whenever this is.
	 */
	byte[] linkedData;
	Formula		linkedClient;

	ShapeWrapper()
	{
		m_nID = -1;

		selectable = true;
		enabled = true;
		visible = true;
		alwaysLocked = false;
	}

	public ShapeWrapper(ShapeImpl shape)
	{
		this();
		setShape(shape);
	}
	
	protected ShapeWrapper(ShapeWrapper src, ComputeContext context)
	{
		super(src, context);
		
		// Requires a non-null source shape; the control object is copied only when present, so a
		// plain shape stays without one.
		shape = (ShapeImpl) src.shape.getDstCopy(context);
		drawingObject = (src.drawingObject != null) ?
				(SheetDrawingObject) src.drawingObject.getDstCopy(context) : null;
	}
	
	@Override
	protected Copyable sharedNewInstance(ComputeContext context)
	{
		return new ShapeWrapper(this, context);
	}
	
	public CellAnchor getAnchor()
	{
		return anchor;
	}

	@Override
	protected void sharedCopy(CopySource source, ComputeContext context)
	{
		// Copies every flag, plus the shape and the control object through the context; grObject,
		// the linked data, sequence and the cached client anchor are left untouched.
		ShapeWrapper src = (ShapeWrapper) source;
		
		objectCode = src.objectCode;		
		m_nID = src.m_nID;
		visible = src.visible;
		alwaysLocked = src.alwaysLocked;
		locked = src.locked;
		enabled = src.enabled;
		selectable = src.selectable;
		shape = (ShapeImpl) Helpers.getDstCopy(src.shape, context);
		drawingObject = (SheetDrawingObject) Helpers.getDstCopy(src.drawingObject, context);
	}
	
	/**
	 * Built once and cached. A com.mirafen.spreadsheet.ChartShape gets a GRChart, and anything else gets a GRObject over
	 * the shape. Later changes to drawingObject do not change the cached object.
	 */
	public GRObject getGRObject()
	{
		if (grObject == null)
		{
			if (drawingObject != null && drawingObject instanceof com.mirafen.spreadsheet.ChartShape)
				grObject = new GRChart((com.mirafen.spreadsheet.ChartShape) drawingObject);
			else
				grObject = new GRObject(shape);
		}
		
		return grObject;
	}

	final Sheet getSheet()
	{
		// Finds the sheet through the client of the drawing that holds the shape, so the shape
		// must already belong to a drawing.
		return Sheet.fromDrawingClient(shape.m_dg.getClient());
	}

	public int getID()
	{
		return m_nID;
	}

	public Formula getFormula(int index)
	{
		// Only a control object has formulas; a plain shape reports none, so getFormulaCount is 0
		// and lookups return null.
		return (drawingObject != null) ?
			drawingObject.getFormula(index) :
			null;
	}

	public FormulaContainer getFormulaContainer(int index)
	{
		return (drawingObject != null) ?
			drawingObject.getFormulaContainer(index) :
			null;
	}

	public int getFormulaCount()
	{
		return (drawingObject != null) ?
			drawingObject.getFormulaCount() :
			0;
	}

	public void setAlwaysLocked( boolean v )
	{
		alwaysLocked = v;
	}
	
	public boolean isPrint()
	{
		// The print flag is kept as boolean property 959 on the shape itself, not in this wrapper.
		return shape.getBool((short) 959);
	}
	
	public void setPrint(boolean v)
	{
		shape.putBool((short) 959, v);
	}
	
	//---------------------------------------------------------------------------
	// Set shape data.
	//---------------------------------------------------------------------------

	public void setShape(ShapeImpl shape)
	{
		this.shape = shape;
		// Unmatched types and shape kinds keep the default code 30.
		objectCode = 30;

		// Type 1 maps by shape kind, so kind 19 gives code 4 and kind 5 keeps 30; type 2 takes the
		// control type of a SheetDrawingObject and adopts it as the control object; types 3 and 4
		// use fixed codes.
		switch (shape.m_eType)
		{
			case 1:
				switch (shape.m_eShape)
				{
					case 0:
						objectCode = 2;
						break;

					case 1:
						objectCode = 3;
						break;

					case 2:
						objectCode = 1;
						break;

					case 3:
						objectCode = 6;
						break;

					case 4:
						objectCode = 25;
						break;

					case 9:
						objectCode = 9;
						break;

					case 19:
						objectCode = 4;
						break;
				}
				break;

			case 2:
				if (shape instanceof SheetDrawingObject)
				{
					drawingObject = (SheetDrawingObject) shape;
					objectCode = drawingObject.m_eControl;
				}
				break;

			case 3:
				objectCode = 8;
				break;

			case 4:
				objectCode = 0;
				break;
		}
	}
	
	public ClientAnchorImpl getClientAnchor()
	{
		ShapeRegion impl = shape.getClientAnchorReadOnly();
		// The cast requires the shape's client anchor to be a ClientAnchorImpl, and fails with
		// ClassCastException otherwise.
		if (fromDrawingClient != impl)
		{
			fromDrawingClient = (ClientAnchorImpl) impl;
		}
			
		return fromDrawingClient;
	}
	
	//---------------------------------------------------------------------------
	// Recalculation.
	//---------------------------------------------------------------------------

	void recalc()
	{
		if (drawingObject != null)
		{
			drawingObject.recalc();
		}
	}

	//---------------------------------------------------------------------------
	// Font info.
	//---------------------------------------------------------------------------

	public void applyFontsAsUsed()
	{
		shape.setFontsAsUsed();
	}

	public void markFormulasUsed(short action)
	{
		// A plain shape marks its own formulas, last index first, and each one must be non-null. A
		// group marks nothing of its own and passes the action to each child's wrapper, recursing
		// through nested groups.
		if (!shape.isGroup())
		{
			for (int n = getFormulaCount(); n-- > 0;)
			{
				getFormula(n).setUsed();
			}
		}
		else
		{
			GroupShapeImpl groupShape = (GroupShapeImpl) shape;

			for (int i = 0; i < groupShape.getShapeCount(); i++)
			{
				ShapeImpl shape = groupShape.getShapeImpl(i);
				shape.m_cd.markFormulasUsed(action);
			}
		}

		if (linkedData != null)
		{
			getSheet().getBook();

			linkedClient.setUsed();
		}

		// The linked calc formula is marked as used as well.

		Formula calcLinked = shape.getLinkedCalcformula();

		if (calcLinked != null)
		{
			calcLinked.setUsed();
		}
	}

	void setLinkedData(byte[] data, Formula client)
	{
		linkedData = data;
		linkedClient = client;
	}

	byte[] getLinkedData()
	{
		return linkedData;
	}
	
	Formula getLinkedClient()
	{
		return (linkedClient);
	}
	
	private class AnchorImpl extends CopyableBase implements CellAnchor
	{
	    ShapeWrapper getOwner() { return ShapeWrapper.this; }
		
		// COPYING.

		@Override
		public Copyable newInstance(ComputeContext context)
		{
			// A new anchor is made by creating a new shape and returning that shape's wrapper
			// anchor, so anchors are copied together with their shapes.
			return ((ShapeImpl) shape.newInstance(context)).m_cd.getAnchor();
		}

		@Override
		public void copy(CopySource source, ComputeContext context)
		{
			// Copies the source owner's shape into this shape and maps its control object,
			// replacing this wrapper's one.
			ShapeWrapper asw = ((AnchorImpl) source).getOwner();
			shape.copy(asw.shape, context);
			drawingObject = (asw.drawingObject != null) ?
					(SheetDrawingObject) asw.drawingObject.getDstCopy(context) : null;
		}

		public EAnchorType getType()
		{
			return (eShape);
		}

		public CellAnchor getClonedAnchor(ComputeContext context)
		{
			// Undo contexts reuse this anchor as is; otherwise the anchor of the shape's copy in
			// the context is returned.
			if (context.isUndo())
				return this;
			
			ShapeWrapper clone = ((ShapeImpl) shape.getDstCopy(context)).m_cd;
			
			return (clone.getAnchor());
		}

		public CellAnchor cloneAtOffset(ComputeContext context, int offsetX, int offsetY)
		{
				final CellAnchor clone = (CellAnchor) clone(context);
				clone.offset(offsetX, offsetY);
				return (clone);
		}

		public HitTestableShape getCellDecoration()
		{
			return (drawingObject != null) ?
					drawingObject.getCellDecoration() :
					null;
		}

		// REPLICATION.

		public CellAnchor replicate(Axis axis, boolean isSimpleReplicate)
		{
			// Shapes do not replicate: replicate gives null and replicatesWithCells gives false.
			return (null);
		}

		//-----------------------------------------------------------------
		// FIXUP: Moving.
		//-----------------------------------------------------------------

		public void offset(int drow, int dcol)
		{
			// Each move, size or crop goes to the client anchor and then invalidates the shape's
			// layout, so the drawn position is recomputed from the new cells.
			getClientAnchor().add(drow, dcol);
			shape.invalidateObjLayout();
		}

		//-----------------------------------------------------------------
		// FIXUP: Sizing.
		//-----------------------------------------------------------------

		public void addSize(int drow, int dcol)
		{
			getClientAnchor().addSize(drow, dcol);
			shape.invalidateObjLayout();
		}

		public void cropTop( int row )
		{
			getClientAnchor().cropTop( row );
			shape.invalidateObjLayout();
		}

		public void cropLeft( int col )
		{
			getClientAnchor().cropLeft( col );
			shape.invalidateObjLayout();
		}

		public void cropBottom( int row )
		{
			getClientAnchor().cropBottom( row );
			shape.invalidateObjLayout();
		}

		public void cropRight( int col )
		{
			getClientAnchor().cropRight( col );
			shape.invalidateObjLayout();
		}

		//-----------------------------------------------------------------
		// FIXUP: Fragments (not supported).
		//-----------------------------------------------------------------

		public void startFragment(int row1, int col1, int row2, int col2)
		{
			// Fragments are unsupported and throw, consistent with fragmentOnPartialChange
			// returning false.
			throw new NotImplementedException();
		}

		public void finishFragment()
		{
			throw new NotImplementedException();
		}

		//-----------------------------------------------------------------
		// FIXUP: Query.
		//-----------------------------------------------------------------

		public boolean intersects( int row1, int col1, int row2, int col2 )
		{
			return getClientAnchor().intersects( row1, col1, row2, col2 );
		}

		public boolean isContainedBy(int row1, int col1, int row2, int col2)
		{
			return getClientAnchor().isContainedBy(row1, col1, row2, col2);
		}

		public int getRow1()
		{
			return getClientAnchor().getRow1();
		}

		public int getCol1()
		{
			return getClientAnchor().getCol1();
		}

		public int getRow2()
		{
			return getClientAnchor().getRow2();
		}

		public int getCol2()
		{
			return getClientAnchor().getCol2();
		}

		public TArea getRangeDirect()
		{
			return getClientAnchor();
		}

		//-----------------------------------------------------------------
		// FIXUP: Preparing for remap of planned fixup.
		//-----------------------------------------------------------------

		/**
		 * Invalidates the shape and prepares its anchor when the coming
		 * fixup affects it.
		 * @param fixupRows Indicates whether rows are being fixed.
		 * @param fixupCols Indicates whether columns are being fixed.
		 * @return boolean True if anything at all was required.
		 */
		public boolean prepareForFixup(boolean fixupRows, boolean fixupCols, int numRows, int numCols)
		{
			boolean required = false;

			ClientAnchorImpl anchor = getClientAnchor();

			// Fixup is needed when the end row or column reaches the limit, or when a single-row
			// or single-column anchor sits at limit - 1 or beyond. For example, with numRows 100,
			// rows 98 to 99 need nothing, while a single-row anchor at row 99 does, since 99 >=
			// 100 - 1.
			if ((fixupRows && anchor.getRow2() >= numRows) ||
				(fixupCols && anchor.getCol2() >= numCols) ||
				(fixupRows && anchor.isSingleRow() && anchor.getRow1() >= numRows - 1) ||
				(fixupCols && anchor.isSingleCol() && anchor.getCol1() >= numCols - 1))
			{
				required = true;
				shape.invalidate();
			}

			// The shape is already invalidated; the anchor is prepared with the sheet found
			// through the drawing's client.
			if (required)
			{
				Sheet sheet = Sheet.fromDrawingClient(shape.m_dg.getClient());
				anchor.prepareForFixup(sheet);
			}

			return (required);
		}

		//-----------------------------------------------------------------
		// FIXUP: Fixup.
		//-----------------------------------------------------------------

		/**
		 * Does fixup after references have been remapped.
		 * @param fixupRows Indicates whether rows are being fixed.
		 * @param fixupCols Indicates whether columns are being fixed.
		 */
		public void fixup(boolean fixupRows, boolean fixupCols, int numRows, int numCols)
		{
			ClientAnchorImpl anchor = getClientAnchor();

			// Only anchors whose end row or column reaches the limit are fixed, and then the
			// shape's layout is invalidated.
			if ((fixupRows && anchor.getRow2() >= numRows) || (fixupCols && anchor.getCol2() >= numCols))
			{
				Sheet sheet = Sheet.fromDrawingClient(shape.m_dg.getClient());
				anchor.fixup(sheet);
				shape.invalidateObjLayout();
			}
		}

		//-----------------------------------------------------------------
		// FIXUP: Policies.
		//-----------------------------------------------------------------

		public boolean movesWithCells()
		{
			return (!getClientAnchor().m_bDontMove);
		}

		public boolean sizesWithCells(boolean planCopying)
		{
			return (!getClientAnchor().m_bDontSize);
		}

		public boolean sizesWithPrepend(boolean planCopying)
		{
			return (false);
		}

		public boolean sizesWithAppend(boolean planCopying)
		{
			return (false);
		}

		public boolean prependsByDefault(boolean planCopying)
		{
			return (false);
		}

		public boolean appendsByDefault(boolean planCopying)
		{
			return (false);
		}

		public boolean copiesWithCells(short plan)
		{
			// A shape named delete never copies; otherwise it copies only for plan 7, and only
			// when it is not alwaysLocked and moves with cells.
			CharBuffer xBuffer = new CharBuffer(shape.getName());

			if (xBuffer != null && xBuffer.equals("delete"))
				return (false);

			ClientAnchorImpl anchor = getClientAnchor();
			return (plan == 7 && !alwaysLocked && !anchor.m_bDontMove);
		}

		public boolean floatsOverCells()
		{
			ClientAnchorImpl anchor = getClientAnchor();

			// The anchor floats unless it is fixed in place yet sizes with cells: dontMove true
			// with dontSize false gives false, and every other pair gives true.
			return (!anchor.m_bDontMove || anchor.m_bDontSize);
		}

		public boolean diesWithCells(short plan)
		{
			// A shape named delete, or a ComboCell used by a filter, never dies; anything else
			// dies only for plan 7.
			CharBuffer xBuffer = new CharBuffer(shape.getName());

			if (xBuffer != null && xBuffer.equals("delete"))
				return (false);

			if ((shape instanceof ComboCell))
			{
				ComboCell objCell = (ComboCell) shape;

				if (objCell.isUsedByFilter())
				{
					return (false);
				}
			}
			return (plan == 7);
		}

		public boolean fragmentOnPartialChange()
		{
			return (false);
		}

		public boolean replicatesWithCells(Axis axis)
		{
			return (false);
		}

		//-----------------------------------------------------------------
		// FIXUP: Editing policy.
		//-----------------------------------------------------------------

		public boolean isProtected()
		{
			// Editing counts as protected whenever the owning sheet reports isAllowed(1) as false.
			return (!getSheet().isAllowed(1));
		}

		//-----------------------------------------------------------------
		// FIXUP: Handling results pre/post fixup reference changes.
		//-----------------------------------------------------------------

		public void checkMove(Params move)
		{
		}

		/**
		 * These check hooks, like checkMove, do nothing for shapes, so fixup results need no
		 * further checks here.
		 */
		public void checkSize(Params addSize)
		{
		}

		public void checkCopy(Params move)
		{
		}

		public void checkDie(Params die)
		{
		}

		public void checkPartialChange(Params move)
		{
		}

		public void checkShear(Params move)
		{
		}

		public void checkEditCut(Params move)
		{
		}

		public void checkEditCopy(Params move)
		{
		}

		public void checkReplicate(Params move)
		{
		}

		//--------------------------------------------------------------------------
		// EFFICIENT FIXUP.
		//--------------------------------------------------------------------------

		// MANAGE HIT INTERFACE. Support an efficient linked-list among hit objects.

		private CellAnchor firstHit;

		public final void clearHits()
		{
			// firstHit is this anchor's link to the next anchor in a singly linked hit list.
			// clearHits unlinks every anchor after this one and then its own link, so calling it
			// on the head dissolves the whole list.
			CellAnchor hit = firstHit;

			while (hit != null)
			{
				CellAnchor next = hit.getNextHit();
				hit.setNextHit(null);
				hit = next;
			}

			firstHit = null;
		}

		public void setNextHit(CellAnchor anchor)
		{
			firstHit = anchor;
		}

		public CellAnchor getNextHit()
		{
			return (firstHit);
		}

		/** Adds this anchor to the sheet's anchors, or its shape to the drawing. */
		public void insertAnchor(Sheet sheet, boolean editedText)
		{
			if (editedText)
				sheet.m_anchors.insert(this);
			else
				shape.m_dg.addShape(shape);
		}

		/** Removes this anchor from the sheet's anchors, or its shape from the drawing. */
		public void deleteAnchor(Sheet sheet, boolean editedText)
		{
			if (editedText)
				sheet.m_anchors.delete(this);
			else
				try
				{
					// The checked MissingImageMapException is rethrown inside WrappedException, so
					// this method needs no throws clause.
					shape.m_dg.deleteShape(shape);
				}
				catch (MissingImageMapException e)
				{
					throw new WrappedException(e);
				}
		}

		//--------------------------------------------------------------------------
		// RTREE.
		//--------------------------------------------------------------------------
		
		public void rtOnAdd( RTree tree )
		{
		}
		
		public void rtOnRemove( RTree tree )
		{
		}
		
		public RTree.Node rtGetNode()
		{
		    // The anchor keeps no tree node, and add and remove notifications are ignored.
		    return null;
		}
		
		/** Returns the type. */
		public RTree.Item.EType rtGetType()
		{
		    return getType();
		}
		
	    public long rtGetUnionArea(RTree.Item b)
	    {
			// All geometry is read from the current client anchor on each call, so the RTree sees
			// the shape's present cells.
			return (getClientAnchor().rtGetUnionArea(b));
	    }
	    
	    public long rtGetIntersectionArea(RTree.Item b)
	    {
	        return (getClientAnchor().rtGetIntersectionArea(b));
	    }

		public long rtGetArea()
		{
			return (getClientAnchor().rtGetArea());
		}

		public boolean rtContains( LongPoint b )
		{
		    return getClientAnchor().rtContains(b);
		}

		public void rtGetRect(LongRect outRect)
		{
			ClientAnchorImpl anchor = getClientAnchor();
			anchor.rtGetRect(outRect);
		}
		
		public long rtGetUnionArea(LongRect area)
		{
			return (getClientAnchor().rtGetUnionArea(area));
		}
		
		public void rtUnion(LongRect io_rec)
		{
			ClientAnchorImpl anchor = getClientAnchor();
			anchor.rtUnion(io_rec);
		}
		
		public boolean rtIntersects( LongRect rectB )
		{
			return getClientAnchor().rtIntersects(rectB);
		}
		
		public boolean rtIsContainedBy( LongRect rectB )
		{
			return getClientAnchor().rtIsContainedBy(rectB);
		}
	}
}
