/*
 * Models one shape in a drawing: its type and autoshape kind, an identity with ID and name, its
 * parent group, client data and textbox, and where it sits. Its position is held either as a
 * client anchor or as child bounds in the transform. Most formatting is kept as numbered
 * properties of the inherited property set. The public query and API wrappers hold the owning
 * drawing's lock while they call the plain methods. Changes to geometry invalidate the shape, then
 * each live view, then the drawing's layout. Views are tracked in a doubly linked list of weak
 * references; refs whose views have been collected are purged from a group-wide reference queue
 * before each walk.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.paint.PaintState;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Size;
import com.mirafen.ss.ClientTextbox;
import com.mirafen.ss.ShapeWrapper;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.GroupLocal;
import com.mirafen.drawing.LoadContext;
import com.mirafen.util.ShapeException;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShapeImpl extends PropertySet implements DrawingMarker  {

    /**
     * Set by setAddPending, on the original when this shape is a copy. While it is set,
     * markDeleted only clears it instead of marking the shape deleted, and restoreShape clears it
     * and un-deletes.
     */
    boolean addPending = false;

    /**
     * Gives each CellGroup its own ReferenceQueue through initialValue. getReferenceQueue looks
     * the queue up by getGroup(), so every view ref this shape creates is registered with its
     * group's queue.
     */
    private static class ReferenceQueueFactory extends GroupLocal {
        protected Object initialValue(CellGroup group) {
            return new ReferenceQueue();
        }
    }

    /**
     * Weak refs to shape views.  Shape views are invalidated when the
     * shape is invalidated.
     */
    private WeakShapeViewRef firstViewRef = null;
    PaintState drawingHelper;
    boolean deleted=false;
    /**
     * Holds the ID and the name. Each constructor sets it, and the copy constructor maps it to the
     * destination copy.
     */
    private final IdentifiedItem identity;
    boolean transientShape;
    public ShapeWrapper m_cd;
    public ClientTextbox m_ct;
    public short m_eType;
    /**
     * Autoshape kind, -1 until set. isAllowChangeType and RWShapeImpl give the values 0, 1 and 3
     * special treatment.
     */
    public short m_eShape = -1;
    /**
     * Holds the child-anchor bounds, the flip flags and the rotation. When its bounds are set,
     * hasAnchor is true even with no client anchor.
     */
    private RotatedBounds transform = new RotatedBounds();
    IntRect defaultBounds = new IntRect(0,0,21600,21600);
    /**
     * Setting child bounds through setChildAnchor nulls this field, and setting a client anchor
     * clears the transform's bounds, so each of those setters leaves only one kind of anchor in
     * place.
     */
    private ShapeRegion clientAnchor;
    public final ShapeDrawing m_dg;
    /**
     * Null only for the patriarch group, which is what isPatriarchGroup tests.
     */
    private GroupShapeImpl parentGroup;
    public boolean m_visible;
    private byte[] linkedFormulaBuffer;
    private com.mirafen.ss.Formula linkedFormula;
    /**
     * Cached RGB with its color code, written by setFillColor. getFillColor uses it in preference
     * to property 385 unless it is null or index-only.
     */
    private ColorRef fillColorRef;
    public Boolean bParsed;
    public Boolean bHidden;
    public String macroCode4XML;
    public String textlink;
    public String hyperlink;
    
    /**
     * Runs isAllowChangeType under the drawing lock. The wrappers below follow the same getLock,
     * read, releaseLock pattern.
     */
    public boolean canChangeType() {
    	getLock();
		boolean allowChangeType = isAllowChangeType();
		releaseLock();
		return allowChangeType;
	}

	public boolean canFlip() {
		getLock();
		boolean allowTransform = isAllowTransform();
		releaseLock();
		return allowTransform;
	}

	public ShapeFlagValue getTypeAPI() throws CellException {
		getLock();
		ShapeFlagValue eShape = ShapeUtils.getEShape(getType());
		releaseLock();
		return eShape;
	}

	public boolean hasText() {
		getLock();
		boolean hasClientTextbox = hasClientTextbox();
		releaseLock();
		return hasClientTextbox;
	}

	public boolean canRegroup() {
		getLock();
		boolean hasRegroupItems = this.m_dg.hasRegroupItems();
		this.releaseLock();
		return hasRegroupItems;
	}

	/**
	 * Compares getTypeAPI with PaneHost.eGroup. If that lookup throws CellException, the lock is
	 * released and the answer is false.
	 */
	public boolean canUngroup() {
		this.getLock();
		try {
			boolean z = this.getTypeAPI() == PaneHost.eGroup;
			this.releaseLock();
			return z;
		} catch (CellException e) {
			this.releaseLock();
			return false;
		}
	}
	
	public AutoShapeKind getAutoShapeTypeAPI() throws CellException {
		getLock();
		AutoShapeKind eAutoShape = ShapeUtils.getEAutoShape(getAutoShapeType());
        releaseLock();
        return eAutoShape;
	}

	/**
	 * Has the drawing's client build a ShapeFormatImpl for the drawing group, then fills it from
	 * this shape with put. On CellException the stack trace is printed and null is returned.
	 */
	public ShapeFormat getFormat() {
        ShapeFormat cz = null;
        this.getLock();
        try {
            ShapeFormatImpl dz = m_dg.getClient().createShapeFormat(m_dg.m_dgg );
            dz.put(this);
            cz = (ShapeFormat) dz;
        } catch (CellException e) {
            e.printStackTrace();
        }
        this.releaseLock();
        return cz;
    }

    public void setAutoShapeType(AutoShapeKind eAutoShape) {
    	getLock();
		setAutoShapeType(eAutoShape.getValue());
		releaseLock();
	}

    /**
     * The argument must be a ShapeFormatImpl, because of the cast. get(this) applies its values to
     * the shape, and the drawing is then marked modified.
     */
    public void setFormat(ShapeFormat format) {
    	getLock();
		ShapeFormatImpl lineFormat = (ShapeFormatImpl) format;
        lineFormat.get(this);
        m_dg.setModified();
        this.releaseLock();
	}

	public ClientAnchorRequest getShapeAnchor() {
		getLock();
		ClientAnchorRequest ret = m_dg.getClient().getShapeAnchor(clientAnchor);
		releaseLock();
		return ret;
	}

	/**
	 * The client derives a new region from the current anchor and the request.
	 * setClientAnchorDirect applies it with a change check, and the finally block releases the
	 * lock even when that check throws.
	 */
	public void setShapeAnchor(ClientAnchorRequest anchor) throws ShapeException {
		getLock();
		try {
			ShapeRegion newAnchor = m_dg.getClient().getClientAnchor(clientAnchor, anchor);
			setClientAnchorDirect(newAnchor);
		} finally {
			releaseLock();
		}
    }

	public short setZOrder(ShapeStub zOrder) throws CellException {
		getLock();
		short ret = setZOrder(zOrder.getValue());
		releaseLock();
		return ret;
	}

	public void getLock() {
        m_dg.getLock();
    }

	public void releaseLock() {
        m_dg.releaseLock();
    }

	/**
	 * Copy constructor used through sharedNewInstance. The drawing, parent group and identity are
	 * resolved to their destination copies in info, while client data and textbox get new
	 * instances. The rest of the state comes from sharedCopy.
	 */
	protected ShapeImpl(ShapeImpl inst, ComputeContext info) {
		super(inst,info);
        this.transientShape = inst.transientShape;
		this.m_dg = (ShapeDrawing) ShapeUtils.getDstCopy(inst.m_dg,info);
		this.m_cd = (ShapeWrapper) ShapeUtils.newInstance(inst.m_cd, info);
	    this.m_ct = (ClientTextbox)ShapeUtils.newInstance(inst.m_ct,info);
        this.parentGroup = (GroupShapeImpl) ShapeUtils.getDstCopy(inst.parentGroup,info);
		this.identity = (IdentifiedItem)ShapeUtils.getDstCopy(inst.identity,info);
        this.m_visible = true;
    }

	/**
	 * Creates a shape in the patriarch group with the next ID from the picture cache, not
	 * transient. The initial client anchor is bounds.clone(null).
	 */
	ShapeImpl(ShapeDrawing dwg, ShapeRegion bounds, short shapeType) {
        this(dwg,dwg.getPictureCache().nextID(),dwg.getPatriarchGroupShape(),shapeType,false);
        initClientAnchor((ShapeRegion) bounds.clone(null));
	}

	/**
	 * The loadContext argument is not used. The shape is built as non-transient.
	 */
	ShapeImpl(ShapeDrawing dwg, int ID, GroupShapeImpl parentGroup,
			short shapeType, LoadContext loadContext) throws Exception {
        this(dwg, ID, parentGroup, shapeType, false);
	}

	/**
	 * Base constructor. The client anchor stays null until it is set.
	 */
	ShapeImpl(ShapeDrawing drawing2, int ID, GroupShapeImpl parentGroup2,
			short shapeType, boolean b) {
		this.transientShape = b;
        this.m_dg = drawing2;
        this.m_eType = shapeType;
		this.parentGroup = parentGroup2;
		identity = new IdentifiedItem(ID);
		this.m_visible = true;
	}

	protected Copyable sharedNewInstance(ComputeContext info) {
        return new ShapeImpl(this, info);
    }

	/**
	 * The shape's own fields are copied first, then the property set through super.sharedCopy,
	 * then the parent group is mapped and visibility copied. The client anchor is cloned, while
	 * the transform is copied into the existing object.
	 */
	protected void sharedCopy(CopySource src, ComputeContext info) {
        ShapeImpl dscEO = (ShapeImpl) src;
        this.m_cd = (ShapeWrapper) ShapeUtils.makeClone(dscEO.m_cd, info );
        this.m_ct = (ClientTextbox) ShapeUtils.makeClone(dscEO.m_ct,info);
        this.m_eType = dscEO.m_eType;
        this.m_eShape = dscEO.m_eShape;
        this.defaultBounds.copy(dscEO.defaultBounds);
        this.clientAnchor = (ShapeRegion) ShapeUtils.clone(dscEO.clientAnchor,info);
        this.transform.copy(dscEO.transform,  info);
        super.sharedCopy(src, info);
        this.parentGroup = (GroupShapeImpl) ShapeUtils.getDstCopy(dscEO.parentGroup,info);
        this.m_visible = dscEO.m_visible;
    }
    /**
     * Public overload that forwards to the CopySource version.
     */
    public void sharedCopy(ShapeImpl src, ComputeContext info) {
		sharedCopy((CopySource) src, info);
	}

	/**
	 * Keeps the flag on the original shape, so a copy and its original report the same pending
	 * add.
	 */
	void setAddPending() {
		if(this.getOriginal()==null) {
			this.addPending = true;
		}
		else {
			((ShapeImpl) this.getOriginal()).addPending = true;
		}
	}

	/**
	 * Has an effect only while an add is pending. Otherwise the deleted flag stays as it is.
	 */
	void restoreShape() {
        if (this.addPending) {
            this.addPending = false;
            deleted = false;
        }
    }
    /**
     * Example: setAddPending followed by markDeleted leaves addPending false and deleted false,
     * with no invalidation. Without a pending add, the views are invalidated and deleted becomes
     * true.
     */
    void markDeleted() {
		if(this.addPending) {
            this.addPending = false;
        }
        else {
            this.invalidate();
            this.deleted = true;
        }
	}

	public void bringForward() throws ShapeException, CellException {
		this.parentGroup.bringForward(this);
	}

	public void bringToFront() throws ShapeException, CellException {
		this.parentGroup.bringToFront(this);
	}

	/**
	 * checkAllowChanges throws ShapeException when changes are refused, so the shape is not
	 * deleted. deleteNoCheck skips that check.
	 */
	public void delete() throws ShapeException, CellException {
		this.m_dg.getClient().checkAllowChanges(this);
        this.m_dg.deleteShape(this);
	}

	public void deleteNoCheck() throws CellException {
        this.m_dg.deleteShape(this);
	}

	/**
	 * Order is change check, invalidate, flip, then layout invalidation of the views and the
	 * drawing.
	 */
	public void flipHorizontal() throws ShapeException {
		this.m_dg.getClient().checkAllowChanges(this);
        this.invalidate();
        transform.flipHorizontal();
        this.invalidateObjLayout();
	}

	public void flipVertical() throws ShapeException {
		this.m_dg.getClient().checkAllowChanges(this);
        this.invalidate();
        this.transform.flipVertical();
        this.invalidateObjLayout();
	}

	public short getAutoShapeType() {
		return this.m_eShape;
	}

	/**
	 * Returns a new IntRect built from the transform bounds rather than the transform's own
	 * object.
	 */
	public IntRect getChildAnchorReadOnly() {
		return new IntRect(this.transform.getBounds());
	}

	public ShapeRegion getClientAnchor() {
        return this.getClientAnchor(true);
	}

	/**
	 * When placing is true, the client's onPlacingShape is called before the live anchor is
	 * returned. releaseClientAnchor(true) makes the matching onPlacedShape call.
	 */
	public ShapeRegion getClientAnchor(boolean placing) {
		if(placing) {
            this.m_dg.getClient().onPlacingShape(this);
        }
        return this.clientAnchor;
	}

	public ShapeRegion getClientAnchorReadOnly() {
		return this.clientAnchor;
	}

	public ShapeWrapper getClientData() {
		return this.m_cd;
	}

	public int getID() {
		return this.identity.getID();
	}

	/**
	 * Assigns the default name lazily on first read.
	 */
	public String getName() {
		if(identity.getName()==null) {
            initDefaultName();
        }
        return identity.getName();
	}

	/**
	 * The picture cache may grant a different ID from the one requested. Example: current 5,
	 * request 7, cache returns 5, so the identity is left unchanged.
	 */
	public void setID(int ID) {
		int existingID = this.identity.getID();
        if(ID==existingID) {
            return;
        }
        int newID = this.m_dg.getPictureCache().requestID(ID);
        if(newID!=existingID) {
            this.identity.setID(newID);
        }
	}

	public void setName(String name) {
		this.identity.setName(name);
	}

	public ShapeDrawing getInnerDrawing() {
		return null;
	}

	public String getDefaultName(int ID) {
        return "";
    }

	/**
	 * Passes the ID minus one, so ID 3 asks getDefaultName(2).
	 */
	public void initDefaultName() {
		this.identity.setName(getDefaultName(getID()-1));
	}


	protected CellGroup getGroup() {
        return this.getDrawingGroup().getGroup();
    }

    protected DrawingGroup getDrawingGroup() {
        return this.m_dg.m_dgg;
    }

	public void getOriginalSizePixels(Size size) {
		this.m_dg.getClient().getSizePixels(this.clientAnchor,size);
	}

	public void getOriginalSizeEMUs(Size size) {
        this.m_dg.getClient().getSizeEMUs(this.clientAnchor,size);
	}

	public GroupShapeImpl getParentGroupShape() {
		return this.parentGroup;
	}

	public short getType() {
        return m_eType;
    }

	public int getZOrderPosition() throws CellException {
		return this.m_dg.getZOrderPosition(this);
    }

	public boolean hasInnerDrawing() {
		return false;
	}

	public void initClientAnchor(ShapeRegion bounds) {
        this.clientAnchor = bounds;
	}

	/**
	 * getFirstViewRef purges collected refs first. A ref whose view was collected but not yet
	 * enqueued returns null and is skipped.
	 */
	public void invalidate() {
		super.invalidate();
		for (WeakShapeViewRef ref = getFirstViewRef();
				ref != null; ref = ref.getNextRef()) {
		ShapeView lb = ref.getView();
            if (lb != null) {
                lb.invalidate();
            }
        }
	}

	public void invalidateObjLayout() {
		for (WeakShapeViewRef ref = getFirstViewRef();
				ref != null; ref = ref.getNextRef()) {
            ShapeView lb = ref.getView();
            if (lb != null) {
                lb.invalidateView();
            }
        }
        this.m_dg.invalidateObjLayout();
	}

	/**
	 * Any Throwable from the client's check counts as not allowed.
	 */
	public boolean isAllowChanges() {
		try {
            this.m_dg.getClient().checkAllowChanges(this);
			return true;
		}
		catch(Throwable th) {
			return false;
		}
	}

	/**
	 * True only for type 1 with autoshape kind 0, 1 or 3. Example: the default kind -1 gives
	 * false.
	 */
	public boolean isAllowChangeType() {
		if (m_eType == 1) {
            switch(m_eShape) {
                case 0:
                case 1:
                case 3:
                    return true;
            }
        }
        return false;
	}

	/**
	 * Asks the client with selection type 0, and any Throwable means no.
	 */
	public boolean isAllowSelection() {
		try {
            this.m_dg.getClient().checkAllowSelection(this, (short) 0);
			return true;
		}
		catch(Throwable th) {
			return false;
		}
	}

	public boolean isAllowTransform() {
         return !this.getBool((short) 119);
	}

	public boolean isAllowText() {
		return false;
	}

	public boolean isGroup() {
		return m_eType == 4;
	}

	public boolean isPatriarchGroup() {
		return  this.getParentGroupShape()==null;
	}

	/**
	 * True for the patriarch itself or for a direct child of it.
	 */
	public boolean isTopLevel() {
		return this.isPatriarchGroup() || this.parentGroup.isPatriarchGroup();
	}

	public boolean hasAnchor() {
		return this.clientAnchor!=null || this.transform.isBoundsSet();
	}

	public boolean hasClientTextbox() {
		return this.m_ct!=null;
	}

	public String getText() {
		return hasClientTextbox() ? this.m_ct.getText() : null;
	}

	public void setParentGroupShape(GroupShapeImpl groupShape) {
		this.parentGroup = groupShape;
	}

	/**
	 * isAllowText returns false in this class, so this body runs only where that method returns
	 * true.
	 */
	public void setText(String text) {
		if(this.isAllowText()) {
            this.createClientTextbox();
            this.m_ct.setText(text);
            this.invalidateObjLayout();
    	}
	}

	/**
	 * Creates the textbox once. Later calls leave both the textbox and property 139 unchanged.
	 */
	public void createClientTextbox() {
	    if(!this.hasClientTextbox()) {
		m_ct = this.m_dg.getClient().createClientTextbox();
		// special property for text box creation
		this.putInt((short) 139, 2);
	    }
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public boolean isHorizontalFlip() {
		return this.transform.isFlipHorizontal();
	}

	public boolean isVerticalFlip() {
		return this.transform.isFlipVertical();
	}

	public void setHorizontalFlip(boolean horizontalFlip) {
		this.transform.setFlipHorizontal(horizontalFlip);
	}

	public void setVerticalFlip(boolean verticalFlip) {
		this.transform.setFlipVertical(verticalFlip);
	}

	public boolean isTransient() {
		return transientShape;
	}

	public void setTransient(boolean transientShape) {
		this.transientShape = transientShape;
	}

	 public boolean isHitTestAsFilled() {
        return this.hasClientTextbox() ||  this.getBool((short) 443) ||  this.getBool((short) 447)  ;
	 }

	/**
	 * Child type 0 combined with anchor type 1 gives 1, and any other pair returns the child type.
	 * Example: (1, 0) gives 1 and (2, 0) gives 0.
	 */
	public short pickSelectionType(short anchorType, short childAnchorType, boolean checkAnchor) {
        if(childAnchorType==0 && anchorType==1) {
            childAnchorType = anchorType;
        }
        return childAnchorType;
	}

	public void releaseClientAnchor() {
		this.releaseClientAnchor(true);
	}

	public void releaseClientAnchor(boolean bReleasing) {
		if(bReleasing) {
            this.m_dg.getClient().onPlacedShape(this);
        }
	}


	/**
	 * Gathers every shape whose regroup ID matches this shape's regroup item's new ID into a new
	 * group, removing each from the patriarch's list. The i-- keeps the loop from skipping the
	 * shape that moves into the freed slot. The group takes the index of the last removed match;
	 * if nothing matches, DrawingException is thrown. Example: with A, B, C, D where B and D
	 * match, B goes at index 1, then D at index 2, so the group lands after A and C.
	 */
	public GroupShapeImpl regroupShapes(AnchorUpdater anchorUpdater) throws ShapeException, DrawingException, CellException {
		int fridOld = this.getRegroupID();
        RegroupItem regroup = this.m_dg.getRegroupItem(fridOld);
        GroupShapeImpl group = new GroupShapeImpl(this.m_dg);
        int insertZOrder = this.m_dg.getShapeCount();
        for(int i=0;i<this.m_dg.getShapeCount();i++) {
            ShapeImpl shape = this.m_dg.getShapeImpl(i);
            if(regroup.m_fridNew == shape.getRegroupID()) {
                insertZOrder = i;
                this.m_dg.getPatriarchGroupShape().m_shapes.delete(i--,1);
                group.addShape(shape,anchorUpdater);
            }
        }
        if(group.getShapeCount()==0) {
            throw new DrawingException(DrawingException.eRegroupUnavailable);
        }
        this.m_dg.addShape(group, insertZOrder);
        this.m_dg.removeRegroupItem(regroup);

        // reset old regroup id
        if(regroup.m_fridOld > 0) {
            group.setRegroupID(regroup.m_fridOld);
        }
        // re-regroup any shape that regrouped themselves to us.
        if(fridOld>0 && fridOld != regroup.m_fridNew) {
            group = group.regroupShapes(anchorUpdater);
        }
        return group;
	}

	public void sendBackward() throws ShapeException, CellException {
		this.parentGroup.sendBackward(this);
	}

	public void sendToBack() throws ShapeException, CellException {
		this.parentGroup.sendToBack(this);
	}

	public void setAutoShapeType(short eShape) {
		this.m_eShape = eShape;
        this.invalidateObjLayout();
	}

	public void setChildAnchor(IntRect bounds) {
		this.transform.setBounds(bounds);
        if(this.transform.isBoundsSet()) {
            // a child anchor takes the place of the client anchor
            this.clientAnchor = null;
        }
	}

	/**
	 * Same rule as the IntRect overload: once bounds are set, the client anchor is dropped.
	 */
	public void setChildAnchor(Bounds bounds) {
		this.transform.setBounds(bounds);
        if(this.transform.isBoundsSet()) {
            this.clientAnchor = null;
        }
	}

	public void setChildAnchor(int left, int top, int right, int bottom) {
		this.transform.setBounds(left,top,right,bottom);
        if(this.transform.isBoundsSet()) {
            this.clientAnchor = null;
        }
	}


	/**
	 * A refused change check throws before anything is touched. The new bounds are copied into the
	 * existing anchor when there is one and cloned otherwise, between the placing and placed
	 * notifications. The transform bounds are then cleared, so the client anchor is the only
	 * anchor left.
	 */
	public void setClientAnchor(ShapeRegion bounds) throws ShapeException {
		this.m_dg.getClient().checkAllowChanges(this);
        this.invalidate();
        this.m_dg.getClient().onPlacingShape(this);
        if(this.clientAnchor==null) {
            this.clientAnchor = (ShapeRegion) bounds.clone(this.m_dg.m_dgg.getNullCopyInfo());
        }
        else {
            this.clientAnchor.copy(bounds, this.m_dg.m_dgg.getNullCopyInfo());
        }
        this.m_dg.getClient().onPlacedShape(this);
		this.transform.clearBounds();
        this.invalidateObjLayout();
	}

	/**
	 * Same steps as setClientAnchor, except the given region object itself becomes the anchor, so
	 * later changes to it show through this shape.
	 */
	public void setClientAnchorDirect(ShapeRegion bounds) throws ShapeException {
		this.m_dg.getClient().checkAllowChanges(this);
        this.invalidate();
        this.m_dg.getClient().onPlacingShape(this);
        this.clientAnchor = bounds;
        this.m_dg.getClient().onPlacedShape(this);
		this.transform.clearBounds();
        this.invalidateObjLayout();
	}

	/**
	 * Copies into the existing transform and invalidates nothing.
	 */
	public void setTransform(RotatedBounds bounds) {
		if (this.transform == null) {
            throw new AssertionError();
        }
		this.transform.copy(bounds, this.m_dg.m_dgg.getNullCopyInfo());
	}

	public double getRotation() {
		return transform.getRotation();
	}

	/**
	 * Invalidates before and after the change, but runs no change check.
	 */
	public void setRotation(double angle) {
		this.invalidate();
		this.transform.setRotation( angle);
        this.invalidateObjLayout();
	}

	public double getRotationInDegrees() {
		return this.transform.getRotationInDegrees();
	}

	public void setRotationInDegrees(double angle) {
		this.invalidate();
		this.transform.setRotationInDegrees(angle);
        this.invalidateObjLayout();
	}

	/**
	 * The regroup ID is kept as integer property 904.
	 */
	public int getRegroupID() {
		return this.getInt((short) 904);
	}

	public void setRegroupID(int regroupID) {
		this.putInt((short) 904, regroupID);
	}

	/**
	 * Actions 0 to 3 move forward, to front, backward and to back. Any other value moves nothing,
	 * and the current position is returned either way.
	 */
	public short setZOrder(short action) throws ShapeException, CellException {
		switch(action) {
			case 0:
                this.bringForward();
                break;
            case 1:
                this.bringToFront();
                break;
            case 2:
                this.sendBackward();
                break;
            case 3:
                this.sendToBack();
                break;
        }
        return (short) this.getZOrderPosition();
	}

	/**
	 * Does nothing in this class.
	 */
	public void ungroupShapes(AnchorUpdater anchorUpdater) throws ShapeException, CellException {
	}

	public boolean usesArrowFormat() {
		return this.getBool((short) 507);

	}

	public boolean usesFillFormat() {
		return this.getBool((short) 383);
	}

	public boolean usesLineFormat() {
		return this.getBool((short) 380);
		
	}

	boolean isSelectionLocked() {
		return false;
	}

	boolean isSelectable() {
		return true;
	}
	
	/**
	 * The new ref's constructor links itself at the head of the list, so nothing else is needed.
	 */
	public void addShapeView(ShapeView view) {
        purgeClearedRefs();
        new WeakShapeViewRef(view);
    }
	/**
	 * Expects the view to have been added, since findViewRef returns null otherwise.
	 */
	public void removeShapeView(ShapeView view) {
		purgeClearedRefs();
        findViewRef(view).unlink();
    }

    WeakShapeViewRef getFirstViewRef() {
        this.purgeClearedRefs();
        return firstViewRef;
    }
    
    public void setFontsAsUsed() {
        if(hasClientTextbox()) {
            m_ct.setFontsAsUsed();
        }
    }

    public RotatedBounds getTransform() {
        return this.transform;
    }
    
	/**
	 * Node of the view list. It is registered with the group's queue, so once its view is
	 * collected the ref can be polled and unlinked.
	 */
	class WeakShapeViewRef extends WeakReference {

        private WeakShapeViewRef previousRef;
        private WeakShapeViewRef nextRef;

        ShapeView getView() {
            return (ShapeView) get();
        }

        WeakShapeViewRef getNextRef() {
            return nextRef;
        }

        /**
         * Fixes up the head and its neighbours, then clears its own links, so a second call
         * changes nothing.
         */
        void unlink() {
            if(ShapeImpl.this.firstViewRef==this) {
                ShapeImpl.this.firstViewRef = nextRef;
            }
            if(previousRef!=null) {
                previousRef.nextRef = nextRef;
            }
            if(nextRef!=null) {
                nextRef.previousRef = previousRef;
            }
            previousRef = null;
            nextRef = null;
        }

        /**
         * Pushes itself onto the head of the outer shape's list.
         */
        WeakShapeViewRef(ShapeView view) {
            super(view,getReferenceQueue());
            this.nextRef = firstViewRef;
            if(nextRef!=null) {
                nextRef.previousRef = this;
            }
            firstViewRef = this;
        }

    }
    
    /**
     * Compares by identity and returns null when the view is not listed.
     */
    private WeakShapeViewRef findViewRef(ShapeView targetView) {
        for (WeakShapeViewRef ref = firstViewRef;
            ref != null; ref = ref.nextRef) {
            if(targetView==ref.get()) {
                return ref;
            }
        }
        return null;
    }
    /**
     * The queue is looked up by group, so it can return refs of other shapes. unlink works on each
     * ref's own outer shape.
     */
    private void purgeClearedRefs() {
        ReferenceQueue queue = this.getReferenceQueue();
        WeakShapeViewRef ref;
        while( (ref = (WeakShapeViewRef) queue.poll()) != null) {
            ref.unlink();
        }
    }
    private static final ReferenceQueueFactory queueFactory = new ReferenceQueueFactory();

    private ReferenceQueue getReferenceQueue() {
        return (ReferenceQueue) queueFactory.get(this.getGroup());
    }
    
    public byte[] getLinkedFormulaBuffer() {
		return this.linkedFormulaBuffer;
	}

	public com.mirafen.ss.Formula getLinkedCalcformula() {
		return this.linkedFormula;
	}
	
	/**
	 * The buffer and the formula are always replaced together.
	 */
	public void setLinkedFormulaBuffer(byte[] byteBuffer, com.mirafen.ss.Formula formula) {
		this.linkedFormulaBuffer = byteBuffer;

		this.linkedFormula = formula;
		
	}
	
	/**
	 * Falls back to property 385 converted through the client palette, passing the code as both
	 * color arguments.
	 */
	public int getFillColor() {
		if (this.fillColorRef==null || this.fillColorRef.isIndexOnly()==true) {
            int rgCol = this.getInt((short) 385);
            int color = ShapeUtils.getRGB(this.m_dg.m_dgg.m_client.getPalette(), rgCol, rgCol);
			return color;
		} else {
			return this.fillColorRef.getRGB();
		}
	}

	/**
	 * Unlike the RWShapeImpl version, this one leaves fill visibility unchanged.
	 */
	public void setFillColor(int fillColor) {
        int msoColor = ShapeUtils.getMsoColor(this.m_dg.m_dgg.m_client.getPalette(),fillColor);
        this.fillColorRef = new ColorRef(fillColor,msoColor);
		this.putInt((short) 385, msoColor);
	}

	public int getLineColor() {
		int rgCol = this.getInt((short) 448);
		return ShapeUtils.getRGB(this.m_dg.m_dgg.m_client.getPalette(), rgCol, rgCol);
	}

	public void setLineColor(int lineColor) {
		this.putInt((short) 448, ShapeUtils.getMsoColor(this.m_dg.m_dgg.m_client.getPalette(), lineColor));
	}
	
	public int getLineWidth() {
		return this.getInt((short) 459);
	}

	public void setLineWidth(int width) {
		this.putInt((short) 459, width);
	}

	/**
	 * Returns a new wrapper on each call, and all of them act on this same shape.
	 */
	public RWShapeImpl getRWShape() {
		return new RWShapeImpl();
	}
	/**
	 * Reads and writes this shape's numbered properties. Its line setters also turn line
	 * visibility on, and its fill color setter turns fill visibility on.
	 */
	public class RWShapeImpl {

		protected RWShapeImpl() {
			super();
		}

		public void setName(String name) {
			ShapeImpl.this.setName(name);
		}

		public void setID(int ID) {
			ShapeImpl.this.setID(ID);
		}

		public int getType() {
			return ShapeImpl.this.getType();
		}

		/**
		 * Reports kind 3 as 0, and setAutoShapeType ignores writes while the kind is 3.
		 */
		public int getAutoShapeType() {
			if(ShapeImpl.this.m_eShape==3)
                return 0;
            return ShapeImpl.this.getAutoShapeType();
		}

		public void setAutoShapeType(short eShape) {
			if(ShapeImpl.this.m_eShape==3) return;
            ShapeImpl.this.setAutoShapeType(eShape);
		}

		public int getBWMode() {
			return ShapeImpl.this.getInt((short) 772);
		}

		public void setBWMode(int bw) {
			ShapeImpl.this.putInt((short) 772, bw);
		}

		public boolean isFillVisible() {
			return ShapeImpl.this.getBool((short) 443);
		}

		public void setFillVisible(boolean visible) {
			ShapeImpl.this.putBool((short) 443, visible);
		}

		/**
		 * Always converts property 385, ignoring the cached fillColorRef.
		 */
		public int getFillColor() {
			int rgCol = ShapeImpl.this.getInt((short) 385);
            return  ShapeUtils.getRGB(ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), rgCol, rgCol);
		}

		public void setFillColor(int fillColor) {
			int msoColor = ShapeUtils.getMsoColor(ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(),fillColor);
            ShapeImpl.this.fillColorRef = new ColorRef(fillColor,msoColor);
            ShapeImpl.this.putInt((short) 385, msoColor);
            this.setFillVisible(true);
		}

		public boolean isLineVisible() {
			return ShapeImpl.this.getBool((short) 508);
		}

		public void setLineVisible(boolean lineVisible) {
			ShapeImpl.this.putBool((short) 508, lineVisible);
		}

		public void setLineColor(int lineColor) {
			int msoColor = ShapeUtils.getMsoColor(ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(),lineColor);
            ShapeImpl.this.putInt((short) 448, msoColor);
            this.setLineVisible(true);
		}

		public int getLineWidth() {
			return ShapeImpl.this.getInt((short) 459);
		}

		public void setLineWidth(int lineWidth) {
			ShapeImpl.this.putInt((short) 459, lineWidth);
            this.setLineVisible(true);
		}

		public int getMiterLimit() {
			return ShapeImpl.this.getInt((short) 460);
		}

		public void setMiterLimit(int miterLimit) {
			ShapeImpl.this.putInt((short) 460, miterLimit);
            this.setLineVisible(true);
		}

		public double getOpacity() {
			return ShapeImpl.this.getDouble((short) 386);
		}

		public void setOpacity(double opacity) {
			ShapeImpl.this.putDouble((short) 386, opacity);
		}

		public RotatedBounds getTransform() {
			return ShapeImpl.this.getTransform();
		}
		
	}
	/**
	 * Creates the list on first request, so this method never returns null.
	 */
	public ArrayList getPreservePicRels() {
		if (this.preservePicRels==null) {
			this.preservePicRels = new ArrayList();
		}
		return this.preservePicRels;
	}
	private ArrayList preservePicRels;

}
