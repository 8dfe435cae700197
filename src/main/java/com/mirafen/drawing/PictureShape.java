package com.mirafen.drawing;

import com.mirafen.paint.IntRect;
import com.mirafen.paint.LongSize;
import com.mirafen.ss.ListBoxControl;
import com.mirafen.util.ComputeContext;

import java.io.InputStream;

/**
 * A picture shape: an image drawn inside a rectangular boundary, with
 * optional crop margins on each side.
 */
public class PictureShape extends ShapeImpl {
    /**
     * These defaults are computed once at class load; getDefault returns them for IDs 127, 447,
     * 511 and 831.
     */
    private static final int aspectLockedDefault = propertyDefault((short) 120, 0);

    private static final int lockFlagsDefault;

    static {
        int lockMaskDefaults = 0;
        lockMaskDefaults = propertyDefault((short) 444, lockMaskDefaults);
        lockMaskDefaults = propertyDefault((short) 445,
                                           lockMaskDefaults);
        lockFlagsDefault = propertyDefault((short) 447,
                                           lockMaskDefaults);
    }

    private static final int imageFlagsDefault;

    static {
        imageFlagsDefault = propertyDefault((short) 510,
                                            propertyDefault((short) 509,
                0));
    }

    private static final int resizeBoxDefault =
            propertyDefault((short) 827, 0);
    private ListBoxControl lbm;
    boolean emf = false;
    byte imageBytes[];
    public int bookPicIndex;

    protected PictureShape(PictureShape other, ComputeContext compute) {
        super(other, compute);
    }

    public PictureShape(ShapeDrawing dg, int id, GroupShapeImpl group,
                        com.mirafen.util.RecordInput context) throws Exception {
        // Type code 3 is the value getEShape maps to PaneHost.ePicture.
        super(dg, id, group, (short) 3, false);
        initDefaultName();
    }

    public PictureShape(ShapeDrawing dg, ShapeRegion rct) {
        super(dg, rct, (short) 3);
        initDefaultName();
    }

    @Override
    protected com.mirafen.util.Copyable sharedNewInstance(com.mirafen.util.
            ComputeContext options) {
        return new PictureShape(this, options);
    }

    @Override
    protected void sharedCopy(com.mirafen.util.CopySource source,
                              com.mirafen.util.ComputeContext compute) {
        super.sharedCopy(source, compute);

        PictureShape pic = (PictureShape) source;

        // The source image is stored in this shape's image table under a new index, and only when
        // the source has one.
        if (pic.hasImage())
            storeImage(pic.getImageObj());
    }

    /**
     * Compute the underlying crop rectangle when it is scaled for maximum
     * fit.
     *
     * @param rct Cropped Rectangle to scale
     * @param nr  Rectangle referenced to hold the scaled result
     * @return true if nr is different from rct, false if they are equal.
     */
    public boolean calculateNoCropRect(IntRect rct, IntRect nr) {
        double fBottomCrop = this.getCropBottom();
        double fLeftCrop = this.getCropLeft();
        double fRightCrop = this.getCropRight();
        double fTopCrop = this.getCropTop();

        // Crop values are fractions of the full image, so each opposite pair must sum to less than
        // 1. Example: width 80 with left 0.1 and right 0.1 gives ncx = 80 / 0.8 = 100, and each
        // side grows by 10.
        long ncx = (int) (rct.getWidth() /
                          (1.0 - (fLeftCrop + fRightCrop)));
        long ncy = (int) (rct.getHeight() / (1.0 - (fTopCrop + fBottomCrop)));

        nr.left = rct.left - (int) (fLeftCrop * ncx);
        nr.right = rct.right + (int) (fRightCrop * ncx);
        nr.top = rct.top - (int) (fTopCrop * ncy);
        nr.bottom = rct.bottom + (int) (fBottomCrop * ncy);

        // False means no crop is set, and the caller can draw into rct directly.
        return !rct.equals(nr);
    }

