/*
 * Keeps a drawing's shapes under one patriarch group shape and routes adds, lookups, z-order
 * queries and deletes through it. Each add method first passes the client's new-shape check, then
 * initializes the shape's properties, appends it to the patriarch and marks the drawing group's
 * layout dirty. Copying follows the shared-copy protocol: the copy constructor maps the drawing
 * group, sharedCopy brings over pictures, client and the patriarch tree, and copyDstReferences
 * maps patriarch onto patriarch. Regroup items form a chain from old to new IDs. The nested
 * ApiImpl wraps the lookups so that a miss throws instead of returning null.
 */
package com.mirafen.drawing;

import com.mirafen.paint.CopyHelper;
import com.mirafen.CellException;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.FormControl;
import com.mirafen.util.Array;
import com.mirafen.util.Borrowable;
import com.mirafen.util.BorrowableBase;
import com.mirafen.util.BorrowingClient;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.DibGroup;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.ShapeException;

import java.io.InputStream;

/**
 * Represents the shapes within a drawing.
 */
public class ShapeDrawing extends BorrowableBase
{
    /**
     * Built on first use by getAPI through createApi, which a subclass can override.
     */
    private ApiImpl api;
    /**
     * Set through setTransient; when true, isTransient reports true without looking at the shapes.
     */
    boolean transientFlag = false;
    /**
     * Kept in insertion order; addRegroupItem derives each new old ID from the last item, and
     * getRegroupItem's chain walk relies on this order.
     */
    private final Array regroupItems = new Array(RegroupItem.class);
    /**
     * Stays null after the four-argument constructor until setPatriarchGroup runs;
     * findShapeNoAssert allows for that, while the other lookups dereference it directly.
     */
    private GroupShapeImpl patriarchGroup;
    /**
     * Supplies the lock, the layout invalidation and the drawing membership used throughout this
     * class.
     */
    public final DrawingGroup m_dgg;
    private final PictureTable pictureTable = new PictureTable(this);
    private DrawingClient client;

    public ShapeDrawing(DrawingClient client, DrawingGroup drawingGroup) {
        this.m_dgg = drawingGroup;
        this.client = client;
        // Starts the drawing with a patriarch group that has no parent group.
        this.patriarchGroup = new GroupShapeImpl(this, (GroupShapeImpl)null);
    }

    public ShapeDrawing(DrawingClient client, DrawingGroup drawingGroup, int chUnprot, DibGroup freeDibGroup) {
        this.m_dgg = drawingGroup;
        this.client = client;
    }

    protected ShapeDrawing(ShapeDrawing src, ComputeContext ji) {
        super(src, ji);
        // Only the drawing group is resolved to its destination copy here; sharedCopy fills in the
        // client and the patriarch later.
        this.m_dgg = (DrawingGroup)src.m_dgg.getDstCopy(ji);
    }

    void setPatriarchGroup(GroupShapeImpl pNewPatriarch, DibGroup freeDibGroup) {
        this.patriarchGroup = pNewPatriarch;
    }

    @Override
    protected Copyable sharedNewInstance(ComputeContext ji) {
        return new ShapeDrawing(this, ji);
    }

    @Override
    public final BorrowingClient getBorrowingClient() {
        return client;
    }

    /**
     * Clones this drawing and adds the clone to its drawing group.
     */
    @Override
    protected Borrowable cloneInGroup(ComputeContext ji) {
        ShapeDrawing result = (ShapeDrawing)clone(ji);
        // The clone registers itself with its own drawing group, which the copy constructor has
        // already mapped to the destination copy.
        result.m_dgg.addDrawing(result);
        return result;
    }

    @Override
    protected void mapDstCopy(BorrowingClient src, ComputeContext ji, boolean fMove) {
        super.mapDstCopy(src, ji, fMove);
        // Only a move maps the source's drawing group onto this one's, so later lookups of that
        // group in the context resolve here.
        if(fMove) {
            ShapeDrawing pDrawingSrc = (ShapeDrawing)src;
            this.m_dgg.setDstCopy(pDrawingSrc.m_dgg, ji);
        }
    }

