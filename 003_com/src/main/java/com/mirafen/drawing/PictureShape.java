/*
 * Manages a picture shape (shape type 3) whose image lives in the image table shared through the
 * drawing, referenced by a one-based blip id in property 260. Crop fractions are kept in
 * properties 256 to 259, and calculateNoCropRect uses them to grow a cropped rectangle back to the
 * full image. Images enter through setImageBytes, setImage, initFromOldObj or copyFrom, and each
 * of these ends in storeImage. setImage also resizes the anchor to the image's pixel size when the
 * anchor has no positive size.
 */
package com.mirafen.drawing;

import com.mirafen.paint.LongSize;
import com.mirafen.paint.RegionRect;
import com.mirafen.spreadsheet.ListItemsRange;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.InvalidDataException;
import com.mirafen.util.RecordInput;
import com.mirafen.util.UndoContext;

import java.io.InputStream;

public class PictureShape extends ShapeImpl {

    /**
     * Defaults for the four properties answered by getDefault, built once at class load with
     * withFlag.
     */
    private static final int defaultFlags = withFlag((short) 120, 0);
    private static final int defaultBorderFlags = withFlag((short) 447, withFlag((short) 445, withFlag((short) 444, 0)));
    private static final int defaultStyleFlags = withFlag((short) 510, withFlag((short) 509, 0));
    private static final int defaultWidth = withFlag((short) 827, 0);

    private ListItemsRange lbm;
    boolean emf = false;
    byte[] imageData;

    protected PictureShape(PictureShape source, UndoContext undo) {
        super(source, undo);
    }

    public PictureShape(Drawing drawing, int id, GroupShape group, RecordInput input) throws Exception {
        super(drawing, id, group, (short) 3, input);
    }

    public PictureShape(Drawing drawing, ClientAnchor anchor) {
        super(drawing, anchor, (short) 3);
    }

    protected CopyableNode createCopy(UndoContext undo) {
        return new PictureShape(this, undo);
    }

    protected void copyFrom(ArrayValue source, UndoContext undo) {
        super.copyFrom(source, undo);
        PictureShape picture = (PictureShape) source;
        // Only a source that has a blip id is copied; its image object is registered again through
        // storeImage, so this shape gets its own blip id.
        if (picture.hasImage()) {
            this.storeImage(picture.getImageObj());
        }

    }

    // Expands the cropped rectangle back to the full, uncropped image area
    public boolean calculateNoCropRect(RegionRect bounds, RegionRect result) {
        double cropBottom = this.getCropBottom();
        double cropLeft = this.getCropLeft();
        double cropRight = this.getCropRight();
        double cropTop = this.getCropTop();
        // Each full dimension is the visible one divided by the uncropped fraction. For example,
        // width 80 with left and right crops of 0.1 gives 80 / 0.8 = 100, so the left edge moves
        // out by 10 and the right edge by 10. The two crops on one axis must sum below 1 for this
        // to give a finite size.
        long fullWidth = (int) ((double) bounds.getWidth() / (1.0D - (cropLeft + cropRight)));
        long fullHeight = (int) ((double) bounds.getHeight() / (1.0D - (cropTop + cropBottom)));
        result.left = bounds.left - (int) (cropLeft * (double) fullWidth);
        result.right = bounds.right + (int) (cropRight * (double) fullWidth);
        result.top = bounds.top - (int) (cropTop * (double) fullHeight);
        result.bottom = bounds.bottom + (int) (cropBottom * (double) fullHeight);
        return !bounds.equals(result);
    }

    public final double getCropBottom() {
        return this.getDouble((short) 257);
    }

    public final double getCropLeft() {
        return this.getDouble((short) 258);
    }

    public final double getCropRight() {
        return this.getDouble((short) 259);
    }

    public final double getCropTop() {
        return this.getDouble((short) 256);
    }

    public CalcEngine getImageObj() {
        // Id n reads entry n - 1 of the image table; with no blip id the result is null.
        return this.isBlipIDValue((short) 260)
                ? this.getImageTable().getImage(this.getInt((short) 260) - 1) : null;
    }

    public boolean hasImage() {
        return this.isBlipIDValue((short) 260);
    }

    public byte[] getImage() {
        CalcEngine image = this.getImageObj();
        return image != null ? image.getImageArray() : null;
    }

    public void getOriginalSizePixels(LongSize size) {
        if (this.hasImage()) {
            CalcEngine image = this.getImageObj();
            size.cx = (long) image.pixelWidth;
            size.cy = (long) image.pixelHeight;
        } else {
            size.cy = 1L;
            size.cx = 1L;
        }

    }

