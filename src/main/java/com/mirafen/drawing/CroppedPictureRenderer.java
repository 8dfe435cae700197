/*
 * Paints a picture shape's image. When crop margins enlarge the rectangle, the whole image is
 * drawn into that larger area and clipped to the shape, so the cropped edges stay hidden.
 */
package com.mirafen.drawing;

import com.mirafen.paint.IntRect;

public class CroppedPictureRenderer extends ShapeRenderer {

    CroppedPictureRenderer(DrawingView _context) {
        super(_context);
    }

    private IntRect cropBounds = new IntRect();

    @Override
    void paintContent(PaintContext dc, ShapeView view) {
        PictureShape pic = (PictureShape) view.getShape();

        if (pic.hasImage()) {
            ImageData image = pic.getImageObj();
            if (image == null)
                return;

            ImageDrawable picImage = image.getImageAdapter(view.getDrawingAdapter());

            IntRect rc = view.getRC();

            // For example, a width of 100 with left and right crops of 0.1 gives a full width of
            // 125, which extends each side by 12.
            if (pic.calculateNoCropRect(rc, this.cropBounds)) {
                dc.saveClip();
                dc.clip(rc);
                dc.drawImage(picImage, this.cropBounds);
                dc.restoreClip();
            } else
                dc.drawImage(picImage, rc);
        }
    }
}
