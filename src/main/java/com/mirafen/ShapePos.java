package com.mirafen;

/**
 * The position of a shape on its sheet, as ShapeObj and CommentShape give it.
 */
public class ShapePos extends GRObjectPos {

	public ShapePos(GRObjectPos pos) {
		super(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
	}
}