    public void getOriginalSizeEMUs(LongSize size) {
        if (this.hasImage()) {
            CalcEngine image = this.getImageObj();
            size.cx = image.emuWidth;
            size.cy = image.emuHeight;
        } else {
            size.cy = 1L;
            size.cx = 1L;
        }

    }

    /**
     * Single table used by both getImageObj and storeImage, so ids stored here are only meaningful
     * against it.
     */
    public final ImageTable getImageTable() {
        return this.m_dg.m_dgg.m_imageTable;
    }

    public void initFromOldObj(byte[] data) {
        this.storeImage(new CalcEngine(data, true));
    }

    public void initFromOldObj(InputStream stream) {
        this.initFromOldObj(Drawing.readBytes(stream));
    }

    public void initProperties() {
    }

    public final void setCropBottom(double value) {
        this.putDouble((short) 257, value);
    }

    public final void setCropLeft(double value) {
        this.putDouble((short) 258, value);
    }

    public final void setCropRight(double value) {
        this.putDouble((short) 259, value);
    }

    public final void setCropTop(double value) {
        this.putDouble((short) 256, value);
    }

    public boolean isHitTestAsFilled() {
        return true;
    }

    public void toOriginalSize() {
        // Sizes the anchor to the image's pixel dimensions, or 1 x 1 without an image. The anchor
        // taken by getClientAnchor is handed back with releaseClientAnchor after resizing.
        LongSize size = new LongSize();
        this.getOriginalSizePixels(size);
        ClientAnchor anchor = this.getClientAnchor();
        this.m_dg.getClient().setSizePixels(anchor, size.cx, size.cy);
        this.releaseClientAnchor();
    }

    protected ShapeImpl.API createAPI() {
        return new API();
    }

    // Accepts only JPEG, DIB and PNG data
    void setImageBytes(byte[] data) throws InvalidDataException {
        // The image object is built first so its format can be checked; any other format throws
        // before anything is stored, leaving the current image in place.
        CalcEngine image = new CalcEngine(data, false);
        if (image.format != CalcEngine.eFormatJPG && image.format != CalcEngine.eFormatDIB && image.format != CalcEngine.eFormatPNG) {
            throw new InvalidDataException();
        } else {
            this.setImage(image);
        }
    }

    void setImage(CalcEngine image) {
        this.storeImage(image);
        // A shape that already has a positive width and height keeps its size. Only a zero or
        // negative anchor size is replaced by the image's original pixel size.
        if (!this.hasValidSize()) {
            this.toOriginalSize();
        }

    }

    boolean isLocked() {
        return true;
    }

    private boolean hasValidSize() {
        LongSize size = new LongSize();
        this.m_dg.getClient().getSizeEMUs(this.getClientAnchorReadOnly(), size);
        return size.cx > 0L && size.cy > 0L;
    }

    // Blip ids are stored one-based
    private void storeImage(CalcEngine image) {
        // The index from makeNewIndex is zero-based, so index 0 is stored as id 1, and getImageObj
        // subtracts 1 again.
        this.putBlipID((short) 260, this.getImageTable().makeNewIndex(image) + 1);
    }

    /**
     * Only these four property numbers have picture-specific defaults; every other property falls
     * back to ShapeImpl.
     */
    public int getDefault(short property) {
        switch (property) {
            case 127:
                return defaultFlags;
            case 447:
                return defaultBorderFlags;
            case 511:
                return defaultStyleFlags;
            case 831:
                return defaultWidth;
            default:
                return super.getDefault(property);
        }
    }

    /**
     * Name is a resource format string filled in with the shape number.
     */
    protected String getDefaultName() {
        return DrawingResources.Provider.getResources(this.getGroup()).formatString(1073741878,
                Integer.toString(this.getShapeNbr()));
    }

    public ListItemsRange getLbm() {
        return this.lbm;
    }

    public void setLbm(ListItemsRange lbm) {
        this.lbm = lbm;
    }

    public boolean isEmf() {
        return this.emf;
    }

    public void setEmf(boolean emf) {
        this.emf = emf;
    }

    public byte[] getImageData() {
        return this.imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public class API extends ShapeImpl.API implements CalcField {

        public byte[] getImage() {
            // Reads the image bytes while holding the API lock; the result is null when the shape
            // has no image.
            this.getLock();
            byte[] image = PictureShape.this.getImage();
            this.releaseLock();
            return image;
        }
    }
}
