package com.mirafen.drawing;

/**
 * A list of auto shapes. The following auto shapes are supported: eShapeRectangle,
 * eShapeOval, eShapeLine, eShapeTextBox, eShapeComment, eShapePolylon, eShapeArc.
 */
public interface AutoShapeConstants 
   extends ShapeConstants
{
/** Rectangle **/     
final static AutoShapeType	eShapeRectangle 		= new AutoShapeType( (short)0 );

/** Oval **/
final static AutoShapeType	eShapeOval 			= new AutoShapeType( (short)1 );

/** Line **/
final static AutoShapeType	eShapeLine 			= new AutoShapeType( (short)2 );

/** Text box **/
final static AutoShapeType	eShapeTextBox 		= new AutoShapeType( (short)3 );

/** Comment **/
public final static AutoShapeType   eShapeComment   = new AutoShapeType( (short)4 );

/** Polylon **/
public final static AutoShapeType   eShapePolylon   = new AutoShapeType( (short)9 );

/** Arc **/
public final static AutoShapeType   eShapeArc 		= new AutoShapeType( (short)19 );

}
