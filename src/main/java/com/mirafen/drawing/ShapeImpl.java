package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.Formula;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.GroupLocal;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class ShapeImpl extends PropertySet implements ShapeConstants {
	/**
	 * Reference queues are kept per CellGroup group rather than per shape, so the weak view refs of all
	 * shapes in one group are enqueued on the same queue.
	 */
	private static final ReferenceQueueFactory referenceQueues = new ReferenceQueueFactory();

	private static class ReferenceQueueFactory extends GroupLocal {
		@Override
		protected Object initialValue(CellGroup group) {
			return new ReferenceQueue<>();
		}
	}

	boolean addPending = false;
	private API api;
	private WeakShapeViewRef headViewRef = null;
	com.mirafen.paint.GI paintInfo;
	boolean deleted = false;
	boolean transientShape;
	public com.mirafen.ss.ShapeWrapper m_cd;
	public com.mirafen.ss.ClientTextbox m_ct;
	public short m_eType;
	public short m_eShape = -1;
	public boolean m_bFlipH = false;
	public boolean m_bFlipV = false;
	private final RotatedBounds transform = new RotatedBounds();
	private java.util.ArrayList preservePicRels;
	IntRect defaultBounds = new IntRect(0, 0, 21600, 21600);
	private ShapeRegion clientAnchor;
	private IntRect childAnchor;
	final IdentifiedItem handle;
	public final ShapeDrawing m_dg;
	private GroupShapeImpl parentGroup;
	public boolean m_visible;
	private byte linkedFormulaBuffer[];
	private com.mirafen.ss.Formula linkedCalcFormula;
	private com.mirafen.paint.ColorRef fillColorInfo;
	public String macroCode4XML;

	/**
	 * Views are held weakly, so a shape never keeps a view alive. Each shape keeps a doubly linked
	 * list of these refs, with the newest ref at headViewRef.
	 */
	class WeakShapeViewRef extends WeakReference {
		ShapeView view() {
			return (ShapeView) get();
		}

		/** The view that edits the shape's text in place; null once the view is gone. */
		ShapeView getTextboxController() {
			return view();
		}

		WeakShapeViewRef getNext() {
			return next;
		}

		/**
		 * This is a no-op when called a second time: links are cleared, and the ref is no longer
		 * head once unlinked. So a ref removed by removeShapeView can still be polled from the
		 * queue later without harm.
		 */
		void unlink() {
			if (headViewRef == this) {
				headViewRef = next;
			}
			if (previous != null)
				previous.next = next;

			if (next != null) {
				next.previous = previous;
			}
			next = null;
			previous = null;
		}

		private WeakShapeViewRef previous;
		private WeakShapeViewRef next;

		/**
		 * Registering with the group queue lets purgeQueue drop the ref once its view is
		 * collected. The constructor links the ref in at the head of the owner's list.
		 */
		WeakShapeViewRef(ShapeView sv) {
			super(sv, referenceQueue());
			if ((next = headViewRef) != null) {
				next.previous = this;
			}
			headViewRef = this;
		}

	}

	/**
	 * Copy a shape.
	 * 
	 * @param copy
	 *            the shape to copy.
	 * @param info
	 *            the copy information (for cloning objects).
	 */
	protected ShapeImpl(ShapeImpl copy, ComputeContext info) {
		// The visibility set here is overwritten by sharedCopy, which copies the source's flag.
		super(copy, info);

		transientShape = copy.transientShape;

		// copy the drawing reference
		m_dg = (ShapeDrawing) ShapeUtils.getDstCopy(copy.m_dg, info);

		// copy client data
		m_cd = (com.mirafen.ss.ShapeWrapper) ShapeUtils.newInstance(copy.m_cd, info);

		// copy the client textbox
		m_ct = (com.mirafen.ss.ClientTextbox) ShapeUtils.newInstance(copy.m_ct, info);

		// copy the share handle
		handle = (IdentifiedItem) ShapeUtils.getDstCopy(copy.handle, info);

		// copy the parent group shape
		parentGroup = (GroupShapeImpl) ShapeUtils.getDstCopy(copy.parentGroup, info);

		// shape is visible
		m_visible = true;
	}

	/**
	 * Create a shape.
	 * 
	 * @param drawing
	 *            the parent drawing.
	 * @param type
	 *            the type of shape.
	 */
	ShapeImpl(ShapeDrawing drawing, short type) {
		this(drawing, type, false);
	}

	ShapeImpl(ShapeDrawing drawing, short type, boolean transientShape) {
		this(drawing, drawing.getPatriarchGroupShape(), type, transientShape);
	}

	/**
	 * Create a shape with an anchor.
	 * 
	 * @param drawing
	 *            the parent drawing.
	 * @param anchor
	 *            the anchor coordinates.
	 * @param type
	 *            the type of shape
	 */
	ShapeImpl(ShapeDrawing drawing, ShapeRegion anchor, short type) {
		this(drawing, anchor, type, false);
	}

	ShapeImpl(ShapeDrawing drawing, ShapeRegion anchor, short type, boolean transientShape) {

		this(drawing, type, transientShape);

		// The anchor is cloned, so the caller's object is not shared with the shape.
		initClientAnchor((ShapeRegion) anchor.clone(null));
	}

	/**
	 * Create a sub shape.
	 * 
	 * @param drawing
	 *            the (inner) drawing.
	 * @param parentGroupShape
	 *            an existing <code>ParentGroupShape</code> object.
	 * @param type
	 *            the type of shape.
	 */
	ShapeImpl(ShapeDrawing drawing, GroupShapeImpl parentGroupShape, short type) {
		this(drawing, parentGroupShape, type, false);
	}

	/**
	 * Construct a sub shape using a reference to an existing <code>IdentifiedItem</code> and
	 * initialize it with a <code>ParentGroupShape</code> container.
	 * 
	 * @param drawing
	 *            the parent drawing.
	 * @param shape
	 *            the shape handle.
	 * @param parentGroupShape
	 *            the container holding the shape.
	 * @param type
	 *            the shape type.
	 */
	ShapeImpl(ShapeDrawing drawing, IdentifiedItem shape, GroupShapeImpl parentGroupShape, short type) {
		this(drawing, shape, parentGroupShape, type, false);
	}

	ShapeImpl(ShapeDrawing drawing, int ix, GroupShapeImpl parentGroupShape, short type, com.mirafen.util.RecordInput cnc)
			throws Exception {
		this(drawing, new IdentifiedItem(ix), parentGroupShape, type, false);
	}

	/**
	 * Construct a sub shape and initialize it with a <code>ParentGroupShape</code>
	 * container.
	 * @param drawing
	 *            the parent drawing.
	 * @param parentGroupShape
	 *            the container holding the shape.
	 * @param type
	 *            the shape type.
	 */
	ShapeImpl(ShapeDrawing drawing, GroupShapeImpl parentGroupShape, short type, boolean transientShape) {
		this(drawing, new IdentifiedItem(drawing.getPictureCache().nextID()), parentGroupShape, type, transientShape);
	}

	ShapeImpl(ShapeDrawing drawing, int id, GroupShapeImpl parentGroupShape, short type, boolean transientShape) {
		this(drawing, new IdentifiedItem(id), parentGroupShape, type, transientShape);
	}

	/**
	 * Construct a sub shape using a reference to an existing <code>IdentifiedItem</code> and
	 * initialize it with a <code>ParentGroupShape</code> container.
	 * 
	 * @param drawing
	 *            the parent drawing.
	 * @param shape
	 *            the shape handle.
	 * @param parentGroupShape
	 *            the container holding the shape.
	 * @param type
	 *            the shape type.
	 */
	ShapeImpl(ShapeDrawing drawing, IdentifiedItem shape, GroupShapeImpl parentGroupShape, short type,
			boolean transientShape) {
		this.transientShape = transientShape;

		m_dg = drawing;

		// keep the shape handle
		this.handle = shape;

		// set shape type
		this.m_eType = type;

		parentGroup = parentGroupShape;
		// shape is visible
		m_visible = true;
	}

	@Override
	protected Copyable sharedNewInstance(ComputeContext info) {
		return new ShapeImpl(this, info);
	}

	@Override
	protected void sharedCopy(CopySource copy, ComputeContext info) {

		ShapeImpl s = (ShapeImpl) copy;

		m_cd = (com.mirafen.ss.ShapeWrapper) ShapeUtils.makeClone(s.m_cd, info);

		m_ct = (com.mirafen.ss.ClientTextbox) ShapeUtils.makeClone(s.m_ct, info);

		m_eType = s.m_eType;
		m_eShape = s.m_eShape;

		m_bFlipH = s.m_bFlipH;
		m_bFlipV = s.m_bFlipV;

		defaultBounds.copy(s.defaultBounds);
		transform.copy(s.transform, info);

		// The anchors are cloned through the copy info, so the copy never shares anchor objects
		// with the source.
		clientAnchor = (ShapeRegion) ShapeUtils.clone(s.clientAnchor, info);
		childAnchor = (IntRect) ShapeUtils.clone(s.childAnchor, info);

		super.sharedCopy(copy, info);

		// The parent group is mapped to its counterpart in the copy, not cloned.
		parentGroup = (GroupShapeImpl) ShapeUtils.getDstCopy(s.parentGroup, info);

		m_visible = s.m_visible;

	}

	public void sharedCopy(ShapeImpl copy, ComputeContext info) {
		sharedCopy((CopySource) copy, info);
	}

	void setAddPending() {
		// The pending flag goes on the original this shape was copied from, or on this shape when
		// it is no copy.
		ShapeImpl top = (ShapeImpl) getOriginal();
		if (top == null)
			addPending = true;
		else
			top.addPending = true;
	}

	void restoreShape() {

		// A pending add undoes an earlier deletion, and is consumed.
		if (addPending) {
			addPending = false;
			deleted = false;
		}

	}

	void markDeleted() {
		// Consumes the pending flag. A shape with no pending add is invalidated and marked deleted
		// instead.
		if (addPending) {
			addPending = false;
		} else {
			invalidate();
			deleted = true;
		}

	}

	public void bringForward() throws com.mirafen.util.ShapeOperationException, CellException {
		parentGroup.bringForward(this);
	}

	public void bringToFront() throws com.mirafen.util.ShapeOperationException, CellException {
		parentGroup.bringToFront(this);
	}

	protected API createAPI() {
		return new API();
	}

	/**
	 * Delete this object.
	 */
	public void delete() throws com.mirafen.util.ShapeOperationException, CellException {
		// check that changes are allowed
		m_dg.getClient().checkAllowChanges(this);

		m_dg.deleteShape(this);
	}

	/**
	 * Delete this object without checking whether changes are allowed.
	 */
	public void deleteNoCheck() throws CellException {

		m_dg.deleteShape(this);
	}

	/**
	 * Flips the shape in it's parent group horizontally about a vertical axis that
	 * divides its bounding rectangle in half. Flipping an object does not change
	 * its position.
	 */
	public void flipHorizontal() throws com.mirafen.util.ShapeException {
		m_dg.getClient().checkAllowChanges(this);
		// Invalidating before toggling repaints the old area; the layout is invalidated after, for
		// the new state.
		invalidate();
		m_bFlipH = !m_bFlipH;
		invalidateObjLayout();
	}

	/**
	 * Flips the shape in it's parent group vertically about a horizontal axis that
	 * divides its bounding rectangle in half. Flipping an object does not change
	 * its position.
	 */
	public void flipVertical() throws com.mirafen.util.ShapeException {
		m_dg.getClient().checkAllowChanges(this);
		invalidate();
		m_bFlipV = !m_bFlipV;
		invalidateObjLayout();
	}

	public static ShapeImpl fromShape(Shape shape) {

		// The shape must be an API instance created by a ShapeImpl, or the cast fails.
		return ((API) shape).getShapeImpl();
	}

	/**
	 * Return the shape object.
	 */
	public Shape getAPI() {
		// Created lazily, once per shape, so repeated calls return the same API object.
		if (api == null) {
			api = createAPI();
		}
		return api;
	}

	/**
	 * Get the AutoShape type of this object.
	 * 
	 * @return the AutoShape type.
	 */
	public short getAutoShapeType() {

		return m_eShape;
	}

	/**
	 * Get the child anchor of this shape.
	 * 
	 * @return the child anchor or null if there is none.
	 */
	public IntRect getChildAnchorReadOnly() {

		return childAnchor;
	}

	/**
	 * Get the client anchor of this shape. This returns a direct reference to
	 * the client anchor, so it can be modified directly. The client is notified
	 * that the shape is being placed.
	 * 
	 * @return the client anchor.
	 */
	public ShapeRegion getClientAnchor() {
		return getClientAnchor(true);
	}

	public ShapeRegion getClientAnchor(boolean check) {
		if (check)
			m_dg.getClient().onPlacingShape(this);
		return clientAnchor;
	}

	/**
	 * <p>
	 * Returns the client anchor without notifying the client. Use
	 * <code>setClientAnchor(ShapeRegion anchor)</code> to set the new anchor.
	 * </p>
	 **/
	public ShapeRegion getClientAnchorReadOnly() {

		return clientAnchor;
	}

	/**
	 * Get the client data object.
	 * 
	 * @return the client data.
	 */
	public com.mirafen.ss.ShapeWrapper getClientData() {

		return m_cd;
	}

	/**
	 * Get the ID of this object.
	 * 
	 * @return the ID.
	 */
	public int getID() {

		return handle.getID();
	}

	public ShapeDrawing getInnerDrawing() {
		return null;
	}

	public String getName() {
		CharBuffer CharBuffer = new CharBuffer();

		getName(CharBuffer);

		return CharBuffer.toString();

	}

	public CharBuffer getName(CharBuffer CharBuffer) {
		// getString may return a different buffer than the one passed in, so callers must use the
		// returned buffer.
		CharBuffer = getString((short) 896, CharBuffer);
		if (CharBuffer.getLength() == 0) {
			// An empty stored name falls back to the default, which is "" in this class.
			CharBuffer.append(getDefaultName());
		}
		return CharBuffer;
	}

	protected String getDefaultName() {
		return getDefaultName(getID() - 1);
	}

	/**
	 * The default name of a shape of this kind with the given number; subclasses name their
	 * kind.
	 */
	public String getDefaultName(int number) {
		return "";
	}

	/**
	 * The default name is built from the ID minus one, so ID 3 yields getDefaultName(2).
	 */
	public void initDefaultName() {
		setName(getDefaultName(getID() - 1));
	}

	protected int getShapeNbr() {

		// return the shape number.
		return m_dg.m_dgg.getShapeNumber(this);
	}

	protected CellGroup getGroup() {

		return getDrawingGroup().getGroup();
	}

	protected DrawingGroup getDrawingGroup() {

		return m_dg.m_dgg;
	}

	public void setName(CharBuffer name) {
		putString((short) 896, name);
	}

	public void setName(String name) {
		putString((short) 896, name);
	}

	/**
	 * Get the original anchor size of the object in pixels. This function uses the
	 * client anchor, not the basic bounds of the object.
	 * 
	 * @param sz
	 *            object to receive size in pixels.
	 */
	public void getOriginalSizePixels(com.mirafen.paint.LongSize sz) {
		m_dg.getClient().getSizePixels(clientAnchor, sz);
	}

	/**
	 * Get the original anchor size of the object in EMUs. This function uses the
	 * client anchor, not the basic bounds of the object.
	 * 
	 * @param sz
	 *            object to receive size in EMUs.
	 */
	public void getOriginalSizeEMUs(com.mirafen.paint.LongSize sz) {
		m_dg.getClient().getSizeEMUs(clientAnchor, sz);
	}

	/**
	 * Get the parent group shape.
	 * 
	 * @return the parent group to which this belongs, or null for the patriarch.
	 */
	public GroupShapeImpl getParentGroupShape() {

		return parentGroup;
	}

	/**
	 * Get the shape type.
	 */
	public short getType() {
		return m_eType;
	}

	public int getZOrderPosition() throws CellException {
		return m_dg.getZOrderPosition(this);
	}

	/**
	 * Return true if this shape has an inner drawing.
	 **/
	public boolean hasInnerDrawing() {

		return false;
	}

	/**
	 * Initialize the client anchor of this shape.
	 * 
	 * @param anchor
	 *            the anchor coordinates.
	 */
	public void initClientAnchor(ShapeRegion anchor) {

		clientAnchor = anchor;

	}

	/**
	 * Initialize the child anchor of this shape.
	 * 
	 * @param anchor
	 *            the anchor rectangle.
	 */
	public void initChildAnchor(IntRect anchor) {

		childAnchor = anchor;

	}

	@Override
	public void invalidate() {

		super.invalidate();

		for (WeakShapeViewRef sv = getFirstViewRef(); sv != null; sv = sv.getNext()) {
			ShapeView v = sv.view();
			if (v != null)
				v.invalidate();
		}

	}

	public void invalidateObjLayout() {
		for (WeakShapeViewRef sv = getFirstViewRef(); sv != null; sv = sv.getNext()) {
			ShapeView v = sv.view();
			if (v != null)
				v.invalidateView();
		}
		m_dg.invalidateObjLayout();

	}

	/**
	 * Return true if changes are allowed to the shape.
	 */
	public boolean isAllowChanges() {
		try {
			// Any Throwable raised by the permission check is reported as false rather than
			// propagated.
			m_dg.getClient().checkAllowChanges(this);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	public boolean isAllowChangeType() {

		// Only type 1 shapes with AutoShape type 0, 1 or 3 may change type.
		if (m_eType == 1) {

			switch (m_eShape) {

			case 0:
			case 1:
			case 3:

				return true;
			}

		}

		return false;
	}

	/**
	 * Return true if selection is allowed for this shape.
	 */
	public boolean isAllowSelection() {

		try {
			m_dg.getClient().checkAllowSelection(this, (short) 0);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	public boolean isAllowTransform() {
		return !getBool((short) 119);
	}

	/**
	 * Returns true if this shape can contain formatted text.
	 * 
	 * @return true if this shape can contain text.
	 */
	public boolean isAllowText() {

		return false;
	}

	/**
	 * Return true if the object is a group.
	 */
	public boolean isGroup() {

		return m_eType == 4;
	}

	/**
	 * Return true if this is a patriarch group shape, detected because
	 * <code>getParentGroupShape()</code> returns null.
	 * @return true if this is a patriarch shape.
	 * @see #getParentGroupShape()
	 */
	public boolean isPatriarchGroup() {

		return getParentGroupShape() == null;
	}

	public boolean isTopLevel() {

		// The short-circuit keeps parentGroup from being dereferenced for the patriarch, whose
		// parent is null. True for the patriarch and its direct children only.
		return isPatriarchGroup() || parentGroup.isPatriarchGroup();
	}

	/**
	 * Return true if the shape has a client or child anchor.
	 */
	public boolean hasAnchor() {

		return clientAnchor != null || childAnchor != null;

	}

	public boolean hasClientTextbox() {
		return m_ct != null;
	}

	/**
	 * Get the text that is displayed for this shape.
	 */
	public String getText() {

		return hasClientTextbox() ? m_ct.getText() : null;
	}

	/**
	 * Set the parent group shape object.
	 * 
	 * @param parentGroup
	 *            the parent group container.
	 */
	public void setParentGroupShape(GroupShapeImpl parentGroup) {

		this.parentGroup = parentGroup;
	}

	/**
	 * Set the text to display for this shape if supported.
	 */
	public void setText(String text) {

		// Text is ignored unless the subclass allows it; in this class it never does.
		if (isAllowText()) {

			createClientTextbox();

			m_ct.setText(text);

			invalidateObjLayout();
		}

	}

	public void createClientTextbox() {
		// The textbox is created at most once; an existing one is kept along with its text.
		if (!hasClientTextbox()) {
			m_ct = m_dg.getClient().createClientTextbox();

			putInt((short) 139, 2);
		}

	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Return true if the shape is flipped horizontally.
	 */
	public boolean isHorizontalFlip() {

		return m_bFlipH;
	}

	/**
	 * Return true if this shape is flipped vertically.
	 */
	public boolean isVerticalFlip() {

		return m_bFlipV;
	}

	public void setHorizontalFlip(boolean horizontalFlip) {
		m_bFlipH = horizontalFlip;
		transform.setFlipHorizontal(horizontalFlip);
	}

	public void setVerticalFlip(boolean verticalFlip) {
		m_bFlipV = verticalFlip;
		transform.setFlipVertical(verticalFlip);
	}

	public RotatedBounds getTransform() {
		return transform;
	}

	public void setTransform(RotatedBounds bounds) {
		transform.copy(bounds, m_dg.m_dgg.getNullCopyInfo());
	}

	/** The rotation as stored, in degrees. */
	public double getRotationInDegrees() {
		return getDouble((short) 4);
	}

	public void setRotationInDegrees(double angle) {
		invalidate();
		putDouble((short) 4, angle);
		transform.setRotationInDegrees(angle);
		invalidateObjLayout();
	}

	public boolean isTransient() {
		return transientShape;
	}

	public void setTransient(boolean b) {
		transientShape = b;
	}

	public boolean isHitTestAsFilled() {
		return hasClientTextbox()
				|| getBool((short) 443)
				|| getBool((short) 447);
	}

	public short pickSelectionType(short sizeAllowed, short currentType,
			boolean isSelected) {
		// Only a current type of 0 is promoted, and only when sizeAllowed is 1. Any other input is
		// returned unchanged.
		if (currentType == 0
				&& sizeAllowed == 1) {
			currentType = sizeAllowed;
		}
		return currentType;
	}

	/**
	 * Release the anchor of this shape. The coordinates of the shape are unchanged.
	 * 
	 * @see #initClientAnchor(ShapeRegion)
	 */
	public void releaseClientAnchor() {

		releaseClientAnchor(true);

	}

	public void releaseClientAnchor(boolean check) {
		if (check)
			m_dg.getClient().onPlacedShape(this);
	}

	/**
	 * Gathers every shape whose regroup ID equals the item's new ID into a new group. The group is
	 * inserted at the index of the last member found, and the regroup item is consumed.
	 */
	public GroupShapeImpl regroupShapes(AnchorUpdater ctx) throws com.mirafen.util.ShapeOperationException,
			DrawingException, CellException {
		
		// get the regroup ID
		int id = getRegroupID();
		
		// get the regroup item
		RegroupItem item = m_dg.getRegroupItem(id);

		// create group of the items
		GroupShapeImpl group = new GroupShapeImpl(m_dg);

		int ix = m_dg.getShapeCount();

		for (int i = 0; i < m_dg.getShapeCount(); i++) {
			ShapeImpl child = m_dg.getShapeImpl(i);

			if (item.m_fridNew == child.getRegroupID()) {

				ix = i;
				// Removing at i and then decrementing keeps the next shape, which has moved down
				// to index i, from being skipped. The loop bound is re-read on each pass because
				// the list shrinks. For example, with members at 2 and 5, the first is removed at
				// 2, the second is found at 4, and ix ends as 4.
				m_dg.getPatriarchGroupShape().m_shapes.delete(i--, 1);

				group.addShape(child, ctx);
			}
		}
		
		// When nothing matched, nothing has been removed, so the throw leaves the drawing
		// unchanged.
		if(group.getShapeCount() == 0) {
			throw new DrawingException(DrawingException.eRegroupUnavailable);
		}

		// insert the group where its last member was
		m_dg.addShape(group, ix);

		// remove the regroup item
		m_dg.removeRegroupItem(item);

		// restore old ID
		if (item.m_fridOld > 0) {
			group.setRegroupID(item.m_fridOld);
		}

		// the IDs differ
		if (id > 0 && id != item.m_fridNew) {
			// reattempt the regroup
			group = regroupShapes(ctx);
		}

		return group;
	}

	/**
	 * Sends the shapes in it's parent group backward in the z-order.
	 */
	public void sendBackward() throws com.mirafen.util.ShapeOperationException, CellException {
		parentGroup.sendBackward(this);
	}

	/**
	 * Sends the shapes in it's parent group to the back of the z-order.
	 */
	public void sendToBack() throws com.mirafen.util.ShapeOperationException, CellException {
		parentGroup.sendToBack(this);
	}

	/**
	 * Set the AutoShape type of this object.
	 * @param type the AutoShape type constant.
	 */
	public void setAutoShapeType(short type) {

		m_eShape = type;

		invalidateObjLayout();
	}

	/**
	 * Sets the child anchor rectangle.
	 * When changing the anchor of a shape, this sets the child anchor. To set
	 * the client anchor you need to use <code>setClientAnchor()</code>. Setting
	 * the anchor will clear the client anchor.
	 * 
	 * @param anchor a rectangle object describing the anchor rectangle of the shape.
	 * @see #setClientAnchor(ShapeRegion)
	 */
	public void setChildAnchor(IntRect anchor) {

		// The given rectangle is kept by reference, and the client anchor is cleared.
		childAnchor = anchor;
		clientAnchor = null;

	}

	/**
	 * Sets the child anchor coordinates.
	 * 
	 * @param left
	 *            the left coordinate of the anchor.
	 * @param top
	 *            the top coordinate of the anchor.
	 * @param right
	 *            the right coordinate of the anchor.
	 * @param bottom
	 *            the bottom coordinate of the anchor.
	 */
	public void setChildAnchor(int left, int top, int right, int bottom) {

		// An existing child anchor is reused and updated in place.
		if (childAnchor == null)
			childAnchor = new IntRect();

		childAnchor.set(left, top, right, bottom);
		clientAnchor = null;
	}

	/**
	 * Set the client anchor of this shape by copying the given anchor. The child
	 * anchor is cleared.
	 * 
	 * @param pos
	 *            the anchor of this shape relative to the spreadsheet objects.
	 * @see #initClientAnchor(ShapeRegion)
	 */
	public void setClientAnchor(ShapeRegion pos) throws com.mirafen.util.ShapeException {

		// The permission check comes before any change, so a refused change leaves the anchor
		// untouched. Invalidating first repaints the old area. The placing and placed
		// notifications bracket the actual change.
		m_dg.getClient().checkAllowChanges(this);
		invalidate();
		m_dg.getClient().onPlacingShape(this);

		// The caller's anchor is copied, never kept. An existing anchor is updated in place, so
		// references returned by getClientAnchor see the new position.
		if (clientAnchor == null)
			clientAnchor = (ShapeRegion) pos.clone(m_dg.m_dgg.getNullCopyInfo());

		else
			clientAnchor.copy(pos, m_dg.m_dgg.getNullCopyInfo());

		m_dg.getClient().onPlacedShape(this);

		// Client and child anchors are exclusive: setting one clears the other.
		childAnchor = null;
		invalidateObjLayout();
	}

	/**
	 * Set the client anchor of this shape to the given object without copying it.
	 **/
	public void setClientAnchorDirect(ShapeRegion anchor) throws com.mirafen.util.ShapeException {

		m_dg.getClient().checkAllowChanges(this);
		invalidate();
		m_dg.getClient().onPlacingShape(this);
		// Unlike setClientAnchor, this keeps the caller's object, so later changes to it move the
		// shape.
		clientAnchor = anchor;
		m_dg.getClient().onPlacedShape(this);

		childAnchor = null;
		invalidateObjLayout();
	}

	/**
	 * Get the shape rotation angle.
	 * @return the rotation in radians.
	 */
	public double getRotation() {

		// The rotation is stored in degrees and returned in radians. For example, a stored 90
		// gives 90 * 2π / 360 ≈ 1.5708.
		return getDouble((short) 4) * 6.283185307179586 / 360.0;
	}

	/**
	 * Set the shape rotation angle.
	 * @param rotation the rotation in radians.
	 */
	public void setRotation(double rotation) {

		// Invalidating before the change repaints the area the shape covered at its old angle.
		invalidate();

		// Converts back to degrees before storing. For example, π gives 180.
		putDouble((short) 4, rotation * 360.0 / 6.283185307179586);

		invalidateObjLayout();
	}

	/**
	 * Get the shape regroup ID.
	 * @return the regroup ID.
	 */
	public int getRegroupID() {

		return getInt((short) 904);
	}

	/**
	 * Set the shape regroup ID. This links multiple shapes together that
	 * were originally grouped.
	 * 
	 * @param id the regroup ID.
	 */
	public void setRegroupID(int id) {

		putInt((short) 904, id);
	}

	/**
	 * Apply a z-order operation and return the new z-order position.
	 */
	public short setZOrder(short op) throws com.mirafen.util.ShapeOperationException, CellException {

		// Unknown op codes leave the order unchanged but still return the current position.
		switch (op) {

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

		// The position is narrowed to short.
		return (short) getZOrderPosition();
	}

	public void ungroupShapes(AnchorUpdater ctx) throws com.mirafen.util.ShapeOperationException, CellException {
	}

	/**
	 * Returns true if this is a shape that supports an arrow
	 * format.
	 * 
	 * @return true if this is a shape that supports an arrow
	 * format.
	 */
	public boolean usesArrowFormat() {

		return getBool((short) 507);
	}

	/**
	 * Returns true if this is a shape that supports a fill
	 * format.
	 * 
	 * @return true if this is a shape that supports a fill
	 * format.
	 */
	public boolean usesFillFormat() {

		return getBool((short) 383);
	}

	/**
	 * Returns true if this is a shape that supports a line
	 * format.
	 * 
	 * @return true if this is a shape that supports a line
	 * format.
	 */
	public boolean usesLineFormat() {

		return getBool((short) 380);
	}


	boolean allowsResize() {

		return false;
	}


	boolean isSelectable() {

		return true;
	}

	/**
	 * Counts this shape's uses of the group's pictures, its own picture and the texture of its
	 * fill, into their use counts; the group resets the counts before the shapes count them.
	 */
	/**
	 * Called by the drawing writer just before the shape's records are written. A plain shape
	 * keeps everything it writes in its properties, so it has nothing to bring up to date;
	 * shapes that hold state of their own (a chart's data) override this.
	 */
	public void prepareForWrite() {
	}

	public void setRefCounts(DrawingGroup group) {
		countPictureUse(group, (short) 260);
		countPictureUse(group, (short) 390);
	}

	private void countPictureUse(DrawingGroup group, short property) {
		if (isBlipIDValue(property)) {
			// Picture IDs are one more than their index in the picture table.
			int index = getInt(property) - 1;
			if (index >= 0 && index < group.m_imageTable.getSize())
				group.m_imageTable.getImage(index).size++;
		}
	}

	boolean isSelectionLocked() {
		return false;
	}

	/** Whether the shape is a group, so that ungrouping it is possible. */
	public boolean canUngroup() {
		return getType() == 4;
	}

	public void addShapeView(ShapeView v) {
		// Collected views are dropped first, so the list does not grow with dead refs.
		purgeQueue();
		// The constructor links the new ref into the list itself, so the result does not need to
		// be stored.
		new WeakShapeViewRef(v);
	}

	public void removeShapeView(ShapeView v) {
		purgeQueue();
		// The view must have been added with addShapeView and not yet removed, because findViewRef
		// returns null otherwise.
		findViewRef(v).unlink();
	}

	WeakShapeViewRef getFirstViewRef() {
		// Purging first keeps the refs of views already enqueued out of the traversal in
		// invalidate and invalidateObjLayout.
		purgeQueue();
		return headViewRef;
	}

	public void setFontsAsUsed() {
		if (hasClientTextbox()) {
			m_ct.setFontsAsUsed();
		}
	}

	private WeakShapeViewRef findViewRef(ShapeView sv) {
		for (WeakShapeViewRef ref = headViewRef; ref != null; ref = ref.next) {
			if (sv == ref.get()) {
				return ref;
			}
		}
		return null;
	}

	// unlink views that have been garbage collected
	private void purgeQueue() {
		WeakShapeViewRef ref;
		ReferenceQueue referenceQueue = referenceQueue();
		// The queue is shared by every shape in the same group, so this may unlink refs owned by
		// other shapes. Because WeakShapeViewRef is an inner class, unlink always edits the list
		// of the shape that created the ref.
		while ((ref = (WeakShapeViewRef) referenceQueue.poll()) != null) {
			ref.unlink();
		}
	}

	private ReferenceQueue referenceQueue() {
		return (ReferenceQueue) referenceQueues.get(getGroup());
	}

	public byte[] getLinkedFormulaBuffer() {
		return linkedFormulaBuffer;
	}

	public com.mirafen.ss.Formula getLinkedCalcformula() {
		return linkedCalcFormula;
	}

	public void setLinkedFormulaBuffer(byte[] linkedFormulaBuffer, com.mirafen.ss.Formula linkedCalcFormula) {
		this.linkedFormulaBuffer = linkedFormulaBuffer;
		this.linkedCalcFormula = linkedCalcFormula;
	}

	public int getFillColor() {
		// fillColorInfo keeps the exact RGB passed to setFillColor, because the palette-mapped
		// value stored in the property may not round-trip. Without that record, the color is
		// derived from the stored property through the palette.
		if (fillColorInfo != null && !fillColorInfo.isIndexOnly()) {
			return fillColorInfo.getRGB();
		} else {
			int i = getInt((short) 385);
			return ShapeUtils.getRGB(m_dg.m_dgg.m_client.getPalette(), i, i);
		}
	}

	public void setFillColor(int i) {
		int i1 = ShapeUtils.getMsoColor(m_dg.m_dgg.m_client.getPalette(), i);
		// Both the requested RGB and its palette mapping are kept. getFillColor returns the RGB
		// unless the info is index-only.
		fillColorInfo = new com.mirafen.paint.ColorRef(i, i1);
		putInt((short) 385, i1);
	}

	public int getLineColor() {
		int i = getInt((short) 448);
		return ShapeUtils.getRGB(m_dg.m_dgg.m_client.getPalette(), i, i);
	}

	public void setLineColor(int i) {
		putInt((short) 448, ShapeUtils
				.getMsoColor(m_dg.m_dgg.m_client.getPalette(), i));
	}

	public int getLineWidth() {
		return getInt((short) 459);
	}

	public void setLineWidth(int i) {
		putInt((short) 459, i);
	}

	public RWShapeImpl getRWShape() {
		return new RWShapeImpl();
	}

	/**
	 * Read/write view over the outer shape. The line setters turn the line visible, and
	 * setFillColor turns the fill visible.
	 */
	public class RWShapeImpl {

		protected RWShapeImpl() {
			super();
		}

		public void setName(String name) {
			ShapeImpl.this.setName(name);
		}

		public int getType() {
			return ShapeImpl.this.getType();
		}

		/**
		 * An autoshape type of 3 is reported as 0 here.
		 */
		public int getAutoShapeType() {
			if (ShapeImpl.this.m_eShape == 3)
				return 0;
			return ShapeImpl.this.getAutoShapeType();
		}

		/**
		 * Has no effect while the autoshape type is 3.
		 */
		public void setAutoShapeType(short eShape) {
			if (ShapeImpl.this.m_eShape == 3)
				return;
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
		 * Always resolves the stored property through the palette.
		 */
		public int getFillColor() {
			int rgCol = ShapeImpl.this.getInt((short) 385);
			return ShapeUtils.getRGB(ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), rgCol, rgCol);
		}

		public void setFillColor(int fillColor) {
			int msoColor = ShapeUtils.getMsoColor(ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), fillColor);
			ShapeImpl.this.fillColorInfo = new com.mirafen.paint.ColorRef(fillColor, msoColor);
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
			int msoColor = ShapeUtils.getMsoColor(ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), lineColor);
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
	 * Created lazily, so the first call allocates an empty list.
	 */
	public java.util.ArrayList getPreservePicRels() {
		if (this.preservePicRels == null) {
			this.preservePicRels = new java.util.ArrayList();
		}
		return this.preservePicRels;
	}

	public class API implements Shape {

		public void bringForward() throws com.mirafen.util.ShapeOperationException, CellException {
			ShapeImpl.this.bringForward();
		}

		public void bringToFront() throws com.mirafen.util.ShapeOperationException, CellException {
			ShapeImpl.this.bringToFront();
		}

		public boolean canChangeType() {
			return getShapeImpl().isAllowChangeType();
		}

		public boolean canFlip() {
			return getShapeImpl().isAllowTransform();
		}

		public boolean canRegroup() {
			return m_dg.hasRegroupItems();
		}

		public boolean canUngroup() {
			try {
				return getType() == PaneHost.eGroup;
			}
			catch(CellException e) {
				return false;
			}
		}

		public void delete() throws com.mirafen.util.ShapeOperationException, ShapeException, CellException {

			// Deletion through the API is refused for shapes inside a nested group.
			if (!ShapeImpl.this.isTopLevel())
				throw new ShapeException(ShapeException.eNotSupportedByGroupedShape);

			ShapeImpl.this.delete();
		}

		public void flipHorizontal() throws CellException {

			if (!ShapeImpl.this.isAllowTransform())
				throw new ShapeException(ShapeException.eNotSupportedByObject);

			ShapeImpl.this.flipHorizontal();
		}

		public void flipVertical() throws CellException {

			if (!ShapeImpl.this.isAllowTransform())
				throw new ShapeException(ShapeException.eNotSupportedByObject);

			ShapeImpl.this.flipVertical();
		}

		public AutoShapeType getAutoShapeType() throws CellException {
			return ShapeUtils.getEAutoShape(ShapeImpl.this.getAutoShapeType());
		}

		public ShapeFormat getFormat() {
			try {
				ShapeFormatBase format = (ShapeFormatBase) m_dg.getClient().createShapeFormat(m_dg.m_dgg);
				format.put(ShapeImpl.this);
				return (ShapeFormat) format;
			} catch (CellException e) {
				e.printStackTrace();
			}
			return null;
		}

		public int getID() {
			return ShapeImpl.this.getID();
		}

		public void getLock() {
			m_dg.getLock();
		}

		public String getName() {
			return ShapeImpl.this.getName(null).toString();
		}

		public ShapeAnchor getShapeAnchor() {
			return m_dg.getClient().getShapeAnchor(clientAnchor);
		}

		public ShapeImpl getShapeImpl() {
			return ShapeImpl.this;
		}

		public String getText() {
			return ShapeImpl.this.getText();
		}

		public ShapeFlagValue getType() throws CellException {
			return ShapeUtils.getEShape(ShapeImpl.this.getType());
		}

		public int getZOrderPosition() throws CellException {
			return ShapeImpl.this.getZOrderPosition();
		}

		public boolean hasText() {
			return ShapeImpl.this.hasClientTextbox();
		}

		public boolean isAllowChanges() {
			return ShapeImpl.this.isAllowChanges();
		}

		public boolean isAllowSelection() {
			return ShapeImpl.this.isAllowSelection();
		}

		public boolean isAllowText() {
			return ShapeImpl.this.isAllowText();
		}

		public boolean isHorizontalFlip() {
			return ShapeImpl.this.isHorizontalFlip();
		}

		public boolean isVerticalFlip() {
			return ShapeImpl.this.isVerticalFlip();
		}

		public void releaseLock() {
			m_dg.releaseLock();
		}

		public void sendBackward() throws com.mirafen.util.ShapeOperationException, CellException {
			ShapeImpl.this.sendBackward();
		}

		public void sendToBack() throws com.mirafen.util.ShapeOperationException, CellException {
			ShapeImpl.this.sendToBack();
		}

		public void setAutoShapeType(AutoShapeType op) {
			ShapeImpl.this.setAutoShapeType(op.getValue());
		}

		public void setFormat(ShapeFormat format) {
			((ShapeFormatBase) format).get(ShapeImpl.this);
			m_dg.setModified();
		}

		public void setName(String name) {
			ShapeImpl.this.setName(name);
		}

		public void setRotation(double rot) throws CellException {

			// The permission check runs before the transform check, so a read-only drawing fails
			// with its own exception first.
			m_dg.getClient().checkAllowChanges(ShapeImpl.this);
			if (!ShapeImpl.this.isAllowTransform())
				throw new ShapeException(ShapeException.eNotSupportedByObject);

			ShapeImpl.this.setRotation(rot);
		}

		public void setShapeAnchor(ShapeAnchor anchor) throws CellException {
			ShapeImpl.this.setClientAnchorDirect(m_dg
					.getClient().getClientAnchor(clientAnchor, anchor));
		}

		public void setText(String text) {
			ShapeImpl.this.setText(text);
		}

		public short setZOrder(ZOrder op) throws com.mirafen.util.ShapeOperationException, CellException {
			return ShapeImpl.this.setZOrder(op.getValue());
		}
	}

}