    /**
     * Copies the picture table, the client and the shape tree.
     */
    @Override
    protected void sharedCopy(CopySource source, ComputeContext ji) {
        super.sharedCopy(source, ji);
        ShapeDrawing src = (ShapeDrawing)source;

        // Pictures are copied before the patriarch tree is cloned, so the tree's clone runs after
        // this drawing's pictures are in place.
        this.pictureTable.copy(src.pictureTable, ji);
        this.client = (DrawingClient)src.client.getDstCopy(ji);

        this.patriarchGroup = (GroupShapeImpl)CopyHelper.clone(src.patriarchGroup, ji);
    }

    /**
     * A drawing mapped onto another maps its patriarch group onto the other's, so a shape copied
     * between the two lands in the destination's patriarch.
     */
    @Override
    protected void copyDstReferences(com.mirafen.util.Shareable dst, ComputeContext ji, boolean deep) {
        // Any shape copied from this drawing to dst has its parent resolved to dst's patriarch
        // rather than to a clone of this one.
        ji.addDstCopy(patriarchGroup, ((ShapeDrawing)dst).patriarchGroup);
    }

    protected ApiImpl createApi() {
        return new ApiImpl();
    }

    /**
     * Adds a shape using an existing shape object.
     * @param shape the shape to add.
     */
    public void addShape(ShapeImpl shape) {
        // Passing the current count as the position appends the shape after all existing ones.
        addShape(shape, getShapeCount());
    }

    /**
     * Adds a shape using an existing shape object.
     * @param shape the shape to add.
     * @param iPosition the position to go in the z-order.
     */
    public void addShape(ShapeImpl shape, int iPosition) {
        patriarchGroup.addShape(shape, iPosition);
    }

    public ShapeImpl addAutoShape(short akt, ShapeRegion anchor) throws ShapeException {
        // A refused check throws ShapeException before the shape is created, so the drawing is
        // left unchanged.
        getClient().checkAllowNewShapes();
        AutoShapeImpl autoShape = new AutoShapeImpl(this, anchor, akt);
        autoShape.initProperties();
        addShape(autoShape);
        ShapeImpl result = autoShape;
        invalidateObjLayout();
        return result;
    }

    public ShapeImpl addFormControl(FormControl control, ShapeRegion rect) throws ShapeException {
        getClient().checkAllowNewShapes();

        // The control builds its own shape for the region; this method only initializes it and
        // adds it.
        ShapeBase shape = control.createFormControl(rect);

        shape.initProperties();
        addShape(shape);

        ShapeImpl result = (ShapeImpl)shape;

        invalidateObjLayout();
        
        return result;
    }

    public ShapeImpl addOldPicture(ShapeRegion anchor) throws ShapeException {
        getClient().checkAllowNewShapes();
        PictureShape pPicShape = new PictureShape(this, anchor);
        // An old-style picture starts from an ImageData built without image bytes, rather than
        // from loaded data.
        pPicShape.initFromImage(new ImageData(null, false));
        pPicShape.initProperties();
        addShape(pPicShape);
        ShapeImpl result = pPicShape;
        invalidateObjLayout();
        return result;
    }

    public ShapeImpl addPicture(byte[] imageData, ShapeRegion anchor) throws ShapeException, MissingImageMapException {
        getClient().checkAllowNewShapes();
        PictureShape newShape = new PictureShape(this, anchor);
        // The image is loaded before the shape is added, so if loadImage throws, the shape never
        // joins the drawing.
        newShape.loadImage(imageData);
        newShape.initProperties();
        addShape(newShape);
        ShapeImpl result = newShape;
        invalidateObjLayout();
        return result;
    }

