package com.mirafen.drawing;

/**
 * A list of auto shapes. The following auto shapes are supported: eShapeRectangle,
 * eShapeOval, eShapeLine, eShapeTextBox, eShapeComment, eShapePolylon, eShapeArc.
 */
public interface AutoShapeConstants 
   extends IB
{
/** Rectangle **/     
final static JI	eShapeRectangle 		= new JI( (short)0 );

/** Oval **/
final static JI	eShapeOval 			= new JI( (short)1 );

/** Line **/
final static JI	eShapeLine 			= new JI( (short)2 );

/** Text box **/
final static JI	eShapeTextBox 		= new JI( (short)3 );

/** Comment **/
public final static JI   eShapeComment   = new JI( (short)4 );

/** Polylon **/
public final static JI   eShapePolylon   = new JI( (short)9 );

/** Arc **/
public final static JI   eShapeArc 		= new JI( (short)19 );

}
