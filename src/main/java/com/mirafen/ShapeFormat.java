package com.mirafen;

import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.spreadsheet.ShapeFormatImpl;

/**
 * The ShapeFormat object for a ShapeObj contains
 * attribute information about a single object in a spreadsheet.
 *
 * @see ShapeObj
 */
public class ShapeFormat {
  private ShapeFormatImpl impl;

  /**
   * The constructor always overwrites this default of 3.
   */
  int units = 3;
  /**
   * ShapeObj placement style: free floating.
   */
  public final static int PlacementFreeFloating = 0;
  /**
   * ShapeObj placement style: move.
   */
  public final static int PlacementMove = 1;
  /**
   * ShapeObj placement style: move and size.
   */
  public final static int PlacementMoveAndSize = 2;

  //
  // Constructors
  //

  /**
   * This constructor is used internally by the mirafen classes
   * and is not available to the user.
   */
  ShapeFormat(ShapeFormatImpl impl, short units) {
    this.impl = impl;
    this.units = units;
  }

  //
  // Access methods
  //

  /**
   * This method is used internally by the mirafen classes
   * and is not available to the user.
   * @return ShapeFormatImpl   Internal reference to this object.
   **/
  ShapeFormatImpl getImpl() {
    return impl;
  }

  //
  // Properties
  //

  /**
   * This method returns the object placement style.
   * which is one of
   * PlacementFreeFloating,
   * PlacementMove,
   * PlacementMoveAndSize,
   * or -1 if none of these.
   *
   * @return int      The designation of the object placement style as an integer.
   * @see             #PlacementFreeFloating
   * @see             #PlacementMove
   * @see             #PlacementMoveAndSize
   **/
  public int getPlacementStyle() {

    // Maps the anchor placement to the public codes 0, 1 and 2. Any other placement, including
    // null, gives -1.
    PlacedShape.EPlacement placementStyle = impl.properties().getPlacementStyle();
    if (placementStyle == PlacedShape.eFreeFloating) {
      return 0;
    }
    if (placementStyle == PlacedShape.eMove) {
      return 1;
    }
    if (placementStyle == PlacedShape.eMoveAndSize) {
      return 2;
    }
    return -1;

  }

  /**
   * Sets the object placement style,
   * which is one of
   * PlacementFreeFloating,
   * PlacementMove,
   * PlacementMoveAndSize.
   * Other values are ignored.
   * @param placementStyle  an integer parameter.
   *
   * @see             #PlacementFreeFloating
   * @see             #PlacementMove
   * @see             #PlacementMoveAndSize
   **/
  public void setPlacementStyle(int placementStyle) {

    // Values other than 0, 1 and 2 leave the placement unchanged and raise no error.
    if (placementStyle == 0) impl.properties().setPlacementStyle(PlacedShape.
        eFreeFloating);

    if (placementStyle == 1) impl.properties().setPlacementStyle(PlacedShape.
        eMove);

    if (placementStyle == 2) impl.properties().setPlacementStyle(PlacedShape.
        eMoveAndSize);

  }
}
