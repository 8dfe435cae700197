package app.sheet.ui;

import com.mirafen.paint.TransformMatrix;

import java.awt.geom.AffineTransform;

/** The transform of a Swing draw context: the Java transform that its graphics are set to. */
public class TransformWrapper extends TransformMatrix {

    public static final long serialVersionUID = 1L;

    /** The Java transform itself, handed to Graphics2D.setTransform. */
    public final AffineTransform affine;

    public TransformWrapper(AffineTransform transform) {
        super(transform);
        affine = this;
    }
}
