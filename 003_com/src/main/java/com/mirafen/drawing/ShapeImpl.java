/*
 * Implements a drawing shape: it holds the shape's type, flip flags, anchor, client data and text
 * box, and reads and writes its other settings as numbered properties through the inherited
 * getInt, getBool, putInt and similar calls. Changes that alter appearance usually follow one
 * order: ask the drawing's client whether changes are allowed, invalidate the old area, change
 * state, then invalidate the layout of every registered view and of the drawing. Views are tracked
 * in a doubly linked list of weak references, which is purged of collected views through a
 * reference queue before it is walked. The inner API class exposes the shape publicly and wraps
 * most calls in the drawing's lock.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.LockableGroup;
import com.mirafen.util.ReadContext;
import com.mirafen.util.ThreadLocalValue;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/* In Excel terms, a shape is all objects in the hierachy of the patriarch group
(the outer most group, GroupShape in this case). */
public class ShapeImpl extends ShapeObject implements DrawingShape
	{
	//
	// Nested Classes
	//

	class WeakShapeViewRef extends WeakReference
		{
		/**
		 * Links of the doubly linked list whose head is the owning shape's viewRefHead; both are
		 * cleared by unlink so a removed entry holds no neighbours.
		 */
		private WeakShapeViewRef next;
		private WeakShapeViewRef previous;

		/**
		 * Kept explicitly because the reference queue is obtained per group, so a poll loop in one
		 * shape can dequeue entries of another shape; unlink must fix the head of the shape that
		 * owns the entry.
		 */
		private final ShapeImpl owner;

		ShapeHandle getView()
			{
			// Null once the view has been garbage collected, even before the entry has been polled
			// from the queue and unlinked.
			return (ShapeHandle) get();
			}

		WeakShapeViewRef getNext()
			{
			return next;
			}

		void unlink()
			{
			// When this entry is the head, the owner's head moves to the next entry; otherwise
			// only the neighbours are relinked.
			if(owner.viewRefHead == this)
				owner.viewRefHead = next;
			if(previous != null)
				previous.next = next;
			if(next != null)
				next.previous = previous;
			next = previous = null;
			}

		WeakShapeViewRef(ShapeHandle kb)
			{
			// Registering with the group queue makes the JVM enqueue this entry once the view is
			// collected, which is how stale entries are later found and unlinked.
			super(kb, referenceQueue());
			owner = ShapeImpl.this;
			// Pushes the new entry at the front of the owner's list, so the most recently added
			// view is visited first.
			if((next = viewRefHead) != null)
				next.previous = this;
			viewRefHead = this;
			}
		}

	//
	// Package Variables
	//
	boolean adding = false;
	/**
	 * Paint information of the shape, shared at package level.
	 */
	com.mirafen.paint.PaintInfo paintInfo;
	boolean deleted = false;
	/**
	 * Fixed at construction (false unless a constructor passes true) and reported by isTransient.
	 */
	final boolean bringToFront;
	
	//
	// Private Variables
	//

	private static final ReferenceQueueFactory queueFactory = new ReferenceQueueFactory();
	/** Implementation view */
	private API apiView;
	/**
	 * List of shape view referencies. Referencies are removed automatically once
	 * the view has been garbage collected.
	 */
	private WeakShapeViewRef viewRefHead = null;
	
	//
	// Public Variables
	//
	
	public com.mirafen.spreadsheet.ClientData                m_cd;
	public com.mirafen.spreadsheet.ClientTextbox             m_ct;
	public short                                  m_eType;
	/**
	 * Stays -1 until setAutoShapeType or copyFrom assigns a value.
	 */
	public short                                  m_eShape = -1;
	public boolean                                m_bFlipH = false;
	public boolean                                m_bFlipV = false;
	/**
	 * Drawing that owns the shape; all permission checks, client callbacks, z-order changes and
	 * locking go through it.
	 */
	public final Drawing                          m_dg;

	// use this for groups only
	com.mirafen.paint.RegionRect           childBounds = new com.mirafen.paint.RegionRect(0,0,21600,21600);

	//
	// Properties
	//
	
	private ClientAnchor      clientAnchor;
	private com.mirafen.paint.RegionRect  childAnchor;
	private GroupShape        parentGroup;

	/* each shape has either a clientAnchor (anchors the shape to the sheet) or a
	childAnchor (anchors the shape to the parent group shape) */
	final ShapeRecord                         shapeId;

	// linked formula data

	private byte[] linkedFormulaBuffer;

	/**
	 * Set together with linkedFormulaBuffer by setLinkedFormulaBuffer.
	 */
	private com.mirafen.spreadsheet.CompiledFormula linkedCalcFormula;

	/**
	 * Cached colour from the last setFillColor; getFillColor prefers it over the stored property
	 * unless it is index-only.
	 */
	private com.mirafen.paint.ColorValue fillColorValue;

	//
	// Constructors
	//


	protected ShapeImpl(ShapeImpl impl, com.mirafen.util.UndoContext si)
		{
		// Copy constructor used by copy(); the drawing, shape record and parent group are mapped
		// through DrawingUtil.getDstCopy with the undo context, while client data and text box get
		// new instances from DrawingUtil.newInstance.
		super(impl, si);
		this.bringToFront = impl.bringToFront;
		this.m_dg = (Drawing) DrawingUtil.getDstCopy(impl.m_dg, si);
		this.m_cd = (com.mirafen.spreadsheet.ClientData) DrawingUtil.newInstance(impl.m_cd, si);
		this.m_ct = (com.mirafen.spreadsheet.ClientTextbox) DrawingUtil.newInstance(impl.m_ct, si);
		this.shapeId = (ShapeRecord) DrawingUtil.getDstCopy(impl.shapeId, si);
		this.parentGroup = (GroupShape) DrawingUtil.getDstCopy(impl.parentGroup, si);
		}

	ShapeImpl(Drawing ii, short s) 
		{
		// Every constructor chain ends in the five-argument constructor; the shorter forms default
		// bringToFront to false, the parent to the drawing's patriarch group and the record to a
		// new one from the handle factory.
		this(ii, s, false);
		}

	ShapeImpl(Drawing ii, short s, boolean z)
		{
		this(ii, ii.getPatriarchGroupShape(), s, z);
		}


	ShapeImpl(Drawing ii, ClientAnchor a_, short s)
		{
		this(ii, a_, s, false);
		}

	ShapeImpl(Drawing ii, ClientAnchor a_, short s, boolean z)
		{
		this(ii, s, z);
		// The anchor is cloned, so later changes to the caller's anchor do not move this shape.
		initClientAnchor((ClientAnchor)a_.clone(null));
		}


	ShapeImpl(Drawing ii, GroupShape bz, short s)
		{
		this(ii, bz, s, false);
		}

	ShapeImpl(Drawing ii, ShapeRecord jz, GroupShape bz, short s)
		{
		this(ii, jz, bz, s, false);
		}

	ShapeImpl(Drawing ii, int i, GroupShape bz, short s, ReadContext td) throws Exception
		{
		// Reads the shape record at index i through the read context, so a read failure is thrown
		// as Exception before any field is set.
		this(ii, ii.getShapeRecord(i, td), bz, s, false);
		}


	ShapeImpl(Drawing ii, GroupShape bz, short s, boolean z)
		{
		this(ii, ii.getHandleFactory().newShapeRecord(), bz, s, z);
		}

	ShapeImpl(Drawing g_, ShapeRecord jz, GroupShape bz, short s, boolean z)
		{
		this.bringToFront = z;
		this.m_dg 		= g_;
		this.shapeId	= jz;
		this.m_eType	= s;
		parentGroup = bz;
		}

	protected com.mirafen.util.CopyableNode copy(com.mirafen.util.UndoContext si)
		{
		return new ShapeImpl(this, si);
		}

	protected void copyFrom(com.mirafen.util.ArrayValue x_, com.mirafen.util.UndoContext si)
		{
		// Copies state from another ShapeImpl, cloning anchors, client data and text box through
		// the undo context; parentGroup is assigned after super.copyFrom and mapped to the
		// destination copy rather than shared.
		ShapeImpl sh = (ShapeImpl)x_;
		m_cd = (com.mirafen.spreadsheet.ClientData)DrawingUtil.makeClone(sh.m_cd, si);
		m_ct = (com.mirafen.spreadsheet.ClientTextbox)DrawingUtil.makeClone(sh.m_ct, si);
		m_eType = sh.m_eType;
		m_eShape = sh.m_eShape;
		m_bFlipH = sh.m_bFlipH;
		m_bFlipV = sh.m_bFlipV;
		childBounds.copy(sh.childBounds);
		clientAnchor = (ClientAnchor)DrawingUtil.clone(sh.clientAnchor, si);
		childAnchor = (com.mirafen.paint.RegionRect)DrawingUtil.clone(sh.childAnchor, si);
		super.copyFrom(x_, si);
		parentGroup = (GroupShape)DrawingUtil.getDstCopy(sh.parentGroup, si);
		}
	
	/**
	 * Marks this shape as being added; if the shape has an owner,
	 * the owner is marked instead.
	 */
	void markAdding()
		{
		// When the shape has an owner, the flag goes on the owner, so a later markRestored or
		// markRemoved on this shape sees its own flag unchanged.
		if(getOwner() == null)
			adding = true;
		else
			((ShapeImpl) getOwner()).adding = true;
		}

	/**
	 * Restores object after removing mark.
	 */
	void markRestored()
		{
		// Only a shape still marked as adding is restored; both flags are then cleared, and
		// otherwise deleted keeps its value.
		if(adding)
			{
			adding = false;
			deleted = false;
			}
		}

	/**
	 * Marks this shape to be removed when tracking is over.
	 */
	void markRemoved()
		{
		// A shape that was added and removed within the same tracking only loses its adding mark
		// and is not flagged deleted; any other shape repaints its old area first and is then
		// flagged deleted.
		if(adding)
			adding = false;
		else
			{
			invalidate();
			deleted = true;
			}
		}
	
	//
	// Public Methods
	//

	public void bringForward() throws com.mirafen.util.ProtectionException, CellException 
		{
		parentGroup.bringForward(this);
		}

	public void bringToFront() throws com.mirafen.util.ProtectionException, CellException 
		{
		parentGroup.bringToFront(this);
		}

	protected API createAPI()
		{
		return new API();
		}

	public void delete() throws com.mirafen.util.ProtectionException, CellException 
		{
		// Throws ProtectionException when the client refuses changes, before the drawing is
		// touched; deleteNoCheck skips this step.
		m_dg.getClient().checkAllowChanges(this);
		m_dg.deleteShape(this);
		}
		
	public void deleteNoCheck() throws CellException
		{
		m_dg.deleteShape(this);
		}
		
	public void flipHorizontal() throws com.mirafen.util.ProtectionException
		{
		m_dg.getClient().checkAllowChanges(this);
		// Invalidating before the toggle repaints the area drawn with the old orientation; the
		// layout is invalidated after it so the views rebuild with the new one.
		invalidate();
		m_bFlipH = !m_bFlipH;
		invalidateObjLayout();
		}
		
	public void flipVertical()  throws com.mirafen.util.ProtectionException
		{
		m_dg.getClient().checkAllowChanges(this);
		invalidate();
		m_bFlipV = !m_bFlipV;
		invalidateObjLayout();
		}
	
	public static ShapeImpl fromShape(Shape shape)
		{
		// Works only for Shape objects created by API, since the argument is cast to API.
		return ((API)shape).getShapeImpl();
		}
	
	public Shape getAPI()
		{
		// Created on first use and cached, so every call returns the same view object; subclasses
		// can supply their own view through createAPI.
		if(apiView == null)
			apiView = createAPI();
		return apiView;
		}

	public short getAutoShapeType()
		{
		return m_eShape;
		}
	
	public com.mirafen.paint.RegionRect getChildAnchorReadOnly()
		{
		return this.childAnchor;
		}
	
	public ClientAnchor getClientAnchor()
		{
		return getClientAnchor(true);
		}
	
	public ClientAnchor getClientAnchor(boolean write)
		{
		// With write true the client is told that the shape is being placed; callers that change
		// the returned anchor pair this with releaseClientAnchor(true), as setClientAnchor does.
		if(write)
			m_dg.getClient().onPlacingShape(this);
		return this.clientAnchor;
		}

	public ClientAnchor getClientAnchorReadOnly()
		{
		return this.clientAnchor;
		}
	
	public com.mirafen.spreadsheet.ClientData getClientData()
		{
		return m_cd;
		}

	public int getID()
		{
		return shapeId.getId();
		}
	
	public Drawing getInnerDrawing()
		{
		return null;
		}
	
	public CharBuffer getName(CharBuffer result)
		{
		// Uses the same property key that setName writes; when it holds no text, the default name
		// from getDefaultName is appended, which is empty here.
		CharBuffer s = getString((short) 896, result);
		if(s.getLength() == 0)
			s.append(getDefaultName());
		return s;
		}
		
	protected String getDefaultName()
		{
		return "";
		}
		
	protected int getShapeNbr()
		{
		return m_dg.m_dgg.getShapeNumber(this);
		}
		
	protected LockableGroup getGroup()
		{
		return getDrawingGroup().getGroup();
		}

	protected DrawingGroup getDrawingGroup()
		{
		return m_dg.m_dgg;
		}
		
	public void setName(CharBuffer name)
		{
		putString((short) 896, name);
		}
	
	public void setName(String name)
		{
		putString((short) 896, name);
		}
	
	public void getOriginalSizePixels(com.mirafen.paint.SizeInfo sizePixels)
		{
		m_dg.getClient().getSizePixels(clientAnchor, sizePixels);
		}

	public void getOriginalSizeEMUs(com.mirafen.paint.SizeInfo sizePixels)
		{
		m_dg.getClient().getSizeEMUs(clientAnchor, sizePixels);
		}

	public GroupShape getParentGroupShape()
		{
		return parentGroup;
		}
	
	public short getType()
		{
		return m_eType;
		}
		
	public int getZOrderPosition() throws CellException
		{
		return m_dg.getZOrderPosition(this);
		}
		
	public boolean hasInnerDrawing()
		{
		return false;
		}
	
	public void initClientAnchor(ClientAnchor ca)
		{
		clientAnchor = ca;
		}

	public void initChildAnchor(com.mirafen.paint.RegionRect ca)
		{
		childAnchor = ca;
		}

	public void invalidate()
		{
		super.invalidate();
		// getFirstViewRef purges collected views first, yet a view can still be collected before
		// its entry is polled, so null views are skipped.
		for (WeakShapeViewRef ref = getFirstViewRef(); ref != null; ref = ref.getNext())
			{
			ShapeHandle view = ref.getView();
			if(view != null)
				view.invalidate();
			}
		}
	
	public void invalidateObjLayout()
		{
		// Each registered view rebuilds its own layout before the drawing's layout is invalidated.
		for(WeakShapeViewRef ref = getFirstViewRef(); ref != null; ref = ref.getNext())
			{
			ref.getView().invalidateView();
			}
		m_dg.invalidateObjLayout();
		}

	public boolean isAllowChanges()
		{
		try
			{
			// Any Throwable from the client check counts as not allowed, so this never throws.
			m_dg.getClient().checkAllowChanges(this);
			return true;
			}
		catch(Throwable e)
			{
			}
		return false;
		}

	public boolean isAllowChangeType()
		{
		// True only for type 1 whose auto shape is 0, 1 or 3; for example type 1 with shape 2, or
		// any other type, gives false.
		if(	m_eType == 1) 
			{
			switch(m_eShape)
				{
				case 0:
				case 1: 
				case 3:
					return true;
				}
			}
		return false;
		}

	public boolean isAllowSelection()
		{
		try
			{
			m_dg.getClient().checkAllowSelection(this, (short) 0);
			return true;
			}
		catch(Throwable e)
			{
			return false;
			}
		}

	public boolean isAllowTransform()
		{
		// Transform is allowed when boolean property 119 is false.
		return !getBool((short) 119);
		}
		
	/** Can shape have client text (NOT regular text). 
	 * Client text can be formatted (except partial formats); regular text cannot */
	public boolean isAllowText()
		{
		return false; // by default, no client text is allowed
		}
		
	public boolean isGroup()
		{
		return m_eType == 4;
		}
		
	public boolean isPatriarchGroup()
		{
		// Only the patriarch group has no parent group.
		return getParentGroupShape() == null;
		}

	public boolean isTopLevel()
		{
		// True for the patriarch itself and for its direct children; a shape inside a nested group
		// gives false.
		return isPatriarchGroup() || parentGroup.isPatriarchGroup();
		}

	// support

	public boolean hasAnchor()
		{
		// Normally only one of the two is set, because the anchor setters clear the other.
		return clientAnchor != null || childAnchor != null;
		}
	
	public boolean hasClientTextbox()
		{
		return m_ct != null;
		}

	// client text support

	public String getText()
		{
		return hasClientTextbox() ? m_ct.getText() : null;
		}
	
	public void setParentGroupShape(GroupShape group)
		{
		this.parentGroup = group;
		}

	public void setText(String s)
		{
		if(isAllowText())
			{
			// Creates the text box only on the first call; if isAllowText is false, as it is here,
			// the text is ignored.
			createClientTextbox();
			m_ct.setText(s);
			invalidateObjLayout();
			}
		}
	
	public void createClientTextbox()
		{
		if(!hasClientTextbox())
			{
			m_ct = m_dg.getClient().createClientTextbox();
			// Set once when the text box is first created.
			putInt((short) 139, 2);
			}
		}

	public boolean isDeleted()
		{
		return deleted;
		}

	public boolean isHorizontalFlip()
		{
		return m_bFlipH;
		}
	
	public boolean isVerticalFlip()
		{
		return m_bFlipV;
		}
	
	public boolean isTransient()
		{
		return this.bringToFront;
		}
	
	public boolean isHitTestAsFilled()
		{
		// Hit testing treats the shape as filled when it has a text box or when either boolean
		// property 443 or 447 is set.
		return hasClientTextbox() || 
			getBool((short) 443) || 
			getBool((short) 447);
		}
	
	public short pickSelectionType(short sorg, short spre, boolean mouseDown)
		{
		// Only the pair spre 0 with sorg 1 changes the result, to 1; every other spre is returned
		// unchanged.
		if((spre == 0) && (sorg == 1))
			spre = sorg;

		return spre;
		}
		
	//
	// Factory - change anchor
	//

	public void releaseClientAnchor()
		{
		releaseClientAnchor(true);
		}
	
	/** Notifies the client that the shape has been placed. */
	public void releaseClientAnchor(boolean write)
		{
		if(write)
			m_dg.getClient().onPlacedShape(this);
		}

	public GroupShape regroupShapes(GroupingContext cz) throws com.mirafen.util.ProtectionException, DrawingException, CellException
		{
		// get the id for the group we're dissolving
		int i = getRegroupID();

		// The regroup item links the group id being restored (m_fridNew) with the id the group had
		// before (m_fridOld).
		RegroupItem regrp = m_dg.getRegroupItem(i);

		// Iterate over the patriarch's children looking for children with the same Regroup ID 
		// as GroupShape that we're regrouping.
		// When we find a shape, we can safely remove it from the patriarch group's storage, 
		// becaused we're going to put it into the new GroupShape that we're creating
		GroupShape g = new GroupShape(m_dg);
		// Starts at the shape count, but a match always overwrites it, so the group is inserted at
		// the index of the last shape taken.
		int myIndex = m_dg.getShapeCount();
		
		// The count is read on each pass because deletions shrink the patriarch; j is stepped back
		// after a deletion so the shape that slides into slot j is examined. With A,B,C,D where B
		// and D match, B goes at 1, C is checked at 1, D goes at 2, and the group is added at
		// index 2, after A and C.
		for (int j=0; j < m_dg.getShapeCount(); j++)
			{
			ShapeImpl e = m_dg.getShapeImpl(j);
			if ( regrp.m_fridNew == e.getRegroupID() )
				{
				myIndex = j;
				m_dg.getPatriarchGroupShape().m_shapes.delete(j--, 1);
				g.addShape(e, cz);
				}
			}

		// No shape carried the id, so nothing is added to the drawing and the regroup item is
		// kept.
		if (g.getShapeCount() == 0)
			throw new DrawingException(DrawingException.eRegroupUnavailable);
		// If we did find some children, add the new GroupShape to the patriarch
		m_dg.addShape(g,myIndex);

		// The regroup item is dropped once the group exists.
		m_dg.removeRegroupItem(regrp);

		// set it's regroup id to what it's original one was
		if ( regrp.m_fridOld > 0 )
			g.setRegroupID(regrp.m_fridOld);

		// regroup nested groups as well
		if ( i > 0 && i != regrp.m_fridNew ) g = regroupShapes(cz);

		return g;
		}

	public void sendBackward() throws com.mirafen.util.ProtectionException, CellException 
		{
		parentGroup.sendBackward(this);
		}

	public void sendToBack() throws com.mirafen.util.ProtectionException, CellException 
		{
		parentGroup.sendToBack(this);
		}

	public void setAutoShapeType(short shape)
		{
		m_eShape = shape;
		invalidateObjLayout();
		}

	public void setChildAnchor(com.mirafen.paint.RegionRect bounds)
		{
		// Switching to a child anchor clears the client anchor, keeping one anchor at a time.
		childAnchor = bounds;
		clientAnchor = null;
		}

	public void setChildAnchor(int x, int y, int width, int height)
		{
		// An existing rectangle is reused and overwritten in place.
		if (childAnchor == null)
			childAnchor = new com.mirafen.paint.RegionRect();
		childAnchor.set(x, y, width, height);
		clientAnchor = null;
		}
	
	public void setClientAnchor(ClientAnchor ca) throws com.mirafen.util.ProtectionException
		{
		m_dg.getClient().checkAllowChanges(this);
		invalidate();
		m_dg.getClient().onPlacingShape(this);
		// The first anchor is cloned; later ones are copied into the existing object, so
		// references to it elsewhere see the new position.
		if (clientAnchor == null)
			clientAnchor = (ClientAnchor)ca.clone(m_dg.m_dgg.getNullCopyInfo());
		else
			clientAnchor.copy(ca, m_dg.m_dgg.getNullCopyInfo());
		m_dg.getClient().onPlacedShape(this);
		
		// the child anchor no longer applies
		childAnchor = null;
		invalidateObjLayout();
		}
		
	public void setClientAnchorDirect(ClientAnchor anchor) throws com.mirafen.util.ProtectionException
		{
		m_dg.getClient().checkAllowChanges(this);
		invalidate();
		m_dg.getClient().onPlacingShape(this);
		// Stores the caller's object itself with no copy, so later changes to it move the shape.
		clientAnchor = anchor;
		m_dg.getClient().onPlacedShape(this);

		// the child anchor no longer applies
		childAnchor = null;
		invalidateObjLayout();
		}
		
	public double getRotation()
		{
		// The property holds degrees and is returned in radians; a stored 90 gives 90*2π/360 =
		// π/2, about 1.5708.
		return getDouble((short) 4)*Math.PI*2/360;
		}
	
	public void setRotation(double rotation)
		{
		invalidate();
		// Takes radians and stores degrees; π becomes π*360/(2π) = 180.
		double degrees = rotation*360/(Math.PI*2);
		putDouble((short) 4, degrees);
		invalidateObjLayout();
		}

	public int getRegroupID()
		{
		return getInt((short) 904);
		}
		
	public void setRegroupID(int id)
		{
		putInt((short) 904, id);
		}
		
	public short setZOrder(short code) throws com.mirafen.util.ProtectionException, CellException
		{
		// Codes 0 to 3 map to forward, front, backward and back; any other code moves nothing but
		// the current position is still returned.
		switch(code)
			{
			case 0:
				bringForward();
				break;
			case 1:
				bringToFront();
				break;
			case 2:
				sendBackward();
				break;
			case 3:
				sendToBack();
				break;
			}
		// return new zorder
		return (short)getZOrderPosition();
		}

	public void ungroupShapes(GroupingContext m_gc) throws com.mirafen.util.ProtectionException, CellException
		{
		
		}
	
	public boolean usesArrowFormat()
		{
		return getBool((short) 507);
		}
	
	public boolean usesFillFormat()
		{
		return getBool((short) 383);
		}
	
	public boolean usesLineFormat()
		{
		return getBool((short) 380);
		}
		
	//
	// Package Methods
	//
	
	boolean isLocked()
		{
		return false;
		}
		
	boolean isSelectable()
		{
		return true;
		}
		
	//
	// Shape view references
	//
	
	public void addShapeView(ShapeHandle view)
		{
		// Need to remove all stale entries before we add another one.
		for(WeakShapeViewRef ref; (ref = (WeakShapeViewRef) referenceQueue().poll()) != null;)
			ref.unlink();
		new WeakShapeViewRef(view);	// link to this shape handle
		}

	public void removeShapeView(ShapeHandle view)
		{
		for(WeakShapeViewRef ref; (ref = (WeakShapeViewRef) referenceQueue().poll()) != null;)
			ref.unlink();
		// findViewRef matches by identity and gives null for a view that was never added.
		findViewRef(view).unlink();
		}
		
	WeakShapeViewRef getFirstViewRef()
		{
		// Every traversal of the view list starts here, so each walk begins by dropping entries
		// whose views have been collected.
		for(WeakShapeViewRef ref; (ref = (WeakShapeViewRef) referenceQueue().poll()) != null;)
			ref.unlink();
		return viewRefHead;
		}
		
	/**
	 * Set all fonts in client textbox as used in Workbook.
	 */
	public void setFontsAsUsed()
		{
		if(hasClientTextbox())
			m_ct.setFontsAsUsed();
		}
	
	//
	// Private Inner Methods
	//
	private WeakShapeViewRef findViewRef(ShapeHandle e)
		{
		for(WeakShapeViewRef ref = viewRefHead; ref != null; ref = ref.next)
			{
			// Compares by identity, so an equal but distinct view object is not matched.
			if(e == ref.get())
				return ref;
			}
		return null;
		}

	private ReferenceQueue referenceQueue()
		{
		// The queue comes from queueFactory for this shape's group, so shapes in the same group
		// can share one queue; this is why each entry records its owner.
		return (ReferenceQueue) queueFactory.get(getGroup());
		}

	// access to the linked formula
	public byte[] getLinkedFormulaBuffer() 
		{
		return linkedFormulaBuffer;
		}

	public com.mirafen.spreadsheet.CompiledFormula getLinkedCalcformula()
		{
		return linkedCalcFormula;
		}

	public void setLinkedFormulaBuffer(byte[] buffer, com.mirafen.spreadsheet.CompiledFormula fmla)
		{
		linkedFormulaBuffer = buffer;
		linkedCalcFormula = fmla;
		}

	//
	// Colors and line
	//

	public int getFillColor()
		{
		// With no cached colour, or one that holds only a palette index, the colour is resolved
		// from the stored property through the client's palette.
		if(fillColorValue==null || fillColorValue.isIndexOnly())
			{
			int value = getInt((short) 385);
			return DrawingUtil.getRGB(m_dg.m_dgg.m_client.getPalette(), value, value);
			}
		else
			{
			return fillColorValue.getRGB();
			}
		}

	public void setFillColor(int color)
		{
		// The RGB value is converted to a colour value for the palette; both forms are cached and
		// the converted value is stored in property 385.
		int value = DrawingUtil.getMsoColor(m_dg.m_dgg.m_client.getPalette(), color);
		fillColorValue = new com.mirafen.paint.ColorValue(color, value);
		putInt((short) 385, value);
		}

	public int getLineColor()
		{
		// Unlike fill colour there is no cache; the stored property is always resolved through the
		// palette.
		int value = getInt((short) 448);
		return DrawingUtil.getRGB(m_dg.m_dgg.m_client.getPalette(), value, value);
		}

	public void setLineColor(int color)
		{
		putInt((short) 448, DrawingUtil.getMsoColor(m_dg.m_dgg.m_client.getPalette(), color));
		}

	public int getLineWidth()
		{
		return getInt((short) 459);
		}

	public void setLineWidth(int width)
		{
		putInt((short) 459, width);
		}
	
	//
	// Inner Classes
	//
	public class API implements Shape
		{
		/**
		 * Shape whose members this view reaches under the drawing's lock.
		 */
		private final ShapeImpl owner;
		
		public void bringForward() throws com.mirafen.util.ProtectionException, CellException
			{
			// Each wrapper takes the drawing's lock before touching the shape and releases it
			// afterwards.
			getLock();
			owner.bringForward();
			releaseLock();
			}

		public void bringToFront() throws com.mirafen.util.ProtectionException, CellException
			{
			getLock();
			owner.bringToFront();
			releaseLock();
			}
		
		public boolean canChangeType()
			{
			getLock();
			boolean ret = getShapeImpl().isAllowChangeType();
			releaseLock();
			return ret;
			}
			
		public boolean canFlip()
			{
			getLock();
			boolean ret = getShapeImpl().isAllowTransform();
			releaseLock();
			return ret;
			}
		
		public boolean canRegroup()
			{
			getLock();
			boolean ret = owner.m_dg.hasRegroupItems();
			releaseLock();
			return ret;
			}

		public boolean canUngroup()
			{
			getLock();
			try
				{
				// getType converts the shape type through DrawingUtil; if that throws
				// CellException the lock is released and false is returned.
				boolean ret = getType() == ShapeTypes.eGroup;
				releaseLock();
				return ret;
				}
			catch(CellException e)
				{
				releaseLock();
				return false;
				}
			}
			
		public void delete() throws com.mirafen.util.ProtectionException, ShapeException, CellException
			{
			getLock();
			try
				{
				// Only the patriarch and its direct children may be deleted through the API; a
				// shape inside a nested group throws ShapeException before anything is removed.
				if(!owner.isTopLevel())
					throw new ShapeException(ShapeException.eNotSupportedByGroupedShape);
			
				owner.delete();
				}
			finally
				{
				releaseLock();
				}
			}
		
		public void flipHorizontal() throws com.mirafen.util.ProtectionException, ShapeException 
			{
			getLock();
			try
				{
				// Flipping is refused with ShapeException when transforms are not allowed; the
				// finally block releases the lock on every path.
				if(!owner.isAllowTransform())
					throw new ShapeException(ShapeException.eNotSupportedByObject);
				owner.flipHorizontal();
				}
			finally
				{
				releaseLock();
				}
			}
		
		public void flipVertical() throws com.mirafen.util.ProtectionException, ShapeException 
			{
			getLock();
			try
				{
				if(!owner.isAllowTransform())
					throw new ShapeException(ShapeException.eNotSupportedByObject);
				owner.flipVertical();
				}
			finally
				{
				releaseLock();
				}
			}

		public AutoShapeType getAutoShapeType() throws CellException
			{
			getLock();
			AutoShapeType ret = DrawingUtil.getEAutoShape(owner.getAutoShapeType());
			releaseLock();
			return ret;
			}

		public ShapeFormat getFormat()
			{
			getLock();
			ShapeFormatImpl2 ret = null;
			try
				{
				// The client builds a format object for the drawing group and fills it from this
				// shape; on CellException the trace is printed and null is returned.
				ret = owner.m_dg.getClient().createShapeFormat(owner.m_dg.m_dgg);
				ret.put(owner);
				}
			catch(CellException e)
				{
				e.printStackTrace();
				ret = null;
				}
			releaseLock();
			return (ShapeFormat) ret;
			}
		
		public int getID()
			{
			getLock();
			int ret = owner.getID();
			releaseLock();
			return ret;
			}
		
		public void getLock()
			{
			owner.m_dg.getLock();
			}
		
		public String getName()
			{
			getLock();
			// Null asks getName for a buffer without passing one in.
			String ret = owner.getName(null).toString();
			releaseLock();
			return ret;
			}

		public ShapeAnchor getShapeAnchor()
			{
			getLock();
			// The client converts the internal client anchor into the public anchor form.
			ShapeAnchor anchor = owner.m_dg.getClient().getShapeAnchor(owner.clientAnchor);
			releaseLock();
			return anchor;
			}
		
		public ShapeImpl getShapeImpl()
			{
			return owner;
			}

		public String getText()
			{
			getLock();
			String ret = owner.getText();
			releaseLock();
			return ret;
			}
		
		public ShapeSettings getType() throws CellException
			{
			getLock();
			ShapeSettings ret = DrawingUtil.getEShape(owner.getType());
			releaseLock();
			return ret;
			}
		
		public int getZOrderPosition() throws CellException
			{
			getLock();
			int ret = owner.getZOrderPosition();
			releaseLock();
			return ret;
			}

		public boolean hasText()
			{
			getLock();
			boolean ret = owner.hasClientTextbox();
			releaseLock();
			return ret;
			}
		
		public boolean isAllowChanges()
			{
			getLock();
			boolean ret = owner.isAllowChanges();
			releaseLock();
			return ret;
			}
			
		public boolean isAllowSelection() 
			{
			getLock();
			boolean ret = owner.isAllowSelection();
			releaseLock();
			return ret;
			}
		
		public boolean isAllowText()
			{
			getLock();
			boolean ret = owner.isAllowText();
			releaseLock();
			return ret;
			}
		
		public boolean isHorizontalFlip()
			{
			getLock();
			boolean ret = owner.isHorizontalFlip();
			releaseLock();
			return ret;
			}
		
		public boolean isVerticalFlip()
			{
			getLock();
			boolean ret = owner.isVerticalFlip();
			releaseLock();
			return ret;
			}
		
		public void releaseLock()
			{
			owner.m_dg.releaseLock();
			}

		public void sendBackward() throws com.mirafen.util.ProtectionException, CellException
			{
			getLock();
			owner.sendBackward();
			releaseLock();
			}

		public void sendToBack() throws com.mirafen.util.ProtectionException, CellException
			{
			getLock();
			owner.sendToBack();
			releaseLock();
			}
		
		public void setAutoShapeType(AutoShapeType code)
			{
			getLock();
			owner.setAutoShapeType(code.getValue());
			releaseLock();
			}

		public void setFormat(ShapeFormat properties)
			{
			getLock();
			com.mirafen.drawing.ShapeFormatImpl2 format = (com.mirafen.drawing.ShapeFormatImpl2) properties;
			// The format is written into the shape and the drawing is then marked modified; any
			// ShapeFormat that is not a ShapeFormatImpl2 fails the cast.
			format.get(owner);
			owner.m_dg.setModified();
			releaseLock();
			}
		
		public void setName(String name)
			{
			getLock();
			owner.setName(name);;
			releaseLock();
			}
		
		public void setRotation(double degrees) throws com.mirafen.util.ProtectionException, ShapeException
			{
			getLock();
			try
				{
				// Permission is checked before the transform rule, so a protected shape raises
				// ProtectionException first; the value is passed unchanged to
				// ShapeImpl.setRotation.
				owner.m_dg.getClient().checkAllowChanges(owner);
				if(!owner.isAllowTransform())
					throw new ShapeException(ShapeException.eNotSupportedByObject);

				owner.setRotation(degrees);
				}
			finally
				{
				releaseLock();
				}
			}

		public void setShapeAnchor(ShapeAnchor anchor) throws com.mirafen.util.ProtectionException, AnchorException
			{
			getLock();
			// The client builds a client anchor from the public anchor and the current one, which
			// is then stored directly, not copied.
			ClientAnchor cd = owner.m_dg.getClient().getClientAnchor(owner.clientAnchor, anchor);
			owner.setClientAnchorDirect(cd);
			releaseLock();
			}
		
		public void setText(String text)
			{
			getLock();
			owner.setText(text);
			releaseLock();
			}
		
		public short setZOrder(ZOrder code) throws com.mirafen.util.ProtectionException, CellException
			{
			getLock();
			short ret = owner.setZOrder(code.getValue());
			releaseLock();
			return ret;
			}

		public API()
			{
			owner = ShapeImpl.this;
			}
			
		}
		
	/**
	 * Hands out a new empty ReferenceQueue through initialValue; referenceQueue() obtains it from
	 * queueFactory.get with the shape's group, and view entries register with that queue.
	 */
	private static class ReferenceQueueFactory extends ThreadLocalValue
		{
	    protected Object initialValue(LockableGroup ic)
	    	{
	    	return new ReferenceQueue();
	    	}
	    
		private ReferenceQueueFactory()
			{
			}
		}
	}