    public ShapeImpl addPicture(InputStream in, ShapeRegion anchor) throws ShapeException, MissingImageMapException
    {
        // Checking here, before reading, means a refused add does not consume the stream;
        // addPicture(byte[]) checks again.
        getClient().checkAllowNewShapes();

        byte[] imageData = readStreamBytes(in);
        return addPicture(imageData, anchor);
    }

    /**
     * @return the available bytes of the stream, or null if they could not all be read.
     */
    static byte[] readStreamBytes(InputStream in) 
    {
        // Sizes the buffer from available() and does a single read; any exception, or a read
        // shorter than that size, yields null. Example: available 100 but read returns 60 gives
        // null. With available 0, read of a zero-length array returns 0, so the result is an empty
        // array.
        byte[] result = null;
        try {
            int available = in.available();
            result = new byte[available];
            int read = in.read(result);
            if (read != available) {
                result = null;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public boolean hasRegroupItems() {
        return regroupItems.getSize() > 0;
    }

    public void deleteShape(ShapeImpl shape) throws MissingImageMapException {
        // The shape is invalidated, flagged deleted and reported to the client before it leaves
        // the patriarch's list. If it is not found there, findShapeIndexWithException throws after
        // those steps have already run.
        markShapeDeleted(shape, true);
        patriarchGroup.m_shapes.delete(findShapeIndexWithException(shape), 1);
        invalidateObjLayout();
        setModified();
    }

    /**
     * @param shid the ID to search for.
     */
    public ShapeImpl findShape(int shid) {
        // Searches from the last index down, so when two shapes share an ID, the one at the higher
        // index is returned.
        for(int iShape = getShapeCount(); iShape-- > 0;) {
            ShapeImpl shape = getShapeImpl(iShape);
            if(shid == shape.getID()) {
                return shape;
            }
        }

        return null;
    }

    /**
     * Same as findShape, but may be called even when the patriarch group does not yet exist.
     * @return the ShapeImpl, or null if no shape was found.
     */
    public ShapeImpl findShapeNoAssert(int shid) {
        // The only lookup that tolerates a drawing built without a patriarch.
        if(patriarchGroup == null) {
            return null;
        }

        for(int iShape = getShapeCount(); iShape-- > 0;) {
            ShapeImpl shape = getShapeImpl(iShape);
            if(shid == shape.getID()) {
                return shape;
            }
        }

        return null;
    }

    /**
     * @param name the name to search for.
     */
    public ShapeImpl findShape(String name) {
        for(int iShape = getShapeCount(); iShape-- > 0;) {
            ShapeImpl shape = getShapeImpl(iShape);
            // Comparing from the argument means a shape with a null name never matches, but a null
            // argument throws NullPointerException.
            if(name.equals(shape.getName())) {
                return shape;
            }
        }

        return null;
    }

    /**
     * @param rgshid non-null array of IDs to match.
     */
    public ShapeCollection findShapes(int[] rgshid) {
        ShapeCollection coll = new ShapeCollection(this);
        for(int i = 0; i < rgshid.length; i++) {
            // An unmatched ID passes null to the collection rather than being skipped.
            coll.add(findShape(rgshid[i]));
        }
        return coll;
    }

    public ShapeCollection getAllShapes() {
        ShapeCollection result = new ShapeCollection(this);
        int iShape = getShapeCount();
        // Walks from the highest index down, so the collection holds shapes in reverse index
        // order.
        while(iShape-- > 0) {
            ShapeImpl shape = getShapeImpl(iShape);
            result.add(shape);
        }
        return result;
    }

    public final ShapeApi getAPI() {
        if(api == null) {
            api = createApi();
        }
        // The cast holds for the default createApi, because ApiImpl implements ShapeApi.
        return (ShapeApi)api;
    }

    public DrawingClient getClient() {
        return client;
    }

    public GroupShapeImpl getPatriarchGroupShape() {
        return patriarchGroup;
    }

    public ShapeImpl getShape(int i) {
        return patriarchGroup.getShape(i);
    }

    public int getShapeCount() {
        return patriarchGroup.getShapeCount();
    }

    public int getZOrderPosition(ShapeImpl shape) throws CellException {
        return patriarchGroup.getZOrderPosition(shape);
    }

    /**
     * Marks the shape as deleted.
     * @param fRealDelete true to notify the client of the deletion.
     */
    void markShapeDeleted(ShapeImpl shape, boolean fRealDelete) {
        // The shape is invalidated before being flagged, and with fRealDelete false the client is
        // not told of the deletion.
        shape.invalidate();

        shape.deleted = true;
        if(fRealDelete) {
            getClient().onDeleteShape(shape);
        }
    }

    @Override
    protected void onDiscard() {
        // The membership test avoids removing a drawing that its group no longer holds; the client
        // is marked modified either way.
        if(m_dgg.containsDrawing(this)) {
            m_dgg.removeDrawing(this);
        }

        setModified();
    }

    /**
     * Calculates the shape index.
     * @return the index; throw exception if the shape is not in the collection.
     */
    public int findShapeIndexWithException(ShapeImpl shape) throws MissingImageMapException {
        return patriarchGroup.findShapeIndexWithException(shape);
    }

    /**
     * Acquires the drawing group lock.
     */
    public void getLock() {
        m_dgg.getLock();
    }

    public ShapeImpl getShapeImpl(int i) {
        return patriarchGroup.getShapeImpl(i);
    }

    /**
     * Releases the drawing group lock.
     */
    public void releaseLock() {
        m_dgg.releaseLock();
    }

    /**
     * Tells the client that the drawing has been modified.
     */
    public void setModified() {
        getClient().setModified();
    }

    public short addRegroupItem(short shRegroupNew) {
        // The first item gets old ID 1; each later one gets the last item's new ID plus 1.
        // Example: if the last item is (1, 7), the next call returns 8 and stores (8,
        // shRegroupNew).
        short shRegroupOld = 1;
        if(regroupItems.getSize() > 0) {
            shRegroupOld = (short)(((RegroupItem)regroupItems.getObject(regroupItems.getSize() - 1)).m_fridNew + 1);
        }

        regroupItems.add(new RegroupItem(shRegroupOld, shRegroupNew));

        return shRegroupOld;
    }

    /**
     * @param nRegroup regroup ID to search for; 0 returns the most recent item.
     */
    public RegroupItem getRegroupItem(int nRegroup) {
        RegroupItem result = null;
        // A request of 0 returns the most recently added item directly, and the chain walk below
        // is skipped.
        if(nRegroup == 0) {
            // Return the last added regroup item.
            return (RegroupItem)regroupItems.getObject(regroupItems.getSize() - 1);
        } else {
            // Return the matching regroup item.
            for(int iFind = 0; iFind < regroupItems.getSize(); iFind++) {
                RegroupItem loopind = (RegroupItem)regroupItems.getObject(iFind);
                if(loopind.m_fridNew == nRegroup) {
                    result = loopind;
                    break;
                }
            }
        }

        // Follow the chain of items whose old ID matches the current ID.
        for(int iFind = 0; iFind < regroupItems.getSize(); iFind++) {
            RegroupItem loopind = (RegroupItem)regroupItems.getObject(iFind);
            if(loopind.m_fridOld == nRegroup) {
                nRegroup = loopind.m_fridNew;
                result = loopind;
            }
        }

        return result;
    }

    public Array getRegroupItems() {
        return regroupItems;
    }

    public void removeRegroupItem(RegroupItem ri) {
        regroupItems.remove(ri);
    }

    void attachRegroupItem(RegroupItem ri, DibGroup dg) {
        this.regroupItems.add(ri);
    }

    public void setRefCounts() {
        // Delegates the whole tree's reference counting to the patriarch, against this drawing's
        // group.
        patriarchGroup.setRefCounts(m_dgg);
    }

    public void invalidateObjLayout() {
        m_dgg.invalidateLayout();
    }

    public void setTransient(boolean fTransient) {
        this.transientFlag = fTransient;
    }

    public boolean isTransient() {
        // An empty drawing counts as transient; otherwise every shape must be transient for the
        // drawing to be.
        if(transientFlag || getShapeCount() == 0) {
            // Annot: an empty drawing is transient!
            return true;
        } else {
            int iShape = getShapeCount();
            while(iShape-- > 0) {
                ShapeImpl shape = getShapeImpl(iShape);
                if(!shape.isTransient()) {
                    return false;
                }
            }
        }

        return true;
    }

    PictureTable getPictureCache() {
        return pictureTable;
    }

    // No conversion by default.
    public void convertShapeOffsetsFromEmus(ClientAnchorImpl anchor, IntRect rect) {
    }

    // No conversion by default.
    public void convertShapeOffsetsToEmus(ClientAnchorImpl anchor, IntRect rect) {
    }

    public class ApiImpl implements ShapeApi
    {
        public ShapeImpl addShape(AutoShapeType autoShapeKind, ShapeAnchor anchorRequest) throws ShapeException
        {
            DrawingClient client = getClient();
            // The public anchor is turned into a client region before delegating to the outer add
            // method.
            ShapeRegion anchorImpl = client.getClientAnchor(null, anchorRequest);
            return addAutoShape(autoShapeKind.getValue(), anchorImpl);
        }

        public ShapeImpl addPicture(byte[] imageData, ShapeAnchor anchorRequest) throws ShapeException, MissingImageMapException
        {
            DrawingClient client = getClient();
            ShapeRegion anchorImpl = client.getClientAnchor(null, anchorRequest);
            return ShapeDrawing.this.addPicture(imageData, anchorImpl);
        }

        public ShapeImpl addPicture(InputStream in, ShapeAnchor anchorRequest)  throws ShapeException, MissingImageMapException
        {
            DrawingClient client = getClient();
            ShapeRegion anchorImpl = client.getClientAnchor(null, anchorRequest);
            return ShapeDrawing.this.addPicture(in, anchorImpl);
        }

        public ShapeImpl findShape(int id) throws MissingImageMapException
        {
            ShapeImpl shape = ShapeDrawing.this.findShape(id);
            if (shape == null) {
                // Turns the outer lookup's null into an exception.
                throw new MissingImageMapException();
            }
            return shape;
        }
        // Throws instead of returning null when the name is unknown.
        public ShapeImpl findShape(String name) throws MissingImageMapException
        {
            // Any exception from the lookup, including the one a null name causes, is reported the
            // same way as a missing name.
            try {
                ShapeImpl shape = ShapeDrawing.this.findShape(name);
                if (shape != null) {
                    return shape;
                }
            }
            catch (Exception e) {
            }
            throw new MissingImageMapException();
        }
        public ShapeCollection findShapes(int[] rgshid) throws MissingImageMapException
        {
            ShapeCollection coll = new ShapeCollection(ShapeDrawing.this);
            for(int i = 0; i < rgshid.length; i++) {
                // Unlike the outer findShapes, an unmatched ID throws here, and no partial
                // collection is returned.
                coll.add(findShape(rgshid[i]));
            }
            return coll;
        }
        public ShapeCollection getAllShapes()
        {
            return ShapeDrawing.this.getAllShapes();
        }
        // Checks the index and returns the shape at it.
        public ShapeImpl getShape(int index)
        {
            // Example: with three shapes, index 3 or -1 throws before the patriarch is consulted.
            if (index < 0 || index >= getShapeCount()) {
                throw new IndexOutOfBoundsException();
            }
            return ShapeDrawing.this.getShape(index);
        }
        public int getShapeCount()
        {
            return ShapeDrawing.this.getShapeCount();
        }
    }
}