    /**
     * The percentage that the bottom of the image is cropped.
     *
     * @return Bottom crop margins.
     */
    public final double getCropBottom() {
        return getDouble((short) 257);
    }

    /**
     * The percentage that the left side of the image is cropped.
     *
     * @return Left crop margins.
     */
    public final double getCropLeft() {
        return getDouble((short) 258);
    }

    /**
     * The percentage that the right side of the image is cropped.
     *
     * @return Right crop margins.
     */
    public final double getCropRight() {
        return getDouble((short) 259);
    }

    /**
     * The percentage that the top side of the image is cropped.
     *
     * @return Top crop margins.
     */
    public final double getCropTop() {
        return getDouble((short) 256);
    }

    public ImageData getImageObj() {
        // Property 260 holds the table index plus one (see storeImage), so one is subtracted for
        // the lookup.
        if (isBlipIDValue((short) 260))
            return this.getImageTable().getImage(getInt((short) 260) - 1);
        else
            return null;
    }

    /**
     * Returns a boolean indicating if the picture object currently contains an
     * image.
     *
     * @return Boolean value indicating if image is currently loaded in this
     *   drawing object.
     */
    public boolean hasImage() {
        return isBlipIDValue((short) 260);
    }

    /**
     * Only JPG, DIB and PNG data are accepted. Other formats and null input give null.
     */
    private ImageData decodeImage(byte[] imgbits) {
        if (imgbits != null) {
            ImageData imgdata = new ImageData(imgbits, false);
            int imgtype = imgdata.format;

            if (imgtype == ImageData.eFormatJPG ||
                imgtype == ImageData.eFormatDIB ||
                imgtype == ImageData.eFormatPNG)
                return imgdata;
        }

        return null;
    }

    public byte[] getImage() {
        ImageData imgdata = getImageObj();

        if (imgdata != null)
            return imgdata.getImageArray();

        return null;
    }

    @Override
    public void getOriginalSizePixels(LongSize ret) {
        if (hasImage()) {
            ImageData imgdata = getImageObj();
            ret.cx = imgdata.pixelWidth;
            ret.cy = imgdata.pixelHeight;

        } else {
            // Without an image the size is 1 x 1, never zero.
            ret.cy = 1;
            ret.cx = 1;
        }
    }

    @Override
    public void getOriginalSizeEMUs(LongSize ret) {
        if (hasImage()) {
            ImageData imgdata = getImageObj();
            ret.cx = imgdata.m_nWidth;
            ret.cy = imgdata.m_nHeight;

        } else {
            // Same 1 x 1 fallback as getOriginalSizePixels.
            ret.cy = 1;
            ret.cx = 1;
        }
    }

    public final BlipStore getImageTable() {
        return this.m_dg.m_dgg.m_imageTable;
    }

    public void initFromOldObj(byte[] bits) {
        ImageData image = new ImageData(bits, true);

        storeImage(image);

        // The shape is only resized to the image's own size when its anchor has no area, so a size
        // already set is kept.
        if (!hasNonZeroSize()) {
            toOriginalSize();
        }
    }

    public void initFromOldObj(InputStream opl) {
        initFromOldObj(ShapeDrawing.readStreamBytes(opl));

        if (!hasNonZeroSize()) {
            toOriginalSize();
        }
    }

    public void initProperties() {
    }

    /**
     * Set the percentage that the bottom of the image is cropped.
     *
     * @param cropBottom Value of bottom crop margins.
     */
    public final void setCropBottom(double cropBottom) {
        putDouble((short) 257, cropBottom);
    }

    /**
     * Set the percentage that the left side of the image is cropped.
     *
     * @param cropLeft Value of left crop margins.
     */
    public final void setCropLeft(double cropLeft) {
        putDouble((short) 258, cropLeft);
    }

    /**
     * Set the percentage that the right side of the image is cropped.
     *
     * @param cropRight Value of right crop margins.
     */
    public final void setCropRight(double cropRight) {
        putDouble((short) 259, cropRight);
    }

