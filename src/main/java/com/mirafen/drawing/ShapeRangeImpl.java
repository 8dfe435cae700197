/*
 * Wraps a list of drawing shapes in the API object handed to callers and runs each call against
 * the shapes of one drawing container. Each API call takes the container's lock, works either on
 * every shape, on the single shape or on the last one, then releases the lock. When built from a
 * selection, the focus shape is stored last, so single-value getters such as getType,
 * getZOrderPosition and isHorizontalFlip report the focus shape. The outer class also groups,
 * regroups and ungroups its shapes within the container, and keeps its typed shapes array in step
 * with the base list's storage.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.util.Array;
import com.mirafen.util.Resources;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * Implementation of a shape range.
 */
public class ShapeRangeImpl extends Array
{
/**
 * Inner class implementing the ShapeRange interface.
 */	
	public class API implements ShapeRange
	{
		
		/**
		 * Outer range whose shapes and container every API call reads.
		 */
		final private ShapeRangeImpl owner;

		//************************************************************************
		// Constructor
		//************************************************************************

		public API ()
		{

			owner = ShapeRangeImpl.this;

		}

		//************************************************************************
		// Public Methods
		//************************************************************************

		public void bringForward () throws com.mirafen.util.NotAllowedException, CellException
		{

			// getShape, called in the loop, takes and releases the lock again within this outer
			// hold.
			getLock ();

			try
			{
				for (int i = 0; i < owner.getSize (); i++)
				{

					getShape (i).bringForward ();

				}
			} finally { releaseLock (); }

		}

		public void bringToFront () throws com.mirafen.util.NotAllowedException, CellException
		{

			getLock ();

			try
			{
				for (int i = 0; i < owner.getSize (); i++)
				{

					getShape (i).bringToFront ();

				}
			} finally { releaseLock (); }

		}

		/**
		 * True as soon as any shape allows the change; an empty range gives false.
		 */
		public boolean canChangeType ()
		{

			getLock ();

			for (int i = 0; i < owner.getSize (); i++)
			{

				try
				{

				   if (getShape (i).canChangeType ())
				   {
					   releaseLock ();
				   	   return true;
				   }

				} catch (com.mirafen.util.BadIndexException ex)
				{

				   releaseLock ();
				   return false;

				}

			}

			releaseLock ();
			return false;

		}

		public boolean canFlip ()
		{

			getLock ();

			for (int i = 0; i < owner.getSize (); i++)
			{

				try
				{

					if (getShape (i).canFlip ())
					{
						releaseLock ();
						return true;
					}

				} catch (com.mirafen.util.BadIndexException ex)
				{
					releaseLock ();
					return false;
				}

			}

			releaseLock ();
			return false;

		}

		public boolean canRegroup ()
		{

			getLock ();

			// Asks the container rather than the shapes, so the result does not depend on which
			// shapes are in the range.
			boolean bResult = owner.container.hasRegroupItems () ;

			releaseLock ();

			return bResult;


		}

		public boolean canUngroup ()
		{

			getLock ();

			for (int i = 0; i < owner.getSize (); i++)
			{

				try
				{

					 if (getShape (i).canUngroup ())
					 {
						releaseLock ();
						return true;
					 }

				} catch (com.mirafen.util.BadIndexException ex)
				{
					releaseLock ();
					return false;
				}

			}

			releaseLock ();
			return false;

		}

		public void delete () throws com.mirafen.util.NotAllowedException, ShapeException, CellException
		{

			getLock ();

			// Shapes inside a group can't be deleted through a range
			for (int i = 0; i < owner.getSize (); i ++)
				if (! owner.shapes[i].isTopLevel ())
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByGroupedShape); }

			// Runs only after the first loop has checked every shape, so a range with any grouped
			// shape deletes nothing.
			for (int i = 0; i < owner.getSize (); i ++)
				owner.shapes[i].delete ();

