package com.mirafen.spreadsheet;

/**
 * Every method takes one of the position constants below. A border's color is stored either as a
 * direct value or as an index, and isColorIndex says which getter applies.
 */
public interface BorderFormat
   extends com.mirafen.util.Formula
{
   /**
    * Clears all borders.
    */
   public void clearAll();

   /**
    * Clears the border at the specified position.
    *
    * @param border Position of the border.
    */
   public void clear
      (
      EProperty border
      );

   /**
    * Returns the color of the border at the specified position.
    *
    * @param border Position of the border.
    * @return Java overlay Color
    */
   public int getColor
      (
      EProperty border
      );

   /**
    * Returns the color index of the border at the specified position.
    *
    * @param border Position of the border.
    * @return Color index
    */
   public int getColorIndex
      (
      EProperty border
      );

   /**
    * Returns the style of the border at the specified position.
    *
    * @param border Position of the border.
    */
   public EStyle getStyle
      (
      EProperty border
      );

   /**
    * Returns true if the border at the specified position uses a color index.
    * When the border is a color index, getColorIndex should be called instead of
    * getColor.
    *
    * @param border Position of the border.
    * @return true if color is an overlay index.  If true call getColorIndex, else call getColor.
    */
   public boolean isColorIndex
      (
      EProperty border
      );

   /**
    * Sets the style and java overlay color of the border at the specified position.
    * 
    * @param border Position of the border.
    * @param style Style of the border.
    * @param overlayColor  Java overlay Color
    */
   public void setStyleAndColor
      (
      EProperty border,
      EStyle    style,
      int       overlayColor
      );

   /**
    * Sets the style and java overlay color index of the border at the specified position.
    *
    * @param border Position of the border.
    * @param style Style of the border.
    * @param overlayColorIndex Color index.
    */
   public void setStyleAndColorIndex
      (
      EProperty border,
      EStyle    style,
      int       overlayColorIndex
      );

   /**
    * Sets the style of the border at the specified position.
    *
    * @param border Position of the border.
    * @param style Style of the border.
    */
   public void setStyle
      (
      EProperty border,
      EStyle    style
      );

   /**
    * Positions carry short values from 0 to 6.
    */
   static final public EProperty eBorderBottom  = new EProperty((short)0);
   static final public EProperty eBorderDiagDown= new EProperty((short)1);
   static final public EProperty eBorderDiagUp  = new EProperty((short)1);
   static final public EProperty eBorderInsideHoriz= new EProperty((short)2);
   static final public EProperty eBorderInsideVert = new EProperty((short)3);
   static final public EProperty eBorderLeft    = new EProperty((short)4);
   static final public EProperty eBorderRight   = new EProperty((short)5);
   static final public EProperty eBorderTop     = new EProperty((short)6);

   /**
    * Styles carry short values from 0 to 13, with eBorderNone at 0.
    */
   static final public EStyle eBorderNone   = new EStyle((short)0);
   static final public EStyle eBorderThin   = new EStyle((short)1);
   static final public EStyle eBorderMedium = new EStyle((short)2);
   static final public EStyle eBorderDashed = new EStyle((short)3);
   static final public EStyle eBorderDotted = new EStyle((short)4);
   static final public EStyle eBorderThick  = new EStyle((short)5);
   static final public EStyle eBorderDouble = new EStyle((short)6);
   static final public EStyle eBorderHair   = new EStyle((short)7);
   static final public EStyle eBorderMediumDashed = new EStyle((short)8);
   static final public EStyle eBorderDashDot      = new EStyle((short)9);
   static final public EStyle eBorderMediumDashDot=  new EStyle((short)10);
   static final public EStyle eBorderDashDotDot   = new EStyle((short)11);
   static final public EStyle eBorderMediumDashDotDot = new EStyle((short)12);
   static final public EStyle eBorderSlantedDashDot = new EStyle((short)13);

   /**
    * The public constructor accepts any short, so positions are not limited to the constants
    * above.
    */
   final public static class EProperty extends com.mirafen.util.Formula.EProperty
   {
      public EProperty(short value)
      {
         super(value);
      }
      /**
       * The counter is static, so all EProperty instances draw from one sequence. The first call
       * anywhere returns 0 and the next returns 1. It wraps to negative after Integer.MAX_VALUE
       * calls.
       */
      private static int positionCounter=0;
      public int getNextPosition()
      {
         return positionCounter++;
      }


   }

   /**
    * Border styles.
    */
   final public static class EStyle extends com.mirafen.util.ErrorTypeBase
   {
      public EStyle(short value)
      {
         super(value);
      }
   }
}
