package com.mirafen;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.spreadsheet.PlacedShape;

/**
 * ShapeObj the base class for objects on the spreadsheet.
 *
 * @see PictureShape
 */
public class ShapeObj {
  /**
   * Every accessor reads through this object, and none checks it for null.
   */
  protected GRObject grObject;

  //
  // Construction
  //

  /**
   * This is used internally by the mirafen classes
   * and is not available to the user.
   */
  ShapeObj(GRObject grObject, short units) {
    this.grObject = grObject;
    this.units = units;
  }

  /**
   * Return the internal object associated with this <code>ShapeObj</code>.
   *
   * @return Internal mirafen use only.
   */
  GRObject getGRObject() {
    return grObject;
  }

  /**
   * The constructor always overwrites this default. getNextShapeObj passes 3 for pictures and -1
   * for plain shapes.
   */
  int units = 3;

  //
  // Access methods
  //

  /**
   * This method moves to the next shape object in the collection.
   *
   * @return ShapeObj The next shape object.
   *   If the end of the list is reached, this method returns null.
   **/
  public ShapeObj getNextShapeObj() {
    // Null marks the end of the chain and ends iteration.
    GRObject nextObject = grObject.getNextObject();
    if (nextObject == null)
      return null;
    else
      return getNextShapeObj(nextObject);
  }

  /**
   * Picks the wrapper from the shape implementation: PictureShapeImpl gives a PictureShape,
   * com.mirafen.spreadsheet.ChartShape gives a ChartShape, and anything else gives a plain ShapeObj.
   */
  protected static ShapeObj getNextShapeObj(GRObject nextObject) {
    ShapeImpl shape = nextObject.getShapeImpl();
    if (shape instanceof com.mirafen.drawing.PictureShape) {
      return new PictureShape(nextObject, (short) 3);
    }
    if (shape instanceof com.mirafen.spreadsheet.ChartShape) {
      // Assumes an object with a com.mirafen.spreadsheet.ChartShape shape is a GRChart; any other GRObject type throws
      // ClassCastException.
      com.mirafen.spreadsheet.ChartShape chart = ( (GRChart) nextObject).getFcChart();
      return new ChartShape(chart);
    }
    if (shape instanceof com.mirafen.spreadsheet.ChartShape) {
      com.mirafen.spreadsheet.ChartShape chart = ( (GRChart) nextObject).getFcChart();
      return new ChartShape(chart);
    }

    // Plain shapes get units -1, which getFormat later passes on to ShapeFormat.
    return new ShapeObj(nextObject, (short) -1);

  }

  /**
   * Returns the ShapeObj object for a GRObject.
   * This method creates a ShapeObj object for the GRObject.
   *
   * @param grObject The GRObject object for which to obtain a
   * ShapeObj class.
   * @return ShapeObj The ShapeObj object for the GRObject, or null
   * if the GRObject is null.
   **/
  public ShapeObj getShapeObjFromGRObject(GRObject grObject) {
    // Uses only the argument, not this instance's own object.
    if (grObject == null)
      return null;
    else
      return getNextShapeObj(grObject);
  }

  //
  // Properties
  //

  /**
   * This method returns the ShapeFormat object for the ShapeObj.
   *
   * @return ShapeFormat   The ShapeFormat object for the ShapeObj.
   * @exception Exception
   **/
  public ShapeFormat getFormat() throws Exception {
    // Returns a new wrapper on every call.
    return new ShapeFormat(grObject.getFormat(), (short) units);
  }

  public void setFormat() {
    grObject.setFormat();
  }

  /**
   * This method contains the shape name.
   *
   * @return String The name of the shape object
   **/
  public String getName() {
    return grObject.getName();
  }

  /**
   * This method returns the left position of the shape's anchor.
   *
   * @return double   The left edge of the shape.
   **/
  public double getLeft() {
    // The cast assumes the anchor is a ShapeAnchor; the other edge getters make the same
    // assumption.
    return ( (PlacedShape) grObject.getShape().getShapeAnchor()).getLeft();
  }

  /**
   * This method returns the right position of the shape's anchor.
   *
   * @return double   The right edge of the shape.
   **/
  public double getRight() {
    return ( (PlacedShape) grObject.getShape().getShapeAnchor()).getRight();
  }

  /**
   * This method returns the top position of the shape's anchor.
   *
   * @return double   The top edge of the shape.
   **/
  public double getTop() {
    return ( (PlacedShape) grObject.getShape().getShapeAnchor()).getTop();
  }

  /**
   * This method returns the bottom position of the shape's anchor.
   *
   * @return double   The bottom edge of the shape.
   **/
  public double getBottom() {
    return ( (PlacedShape) grObject.getShape().getShapeAnchor()).getBottom();
  }

  /**
   * This method sets the position of the shape object.
   *
   * @param leftMargin double   The left position of the object.
   * @param topMargin double   The top position of the object.
   * @param rightMargin double   The right position of the object.
   * @param bottomMargin double   The bottom position of the object.
   * @exception Exception
   **/
  public void setPosition(double leftMargin, double topMargin, double rightMargin,
                          double bottomMargin)
      throws Exception {
    // The anchor is changed and then set back on the shape, so the change takes effect whether or
    // not getShapeAnchor returns a copy.
    PlacedShape shapeAnchor = (PlacedShape) grObject.getShape().getShapeAnchor();
    shapeAnchor.setPosition(leftMargin, topMargin, rightMargin, bottomMargin);
    grObject.getShape().setShapeAnchor(shapeAnchor);
  }

  /**
   * This method returns the position of the shape object.
   *
   * @return ShapePos   the position of the underlying GRObject.
   **/
  public ShapePos getPos() {
    GRObjectPos pos = grObject.getPos();
    return new ShapePos(pos);
  }
}
