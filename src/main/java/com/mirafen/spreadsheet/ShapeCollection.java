/*
 * Holds a sheet's picture shapes in insertion order, either created from image data or added as
 * given, and finds them by index or by case-insensitive name.
 */
package com.mirafen.spreadsheet;

import com.mirafen.drawing.PictureShape;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CharBuffer;

import java.util.ArrayList;

public class ShapeCollection
{
	Sheet sheet;
	
	ArrayList add = new ArrayList();
	
	public ShapeCollection(Sheet sheet)
	{
		this.sheet = sheet;
	}
	
	public int getSize()
	{
		return add.size();
	}

	/**
	 * Creates the shape on the sheet's drawing with a new ClientAnchorImpl and names it s.
	 */
	public PictureShape SetPicture(String s, byte[] bytes, int authorsLatentExistence, boolean bEmf)
	{
		ClientAnchorImpl anchor = new ClientAnchorImpl();
		
		PictureShape shape = new PictureShape(sheet.getDrawingImpl(), anchor);
		
		shape.setName(s);
	
		shape.setImageData(bytes);
		if ( bEmf == true )
			shape.setEmf(true);
		
		add.add(shape);
		
		return shape;
	}
	
	public ShapeImpl SetPicture(String s, PictureShape picture)
	{
		add.add(picture);
		return picture;
	}
	
	public PictureShape get(String s)
	{
		int count = add.size();
		
		// Returns the first match in insertion order, or null; the cast holds because both
		// SetPicture methods add only PictureShape.
		for ( int i=0; i<count; i++ )
		{
			PictureShape picture = (PictureShape)add.get(i);
			if ( picture.getName(new CharBuffer()).toString().equalsIgnoreCase(s) )
				return picture;
		}
		return null;
	}
	
	public PictureShape get(int i)
	{
		return ((PictureShape)add.get(i));
	}
}
