/*
 * Keeps an ordered list of child shapes for a drawing, along with a child-coordinate rectangle
 * that grows as children are added. The index order in m_shapes is the z-order: index 0 is at the
 * back and the last index is at the front. The reorder methods swap or shift entries, then
 * invalidate layout and mark the drawing modified. Deleted, add-pending and restored state is
 * pushed down to every child, and nested groups recurse. Ungrouping moves the children into the
 * patriarch group at this group's index, adjusts their flips and rotation, tags them with a shared
 * regroup item, and then deletes this group.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.paint.IntRect;
import com.mirafen.util.Array;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.RecordInput;
import com.mirafen.util.ShapeException;

/**
 * GroupShapeImpl represents a group of shapes.
 */
public class GroupShapeImpl extends ShapeImpl {

	/**
	 * Children in z-order; every element is a ShapeImpl and is cast on each read.
	 */
	public Array m_shapes;
	/**
	 * Rectangle in child-anchor units. addShape(shape, anchorUpdater) sets it from the first
	 * child's child anchor and unions in each later child's.
	 */
	private IntRect coordinateSpace;

	/**
	 * Starts with empty containers; sharedCopy fills them from the model afterwards.
	 */
	protected GroupShapeImpl( GroupShapeImpl model, ComputeContext context ) { 
		super(model, context); 
		
		m_shapes = new Array( ShapeImpl.class ); 
		coordinateSpace = new IntRect(); 
	}

	GroupShapeImpl(ShapeDrawing drawing) {

		// The new group is parented to the drawing's patriarch group and takes a fresh id from the
		// picture cache.
		super(drawing, drawing.getPictureCache().nextID(), drawing.getPatriarchGroupShape(), (short) 4, false);
		m_shapes = new Array(ShapeImpl.class);
		coordinateSpace = new IntRect();
		
		initDefaultName();
	}

	GroupShapeImpl(ShapeDrawing drawing, ShapeRegion anchor) {
		
		super( drawing, anchor, (short) 4 );
		m_shapes = new Array( ShapeImpl.class );
		coordinateSpace = new IntRect();
		
		initDefaultName();
	}

	GroupShapeImpl(ShapeDrawing drawing, GroupShapeImpl parent) {

		super(drawing, drawing.getPictureCache().nextID(), parent, (short) 4, false);
		m_shapes = new Array(ShapeImpl.class);
		coordinateSpace = new IntRect();

		initDefaultName();
	}

	/**
	 * The input is not read here; the group is created empty with the given id.
	 */
	GroupShapeImpl(ShapeDrawing drawing, int shapeId, GroupShapeImpl parent, RecordInput input) throws Exception {

		super(drawing, shapeId, parent, (short) 4, false);
		m_shapes = new Array(ShapeImpl.class);
		coordinateSpace = new IntRect();

		initDefaultName();
	}

	@Override
	protected Copyable sharedNewInstance( ComputeContext context )
	{
		return new GroupShapeImpl( this, context ); 
	}

	@Override
	protected void sharedCopy( CopySource p_cs, ComputeContext context )  
	{
		super.sharedCopy(p_cs, context);
		final GroupShapeImpl model = (GroupShapeImpl) p_cs;

		// on an undo rollback of the patriarch the shapes are marked deleted while copying and restored afterwards
		if ( isPatriarchGroup() && context.isUndoRollback() )
		{
			model.setAddPending();
			this.markDeleted();
		}

		m_shapes.copy( model.m_shapes, context );
		coordinateSpace.copy(model.coordinateSpace, context);

		// The restore runs after the copy, so it reaches the newly copied children, while the
		// earlier markDeleted reached the children being replaced.
		if ( isPatriarchGroup() && context.isUndoRollback() )
			this.restoreShape();
	}
	
	@Override
	void setAddPending()
	{
		super.setAddPending();

		// Walks from the last index down to 0; an empty group only runs the super call.
		for( int i = m_shapes.getSize(); --i >= 0; )
			((ShapeImpl) m_shapes.getObject( i )).setAddPending();
	}

	@Override
	void restoreShape()
	{
		super.restoreShape();

		for( int i = m_shapes.getSize(); --i >= 0; )
			((ShapeImpl) m_shapes.getObject( i )).restoreShape();
	}

	@Override
	void markDeleted()
	{
		super.markDeleted();

		for( int i = m_shapes.getSize(); --i >= 0; )
			((ShapeImpl) m_shapes.getObject( i )).markDeleted();
	}

	public void addShape(ShapeImpl shape)  {

		// Passing the current count appends the shape at the front of the z-order.
		this.addShape(shape, getShapeCount());
	}

