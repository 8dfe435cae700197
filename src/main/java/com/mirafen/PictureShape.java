package com.mirafen;

import picture.ImageFormat;

import com.mirafen.drawing.ShapeImpl;

/**
 * PictureShape extends ShapeObj to support picture objects.
 *
 * @see ShapeObj
 */
public class PictureShape
    extends ShapeObj {
  /**
   * Create a new instance of this class.
   *
   * @param object Internal mirafen use only.
   * @param units Internal mirafen use only.
   */
  PictureShape(GRObject object, short units) {
    super(object, units);
  }

  /**
   * Return the internal object associated with this picture.
   *
   * @return Internal mirafen use only.
   */
  @Override
  GRObject getGRObject() {
    return grObject;
  }

  /**
   * This method is used to get the picture data.
   *
   * @return byte[]   This method returns the actual picture data
   * 	in a format specified by <code>getPictureType()</code>.
   * @exception Exception if the shape holds no image
   **/
  public byte[] getPictureData() throws Exception {
    // Any shape that is not a PictureShapeImpl, including null, makes this throw.
    ShapeImpl shape = getGRObject().getShapeImpl();
    if (shape instanceof com.mirafen.drawing.PictureShape) {
      com.mirafen.drawing.PictureShape object = (com.mirafen.drawing.PictureShape) shape;
      return object.getImage();
    }
    throw new Exception("No image found");
  }

  /**
   * This method is used to get the type of picture data
   * returned by <code>getPictureData()</code>.
   *
   * @return int	The picture type of the graphic.
   * @exception Exception if the shape holds no image
   **/
  public int getPictureType() throws Exception {
    ShapeImpl shape = getGRObject().getShapeImpl();
    if (shape instanceof com.mirafen.drawing.PictureShape) {
      com.mirafen.drawing.PictureShape object = (com.mirafen.drawing.PictureShape) shape;
      byte[] image = object.getImage();

      // The type is detected from the image bytes starting at offset 0, so it always describes the
      // same bytes getPictureData returns.
      return ImageFormat.getFormat(image, 0);
    }
    throw new Exception("No image found");
  }
}
