package com.mirafen.drawing;

import com.mirafen.paint.LongRect;
import com.mirafen.paint.IntRect;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.DefinedPropertySet;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertySet;

/**
 * A CropProperties implementation for PictureShape cropping.
 */
public class PictureCropProperties extends DefinedPropertySet implements CropProperties, LineStyle
{
	/**
	 * Held in the units the setters take. get turns them into fractions of the image size before
	 * writing them to a shape.
	 */
	private double cropBottom;
	private double cropLeft;
	private double cropRight;
	private double cropTop;
	
	
	public PictureCropProperties( DrawingGroupProvider p_dgp )
	{
		super( p_dgp );
	}

	
	/**
	 * Cloning not supported.
	 */
	@Override
	public Copyable newInstance(ComputeContext context) 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Copying not supported.
	 */
	@Override
	public void copy(CopySource p_cs, ComputeContext context) 
	{
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Returns the crop bottom value, in points.
	 */
	public double getCropBottom()
	{
		return cropBottom;
	}
	
	/**
	 * Returns the crop left value, in points.
	 */
	public double getCropLeft()
	{
		return cropLeft;
	}
	
	/**
	 * Returns the crop right value, in points.
	 */
	public double getCropRight()
	{
		return cropRight;
	}
	
	/**
	 *Returns the crop top value, in points.
	 */
	public double getCropTop()
	{
		return cropTop;
	}
	
	/**
	 * Sets the crop bottom value, in points.
	 */
	public void setCropBottom(double p_cropBottom) throws MissingImageMapException {
		// Validation runs first, so an out-of-range value leaves both the field and its defined
		// flag unchanged.
		validateCropValue(p_cropBottom);
		cropBottom = p_cropBottom;
		setDefineProp(eCropBottom, true);
	}

	/**
	 * Sets the crop left value, in points.
	 */
	public void setCropLeft( double p_cropLeft ) throws MissingImageMapException {
		validateCropValue( p_cropLeft );
		cropLeft = p_cropLeft;
		setDefineProp( eCropLeft, true );
	}

	/**
	 * Sets the crop right value, in points.
	 */
	public void setCropRight( double p_cropRight ) throws MissingImageMapException {
		validateCropValue( p_cropRight );
		cropRight = p_cropRight;
		setDefineProp( eCropRight, true );
	}
	
	/**
	 * Sets the crop top value, in points.
	 */
	public void setCropTop(double p_cropTop) throws MissingImageMapException {
		validateCropValue(p_cropTop);
		cropTop = p_cropTop;
		setDefineProp( eCropTop, true );
	}
	
	@Override
	public void validateProperty(PropertySet.EProperty p_property) throws MissingImageMapException 
	{
		// Accepts only crop properties. Any other kind throws.
		if ( !(p_property instanceof CropProperties.EProperty) ) 
			throw new MissingImageMapException();
	}


	/**
	 * Writes the defined crop values to a selection-locked shape and moves its anchor edges to
	 * match. Other shapes, and pictures with no image loaded, are left untouched. The shape must
	 * be a PictureShape.
	 */
	public void get( ShapeImpl shape ) 
	{
		if ( !shape.isSelectionLocked() ) 
			return;

		PictureShape picSh = (PictureShape) shape;
		if ( !picSh.hasImage() )
			return;

		LongRect emuRect = new LongRect();
		IntRect cropRect = new IntRect();
		IntRect aRect = new IntRect();

		ShapeRegion cAnchor = picSh.getClientAnchor();

		picSh.m_dg.getClient().getRectEMUs( cAnchor, emuRect );

		aRect.copy( emuRect );
		// cropRect is the uncropped rectangle. The fractions below are taken of its width and
		// height.
		picSh.calculateNoCropRect( aRect, cropRect );

		int width = cropRect.getWidth();
		int height= cropRect.getHeight();

		// Top is applied before bottom, and left before right, so the second side is clamped
		// against the value just set on the shape. Example: height 1000 and a top fraction of 0.1
		// move the top edge to cropRect.top + 100.
		if ( isDefineProp( eCropTop ) ) 
		{
			double d = clampCropValue( picSh, cropTop, picSh.getCropBottom(), false );
			picSh.setCropTop( d );
			emuRect.top = cropRect.top + (int)(d * height);
		}

		if ( isDefineProp( eCropBottom ) ) 
		{
			double y = clampCropValue( picSh, cropBottom, picSh.getCropTop(), false );
			picSh.setCropBottom( y );
			emuRect.bottom = cropRect.bottom - (int)(y * height);
		}

		if ( isDefineProp( eCropLeft ) ) 
		{
			double x = clampCropValue( picSh, cropLeft, picSh.getCropRight(), true );
			picSh.setCropLeft( x );
			emuRect.left = cropRect.left + (int)(x * width);
		}

		if ( isDefineProp( eCropRight ) ) 
		{
			double d = clampCropValue( picSh, cropRight, picSh.getCropLeft(), true );
			picSh.setCropRight( d );
			emuRect.right = cropRect.right - (int)(d * width);
		}

		// shift the rectangle back if it has gone past the origin
		if ( emuRect.left < 0 ) 
		{
			// Moving both edges keeps the size. Left -50 and right 400 become left 0 and right
			// 450.
			emuRect.right -= emuRect.left;
			emuRect.left = 0;
		}

		if ( emuRect.top < 0 ) 
		{
			emuRect.bottom -= emuRect.top;
			emuRect.top = 0;
		}

		picSh.m_dg.getClient().setRectEMUs( cAnchor, emuRect );

		picSh.invalidateObjLayout();
		// Pairs with getClientAnchor above.
		picSh.releaseClientAnchor();
	}


	/**
	 * Loads all four values from a selection-locked shape and marks each one defined, replacing
	 * any earlier state.
	 */
	public void put( ShapeImpl shape ) 
	{
		if (shape.isSelectionLocked()) 
		{
			setDefineProp( eCropBottom, true );
			setDefineProp( eCropLeft, true );
			setDefineProp( eCropRight, true );
			setDefineProp( eCropTop, true );

			cropBottom= readCropValue( shape, (short) 257, false );
			cropLeft  = readCropValue( shape, (short) 258, true );
			cropRight = readCropValue( shape, (short) 259, true );
			cropTop   = readCropValue( shape, (short) 256, false );
		}
	}


	/**
	 * Merges in another selection-locked shape. A value stays defined only while it equals that
	 * shape's value, and once cleared it is never set again here.
	 */
	public void add( ShapeImpl shape ) 
	{
		if ( shape.isSelectionLocked() ) 
		{
			if ( isDefineProp( eCropBottom ) )
				setDefineProp( eCropBottom, cropBottom == readCropValue( shape, (short) 257, false ));

			if ( isDefineProp( eCropLeft ) )
				setDefineProp( eCropLeft, cropLeft == readCropValue( shape, (short) 258, true ));

			if ( isDefineProp( eCropRight ) )
				setDefineProp( eCropRight, cropRight == readCropValue( shape, (short) 259, true ));

			if ( isDefineProp( eCropTop ) )
				setDefineProp( eCropTop, cropTop == readCropValue( shape, (short) 256, false ));
		}
	}

	private void validateCropValue(double p_cropValue) throws MissingImageMapException 
	{
		// Both bounds are inclusive.
		if (p_cropValue < -169093 || p_cropValue > 169093)
			throw new MissingImageMapException();
	}

	/***
	 * Read the crop value from a shape, scaled by the image size for pictures.
	 */
	private double readCropValue( ShapeImpl p_shape, short p_propID, boolean p_isHorizontal )
	{
		double cropValue = p_shape.getDouble( p_propID ); 

		if ( p_shape.getType() == 3 )
		{
			PictureShape picture = (PictureShape) p_shape;
			if ( picture.hasImage() )
			{
				ImageData imageData = picture.getImageObj();

				// get the height or the width of the image
				int imgWidthOrHeight = p_isHorizontal ? imageData.m_nWidth : imageData.m_nHeight;

				// This is the inverse of the scaling in clampCropValue. Example: 0.5 with a width
				// of 457200 gives 0.5 * 457200 / 12700 = 18.
				cropValue = cropValue * imgWidthOrHeight / 12700d;
			}
		}

		return cropValue;
	}
	
	/**
	 * Converts the crop value to a fraction of the image size, limited so that
	 * at least 45720 units of the image remain beside the opposite crop.
	 */
	private double clampCropValue( PictureShape picture, double cropValue, double oppositeCropValue, boolean p_isHorizontal )
	{
		int imgWidthOrHeight = 1;
		if ( picture.hasImage() )
		{
			ImageData imageData = picture.getImageObj();
			// get the height or the width of the image
			imgWidthOrHeight = p_isHorizontal ? imageData.m_nWidth : imageData.m_nHeight;
		}

		// The fraction may not exceed the share left after 45720 units, minus the opposite crop.
		// Example: size 457200, opposite 0.1 and value 18 give maxPC 0.9 - 0.1 = 0.8 and a result
		// of 18 * 12700 / 457200 = 0.5.
		double maxPC = (double) (imgWidthOrHeight - 45720) / imgWidthOrHeight - oppositeCropValue;
		return Math.min( cropValue * 12700d / imgWidthOrHeight, maxPC );
	}
}