			releaseLock ();

		}

		public void flipHorizontal () throws CellException
		{

			getLock ();

			for (int i = 0; i < owner.getSize (); i ++)
				owner.shapes[i].flipHorizontal ();

			releaseLock ();

		}

		public void flipVertical () throws CellException
		{

			getLock ();

			for (int i = 0; i < owner.getSize (); i ++)
				owner.shapes[i].flipVertical ();

			releaseLock ();

		}

		public AutoShapeType getAutoShapeType () throws CellException
		{

			getLock ();

			// The last shape decides the result, which is the focus shape when the range was
			// loaded from a selection.
			AutoShapeType result = lastShape ().getAPI ().getAutoShapeType ();

			releaseLock ();
			return result;

		}

		public ShapeFormat getFormat ()
		{

			getLock ();
			ShapeFormatBase result = null;

			try
			{

				// Builds a new format through the container's client and fills it from this range;
				// any CellException here makes the result null.
				result = (ShapeFormatBase) owner.container.getClient ().createShapeFormat (owner.container.m_dgg);
				result.loadFrom (owner);

			} catch (CellException ex) { result = null; }

			releaseLock ();
			return (ShapeFormat) result;

		}

		public int getID () throws ShapeException
		{

			getLock ();
			// Only a one-shape range has an ID; an empty or multi-shape range throws.
			if (owner.getSize () != 1)
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }

			int result = owner.shapes [0].getID ();

			releaseLock ();
			return result;

		}

		public void getLock ()
		{

			owner.container.getLock ();

		}

		public String getName () throws ShapeException, CellException
		{

			getLock ();
			if (owner.getSize () != 1)
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }

			String result = owner.shapes [0].getAPI ().getName ();

			releaseLock ();
			return result;

		}

		public com.mirafen.drawing.Shape getShape (int shapeIndex) throws com.mirafen.util.BadIndexException
		{

			getLock ();
			if (shapeIndex < 0 || shapeIndex >= owner.getSize ())
				 { releaseLock (); throw new com.mirafen.util.BadIndexException (); }

			Shape result = owner.shapes [shapeIndex].getAPI ();

			releaseLock ();
			return result;

		}

		public ShapeAnchor getShapeAnchor ()
		{

			getLock ();
			// The union of all shape anchors, which needs at least one shape.
			ShapeRegion clientAnchor = owner.getClientAnchor ();

			ShapeAnchor result = owner.container.getClient().getShapeAnchor (clientAnchor);

			releaseLock ();
			return result;

		}

		public int getShapeCount ()
		{

			getLock();
			int result = owner.getSize ();

			releaseLock ();
			return result;

		}

		public String getText () throws ShapeException, CellException
		{

			getLock();
			if (owner.getSize () != 1)
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }

			String result = owner.shapes [0].getAPI ().getText ();

			releaseLock ();
			return result;

		}

		public ShapeFlagValue getType () throws CellException
		{

			getLock();
			ShapeFlagValue result = lastShape ().getAPI ().getType ();

			releaseLock ();
			return result;

		}

		public int getZOrderPosition () throws CellException
		{

			getLock ();
			int result = lastShape ().getZOrderPosition ();

			releaseLock ();
			return result;

		}

		public boolean hasText () throws ShapeException, CellException
		{

			getLock(); 
			if (owner.getSize () != 1)
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }

			boolean result = owner.shapes[0].getAPI ().hasText ();

			releaseLock ();
			return result;

		}

		public boolean isAllowChanges ()
		{

			getLock ();

			try
			{

				// Each shape is checked through the client; the first ShapeException gives false,
				// and an empty range gives true.
				for (int i = 0; i < owner.getSize (); i ++)
					owner.container.getClient ().checkAllowChanges (owner.shapes [i]);

			} catch (com.mirafen.util.ShapeException ex)
			{
				releaseLock ();
				return false;
			}

			releaseLock ();
			return true;

		}

		public boolean isAllowSelection ()
		{

			getLock ();

			try
			{

				for (int i = 0; i < owner.getSize (); i ++)
					owner.container.getClient ().checkAllowSelection (owner.shapes [i], (short) 0);

			} catch (com.mirafen.util.ShapeException ex) {
				releaseLock ();
				return false;
			}

			releaseLock ();
			return true;

		}

		public boolean isAllowText () throws ShapeException, CellException
		{

			getLock ();
			if (owner.getSize () != 1)
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }

			boolean result = owner.shapes [0].getAPI ().isAllowText ();

			releaseLock ();
			return result;

		}

		public boolean isHorizontalFlip ()
		{

			getLock ();
			boolean result = lastShape ().isHorizontalFlip ();

			releaseLock ();
			return result;

		}

		public boolean isVerticalFlip ()
		{

			getLock ();
			boolean result = lastShape ().isVerticalFlip ();

			releaseLock ();
			return result;

		}

		public void releaseLock ()
		{

			owner.container.releaseLock ();

		}

		public void sendBackward () throws com.mirafen.util.NotAllowedException, CellException
		{

			getLock ();

			try
			{
				// Walks from the last shape down to the first, the reverse of bringForward's
				// order.
				for (int i = owner.getSize (); i -- > 0; )
				{

					getShape (i).sendBackward ();

				}
			} finally { releaseLock (); }

		}

		public void sendToBack () throws com.mirafen.util.NotAllowedException, CellException
		{

			getLock ();

			try
			{
				for (int i = owner.getSize (); i -- > 0; )
				{

					getShape (i).sendToBack ();

				}
			} finally { releaseLock (); }

		}

		public void setAutoShapeType (AutoShapeType autoShapeType)
		{
			getLock ();

			for (int i = 0; i < owner.getSize (); i ++)
				owner.shapes[i].getAPI ().setAutoShapeType (autoShapeType);

			releaseLock ();

		}

		public void setFormat (ShapeFormat format)
		{

			getLock ();
			((ShapeFormatBase)format).applyTo (owner);
			// Marks the container as changed once for the whole range after the format is applied.
			owner.container.setModified ();

			releaseLock ();

		}

		public void setName (String name) throws ShapeException, CellException
		{

			getLock ();
			if (owner.getSize () == 1)
				owner.shapes [0].getAPI ().setName (name);
			else
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }

			releaseLock ();

		}

		public void setRotation (double rotation) throws com.mirafen.util.NotAllowedException
		{

			getLock ();
			for (int i = 0; i < owner.getSize (); i ++)
				owner.shapes[i].setRotation (rotation);

			releaseLock ();

		}

		public void setShapeAnchor (ShapeAnchor shapeAnchor) throws CellException
		{

			getLock ();
			// More than one shape throws, exactly one takes the new anchor converted by the client
			// from its current one, and an empty range does nothing.
			if (owner.getSize () > 1)
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }
			else
			if (owner.getSize () == 1)
				owner.shapes [0].setClientAnchorDirect (owner.container.getClient ().getClientAnchor (
					owner.shapes [0].getClientAnchorReadOnly (), shapeAnchor));

			releaseLock ();

		}

		public void setText (String text) throws ShapeException, CellException
		{

			getLock ();

			if (owner.getSize () == 1)
				owner.shapes [0].getAPI ().setText (text);
			else
				{ releaseLock (); throw new ShapeException (ShapeException.eNotSupportedByShapeRange); }

			releaseLock ();

		}

		public short setZOrder (ZOrder zOrder) throws com.mirafen.util.NotAllowedException, CellException
		{

			getLock ();
			short result = lastShape ().getAPI ().setZOrder (zOrder);

			releaseLock ();
			return result;

		}
		
		/**
		 * Checks the shapes from last to first without taking the lock here; a CellException ends
		 * the search with false.
		 */
		public boolean isTypeInRange (ShapeFlagValue type)
		{
			try
			{
				for (int i = owner.getSize (); i -- > 0; )
				{
					if (getShape (i).getType () == type)
						return true;
				}
			} catch (CellException ce) { }
			
			return false;
		}
		
		public boolean isRangeAllType (ShapeFlagValue type)
		{
			try
			{
				for (int i = owner.getSize (); i -- > 0; )
				{
					if (getShape (i).getType () != type)
						return false;
				}
			} catch (CellException ce) { return false; }
			
			// Reached only when no shape differed, so an empty range gives false rather than true.
			return owner.getSize () > 0;
		}

		public boolean isRangeAllAutoShapeType (AutoShapeType autoShapeType)
		{
			try
			{
				for (int i = owner.getSize (); i -- > 0; )
				{
					if (getShape (i).getAutoShapeType () != autoShapeType)
						return false;
				}
			} catch (CellException ce) { return false; }
			
			return owner.getSize () > 0;
		}
		
		public String getDescription ()
		{
			getLock ();
			try
			{
				// Default resource string, replaced below when all shapes are pictures, or all are
				// autoshapes with a separate string when every one is a text box.
				int resStringID = 1073741839;
				if (isRangeAllType (PaneHost.ePicture))
					resStringID = 1073741840;
				else if (isRangeAllType (PaneHost.eAutoShape))
				{
					if (isRangeAllAutoShapeType (AutoShapeTypes.eShapeTextBox))
						resStringID = 1073741842;
					else
						resStringID = 1073741841;
				}
				
				// The resources come from the drawing group of the container, and any failure in
				// the lookup gives null.
				Resources res = Resources.getResources (owner.container.m_dgg.getGroup ());
				
				String result = res.getString (resStringID);
				releaseLock ();
				return result;
				
			} catch (Throwable t)
			{
				releaseLock ();
				return null;
			}
		}
		
		public ShapeRangeImpl getShapeRangeImpl () { return owner; }

		//************************************************************************
		// Private Methods
		//************************************************************************

		private ShapeImpl lastShape () { return owner.shapes[owner.getSize () - 1]; }

	}

	//************************************************************************
	// Instance Variables
	//************************************************************************

	ShapeImpl [] shapes;
	/**
	 * Drawing whose lock, client and shape list the range works against.
	 */
	ShapeDrawing container;
	
	/**
	 * Created once per range by createAPI and returned by getAPI.
	 */
	private API api;

	public CopyableNode newInstance (UndoContext context)
	{
		return new ShapeRangeImpl ((ShapeDrawing) container.getDstCopy (context));
	}

	void loadSelection (SelectionManager selection)
	{
		// Clears first so that reloading replaces the shapes rather than adding to them.
		clear ();

		ShapeImpl focus = selection.getFocus ();
		
		for (int i = 0; i < selection.getSelectionCount (); i ++)
		{
			ShapeImpl sh = selection.getSelection (i);
			if (sh != focus)
				add (sh);
		}
		
		// Added after the loop so the focus sits last; a null focus leaves only the other selected
		// shapes.
		if (focus != null)
			add (focus);
	}
	
	public void createAPI () { api = new API (); }
	/**
	 * Only works for ranges handed out by getAPI, since any other ShapeRange fails the cast.
	 */
	public static ShapeRangeImpl fromShapeRange (ShapeRange sr) { return ((API) sr).getShapeRangeImpl (); }

	//************************************************************************
	// Public Methods
	//************************************************************************

	public ShapeRangeImpl (ShapeDrawing container)
	{

		// The ShapeImpl class is looked up once and kept in a static field for later ranges.
		super (shapeImplClass == null ? (shapeImplClass = classForName("com.mirafen.drawing.ShapeImpl")) : shapeImplClass);
		this.container = container; 
		createAPI ();

	}

	public ShapeRangeImpl (SelectionManager selection)
	{

		super (shapeImplClass == null ? (shapeImplClass = classForName("com.mirafen.drawing.ShapeImpl")) : shapeImplClass);
		this.container = selection.drawing;
		createAPI ();
		loadSelection (selection);

	}

	public ShapeRange getAPI () { return api; }

	public ShapeRegion getClientAnchor ()
	{

		// Clones the first anchor so the union does not change that shape's own anchor.
		ShapeRegion result = (ShapeRegion) shapes[0].getClientAnchorReadOnly ().clone (container.m_dgg.getNullCopyInfo ());

		for (int i = 1; i < getSize (); i ++)
		{

			result.union (shapes[i].getClientAnchorReadOnly ());

		}

		return result;

	}

	public ShapeImpl groupShapes (AnchorUpdater context) throws com.mirafen.util.NotAllowedException, CellException 
	{

 		container.getClient ().checkAllowNewShapes ();

		// Stays at the shape count, placing the group at the end, if no contained shape is found.
		int proposedZOrder = container.getShapeCount ();
		GroupShapeImpl result = new GroupShapeImpl (container);

		for (int i = 0; i < container.getShapeCount (); i ++)
		{

			ShapeImpl sh = container.getShapeImpl (i);
			if (sh == null)
				continue;

			if (contains (sh))
			{

				// Ends as the index of the last contained shape after earlier ones were removed:
				// with contained shapes at 2 and 5, removing 2 moves 5 to 4, so the group goes in
				// at 4.
				proposedZOrder = i;
				// removing the shape shifts the following ones down, so step back
								container.getPatriarchGroupShape ().m_shapes.delete (i --, 1);
				result.addShape (sh, context);

			}

		}

		// Inserted only after all members were moved into it, so the positions above remain valid.
		container.addShape (result, proposedZOrder);
		container.invalidateObjLayout ();
		return result;

	}

	public ShapeImpl regroupShapes (AnchorUpdater context) throws com.mirafen.util.NotAllowedException, CellException
	{

		ShapeImpl topShape = null;

		// Find the shape with the lowest positive regroup ID
		for (int i = shapes.length; i -- > 0; )
		{

			ShapeImpl sh = shapes[i];
			if (sh == null)
				continue;

			if (topShape == null)
			{

				topShape = sh;

			}
			else
			{

				int regroupID = sh.getRegroupID ();

				if (regroupID > 0 && regroupID < topShape.getRegroupID ())
					topShape = sh;

			}

		}

		return topShape.regroupShapes (context);

	}

	public void ungroupShapes (AnchorUpdater context) throws com.mirafen.util.NotAllowedException, CellException
	{

		// Runs over the whole backing array from its end, skipping empty slots.
		for (int i = shapes.length; i -- > 0; )
		{

			ShapeImpl sh = shapes[i];
			if (sh == null)
				continue;

			sh.ungroupShapes (context);

		}

	}

	//************************************************************************
	// Protected Methods
	//************************************************************************

	protected void setElements(Object[] array)
	{

		// Keeps the typed shapes array pointing at the same storage the base list uses.
		super.setElements (array);
		shapes = (ShapeImpl[]) array;

	}

	private static Class shapeImplClass;
	static Class classForName (String className)
	{
		try
		{
			return Class.forName (className);
		}
		catch (ClassNotFoundException cnfe)
		{
			// A missing class becomes an error that keeps the lookup failure as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError ().initCause (cnfe);
		}
	}

}
