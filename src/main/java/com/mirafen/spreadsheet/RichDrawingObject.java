/*
 * Type that is both a drawing object and an item set; it adds no members.
 */
package com.mirafen.spreadsheet;

import com.mirafen.drawing.DrawingObject;

public interface RichDrawingObject extends DrawingObject, ItemSet {

}