	public void addShape(ShapeImpl shape, int position) {
		shape.setParentGroupShape(this);
		this.insertShape(shape, position, true);
		m_dg.setModified();
	}

	public void addShape(ShapeImpl shape, AnchorUpdater anchorUpdater) throws ShapeException  {
		// The count must be taken before addShape, because afterwards it is at least 1.
		boolean firstShape = getShapeCount() == 0;
		
		addShape(shape);
		
		ShapeRegion aShapeRegion = shape.getClientAnchorReadOnly();
		m_dg.getClient().onGroupShape(shape);
		anchorUpdater.initChildAnchor(shape);

		// The first child sets the group anchor and the coordinate space outright; each later
		// child widens both by union, so the group bounds every child.
		if(firstShape)
		{
			this.setClientAnchorDirect( aShapeRegion );
			coordinateSpace.copy( shape.getChildAnchorReadOnly() );
			// Each getClientAnchor or setClientAnchorDirect here is paired with
			// releaseClientAnchor.
			this.releaseClientAnchor();
		}
		else
		{
			ShapeRegion cliAnchor = getClientAnchor();
			cliAnchor.union( aShapeRegion );
			this.releaseClientAnchor();
			coordinateSpace.union( shape.getChildAnchorReadOnly() );
		}
	}

	void appendShape(ShapeImpl child, boolean isNew) {
		this.insertShape(child, m_shapes.getSize(), isNew);
	}

	void insertShape(ShapeImpl child, int insertIdx, boolean isNew) {
		// Clears the deleted flag so a reinserted shape is live again; initNewShape runs only for
		// new shapes.
		child.deleted = false;
		
		if(isNew)
		{
			m_dg.getClient().initNewShape(child);
		}	
		
		m_shapes.insert(child, insertIdx);
		m_dg.getClient().onAddShape(child);
	}

	public void bringForward( int position )
	{
		ShapeImpl           shape;

		shape = getShapeImpl(position);
		// The frontmost shape stays put with nothing invalidated. With 3 shapes, position 1 swaps
		// with 2.
		if (position < getShapeCount() - 1)
		{
			m_shapes.setObject(position, m_shapes.getObject(position + 1));
			m_shapes.setObject(position + 1, (Object)shape);
			invalidateObjLayout();
			shape.invalidate();
			m_dg.setModified();
		}
	}

	public void bringForward( ShapeImpl shape ) throws ShapeException, MissingImageMapException 
	{
		m_dg.getClient().checkAllowChanges(shape);

		int position = findShapeIndexWithException(shape);
		this.bringForward(position);
	}

	public void bringToFront( int position )
	{
		ShapeImpl           shape;

		shape = getShapeImpl(position);
		// Entries above position shift down one slot, then the shape fills the last slot. With 5
		// shapes, position 1: entries 2..4 go to 1..3 and the shape goes to 4.
		m_shapes.move(position + 1, position, getShapeCount() - position - 1);
		m_shapes.setObject(getShapeCount() - 1, (Object)shape);
		invalidateObjLayout();
		shape.invalidate();
		m_dg.setModified();
	}

	public void bringToFront( ShapeImpl shape ) throws ShapeException, MissingImageMapException 
	{
		m_dg.getClient().checkAllowChanges(shape);

		int position = findShapeIndexWithException(shape);
		this.bringToFront(position);
	}

	public IntRect getCoordinateSpaceReadOnly() {
		return coordinateSpace;
	}

	@Override
	public String getDefaultName(int count) {

		return ResourceHolder.INSTANCE.getResources(getGroup()).formatString(1073741877, Integer.toString(count));
	}

	public ShapeImpl getShape(int position) {
		return (ShapeImpl)m_shapes.getObject(position);
	}

	public int getShapeCount() {
		return m_shapes.getSize();
	}

	/**
	 * One-based: the back shape is 1.
	 */
	public int getZOrderPosition( ShapeImpl shape ) throws MissingImageMapException 
	{
		int index = findShapeIndexWithException(shape);
		return index + 1;
	}

	/**
	 * Scans from the front by identity and returns -1 when the shape is absent.
	 */
	public int findShapeIndex( ShapeImpl shape ) 
	{
		int size = getShapeCount();
		int i = size;

		while (i-- > 0) {
			if (shape == m_shapes.getObject(i)) {
				return i;
			}
		}

		return -1;
	}

	public int findShapeIndexWithException( ShapeImpl shape ) throws MissingImageMapException 
	{
		int size = getShapeCount();
		int i = size;

		while ((i-- > 0) && (shape != m_shapes.getObject(i)));

		// The loop leaves i at -1 only when no entry matched.
		if (i < 0)
			throw new MissingImageMapException(); 

		return i;
	}