    /**
     * Set the percentage that the top side of the image is cropped.
     *
     * @param cropTop Value of top crop margins.
     */
    public final void setCropTop(double cropTop) {
        putDouble((short) 256, cropTop);
    }

    /**
     * Indicates that mouse hits can occur anywhere within the image.
     *
     * @return boolean
     */
    @Override
    public boolean isHitTestAsFilled() {
        return true;
    }

    /**
     * Set current size to picture objects original image size.
     */
    public void toOriginalSize() {
        // The size is applied in pixels. getClientAnchor must be paired with releaseClientAnchor.
        com.mirafen.paint.LongSize szp = new com.mirafen.paint.LongSize();
        this.getOriginalSizePixels(szp);

        ShapeRegion rct = this.getClientAnchor();
        this.m_dg.getClient().setSizePixels(rct, szp.cx, szp.cy);
        this.releaseClientAnchor();
    }

    /**
     * Unlike decodeImage, an unsupported format throws MissingImageMapException rather than
     * returning null.
     */
    void loadImage(byte[] imgbits) throws com.mirafen.util.MissingImageMapException {
        ImageData imgdata = new ImageData(imgbits, false);

        int imgtype = imgdata.format;

        if (imgtype == ImageData.eFormatJPG ||
            imgtype == ImageData.eFormatDIB ||
            imgtype == ImageData.eFormatPNG)
            initFromImage(imgdata);
        else
            throw new com.mirafen.util.MissingImageMapException();
    }

    void initFromImage(ImageData data) {
        storeImage(data);

        if (!hasNonZeroSize())
            toOriginalSize();
    }

    @Override
    boolean isSelectionLocked() {
        return true;
    }

    private boolean hasNonZeroSize() {
        LongSize size = new LongSize();
        m_dg.getClient().getSizeEMUs(this.getClientAnchorReadOnly(), size);
        return size.cx > 0 && size.cy > 0;
    }

    private void storeImage(ImageData data) {
        // Stored one-based; getImageObj subtracts the one again.
        this.putBlipID((short) 260,
                       this.getImageTable().makeNewIndex(data) + 1);
    }

    @Override
    public int getDefault(short fopt) {
        switch (fopt) {
        case 127:
            return aspectLockedDefault;

        case 447:
            return lockFlagsDefault;

        case 511:
            return imageFlagsDefault;

        case 831:
            return resizeBoxDefault;

        default:
            return super.getDefault(fopt);
        }
    }

    @Override
    public String getDefaultName(int shapeID) {
        return ResourceHolder.resources.getResources(this.getGroup())
                .formatString(1073741878, Integer.toString(shapeID));
    }

    @Override
    public RWPictureImpl getRWShape() {
        return new RWPictureImpl();
    }

    public ListBoxControl getLbm() {
        return lbm;
    }

    public void setLbm(ListBoxControl lbm) {
        this.lbm = lbm;
    }

    public boolean isEmf() {
        return emf;
    }

    public void setEmf(boolean emf) {
        this.emf = emf;
    }

    public byte[] getImageData() {
        return imageBytes;
    }

    public void setImageData(byte[] imageBytes) {
        // The raw bytes are kept and also stored as an image in the image table.
        this.imageBytes = imageBytes;

        initFromOldObj(imageBytes);
    }

    public class RWPictureImpl extends RWShapeImpl {
        private ImageData cachedImage = null;

        private RWPictureImpl() {}

        public boolean isRelativeResizePreferred() {
            // Property 827 is the same one whose default resizeBoxDefault holds.
            return PictureShape.this.getBool((short) 827);
        }

        public void setRelativeResizePreferred(boolean relResizeWithPic) {
            PictureShape.this.putBool((short) 827,
                                      relResizeWithPic);
        }

        public boolean isAspectRatioLocked() {
            return PictureShape.this.getBool((short) 120);
        }

        public void setAspectRatioLocked(boolean aspectRatioLocked) {
            PictureShape.this.putBool((short) 120, aspectRatioLocked);
        }
    }
}
