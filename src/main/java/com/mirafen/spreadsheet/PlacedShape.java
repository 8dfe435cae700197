package com.mirafen.spreadsheet;

import com.mirafen.util.PositionException;

/**
 * A shape with a position and a placement style.
 */
public interface PlacedShape
   extends
      com.mirafen.drawing.ShapeAnchor {
   /**
    * Enumerations of the placement property.
    */
   public static final class EPlacement
      extends
         com.mirafen.util.ErrorTypeBase {
   }

      /**
    * <code>EPlacement.eFreeFloating</code> indicates that the drawing object
    * is free floating.
    */
   public static final EPlacement eFreeFloating = new EPlacement();

   /**
    * <code>EPlacement.eMove</code> indicates that the drawing object moves
    * with the cells.
    */
   public static final EPlacement eMove = new EPlacement();

   /**
    * <code>EPlacement.eMoveAndSize</code> indicates that the drawing object
    * moves and also resizes with the cells.
    */
   public static final EPlacement eMoveAndSize = new EPlacement();

   /**
    * @return position
    */
   public double getLeft();

   /**
    * @return the placement style
    */
   public EPlacement getPlacementStyle();

   /**
    * @return position
    */
   public double getRight();

   /**
    * @return position
    */
   public double getTop();

   /**
    * @return position
    */
   public double getBottom();

   /**
    * Sets the placement style.
    * <p>
    * @param value the placement style
    */
   public void setPlacementStyle( EPlacement value);

   /**
    * Sets the position of the left, top, right and bottom.
    * @param dbl_left
    * @param dbl_top
    * @param dbl_right
    * @param dbl_bottom
    * @throws PositionException
    */
   public void setPosition(final double dbl_left, final double dbl_top,final double dbl_right, final double dbl_bottom )
    throws PositionException ;
}