	public ShapeImpl getShapeImpl( int position )
	{
		return (ShapeImpl)m_shapes.getObject(position);
	}

	/**
	 * Every child and the group itself must allow transform; an empty group defers to super.
	 */
	@Override
	public boolean isAllowTransform() {
		
		int size = getShapeCount();
		
		for(int i= size-1;i>=0;i--) {
			ShapeImpl shape = getShapeImpl(i);
			if(!shape.isAllowTransform()) {
				return false;
			}
		}

		return super.isAllowTransform();
	}

	public void sendBackward(int position) {
		ShapeImpl shape = getShapeImpl(position);
		
		// A shape already at index 0 stays put.
		if (position > 0) 
		{
			m_shapes.setObject(position,
					m_shapes.getObject(position - 1));
			m_shapes.setObject(position - 1, (Object)shape);
			invalidateObjLayout();
			shape.invalidate();
			m_dg.setModified();
		}
	}

	public void sendBackward(ShapeImpl shape) throws ShapeException, MissingImageMapException 
	{
		m_dg.getClient().checkAllowChanges(shape);
		int position = findShapeIndexWithException(shape);
		sendBackward(position);
	}

	public void sendToBack(int position)
	{
		ShapeImpl shape = getShapeImpl(position);
		
		// Entries 0..position-1 shift up one slot and the shape takes slot 0. Position 3: entries
		// 0..2 go to 1..3. Position 0 moves nothing.
		m_shapes.move( 0, 1, position );
		m_shapes.setObject( 0, shape );
		invalidateObjLayout();
		shape.invalidate();
		m_dg.setModified();	
	}

	public void sendToBack(ShapeImpl shape) throws ShapeException, MissingImageMapException
	{
		m_dg.getClient().checkAllowChanges(shape);
		int position = findShapeIndexWithException(shape);
		this.sendToBack(position);
	}

	public void setCoordinateSpace(IntRect rect)
	{
		// Copies the values; the argument is not kept.
		coordinateSpace.copy(rect); 
	}
	
	@Override
	public void setRefCounts( DrawingGroup group ) {
		// Children are updated before the group itself.
		int nShapes = getShapeCount();
		while(nShapes-- > 0) {
			ShapeImpl shape = getShapeImpl(nShapes); 
			shape.setRefCounts(group);
		}
		super.setRefCounts(group);
	}

	/**
	 * ungroups shapes
	 */
	@Override
	public void ungroupShapes(AnchorUpdater anchorUpdater)
	throws ShapeException, CellException
	{
		m_dg.getClient().checkAllowChanges(this);	

		//adds a regrouping item
		//this regrouping item will associate the ungrouped shapes together
		short regroupID = (short)getRegroupID();	
		short regroupItem = m_dg.addRegroupItem(regroupID);

		// This group's index in the patriarch. The children are inserted there in order, taking
		// its z slot and pushing the group itself toward the front.
		int idx = m_dg.getPatriarchGroupShape().findShapeIndex(this);
		int insertIdx = idx;
		//moves the shapes to the patriarch
		while(getShapeCount() > 0)
		{
			ShapeImpl shape = getShapeImpl(0);
			if(shape == null)
				continue;

			anchorUpdater.updateClientAnchor(shape);

			// move the shape to a new parent
			m_dg.getPatriarchGroupShape().m_shapes.insert(shape, insertIdx++);
			// Always removes index 0, so the loop ends once the group is empty.
			m_shapes.delete(0, 1);

			m_dg.getClient().onUngroupShape(shape);
			
			// A flipped group toggles each child's flip so that the child keeps its look outside
			// the group.
			if(isHorizontalFlip())
				shape.setHorizontalFlip(!shape.isHorizontalFlip());

			if(isVerticalFlip())
				shape.setVerticalFlip(!shape.isVerticalFlip());

			// The group rotation is added only when it is positive.
			if(getRotation() > 0)
				shape.setRotation(shape.getRotation()+getRotation());

			//new group shape's parent group shape is same as this one
			shape.setParentGroupShape(getParentGroupShape());

			//flags the ungrouped shapes with the regrouping item
			shape.setRegroupID(regroupItem);

		}

		//this group shape will be deleted here
		this.setRegroupID(regroupItem);	
		// Runs only after every child has been moved out.
		this.delete();
		
		invalidateObjLayout();
	}

	@Override
	public void setFontsAsUsed() {

		for (int i = 0 ; i < getShapeCount() ; i++) {
			ShapeImpl sh = getShapeImpl(i);
			sh.setFontsAsUsed();
		}
	}
	
}
