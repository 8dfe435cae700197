/*
 * Adds auto shapes and pictures to a drawing at a given anchor, and finds its shapes by ID, name,
 * list of IDs or index, returning ShapeImpl objects or a ShapeCollection.
 */
package com.mirafen.drawing;

import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.ShapeException;

import java.io.InputStream;

/**
 * The calls of a drawing that add and find its shapes; ShapeDrawing.getAPI() hands it out.
 */
public interface ShapeApi
{
    ShapeImpl addShape(AutoShapeType type, ShapeAnchor anchor) throws ShapeException;

    /**
     * Picture data comes either as a byte array or from a stream, and both forms may throw
     * MissingImageMapException.
     */
    ShapeImpl addPicture(byte[] imageData, ShapeAnchor anchor) throws ShapeException, MissingImageMapException;

    ShapeImpl addPicture(InputStream in, ShapeAnchor anchor) throws ShapeException, MissingImageMapException;

    ShapeImpl findShape(int id) throws MissingImageMapException;

    ShapeImpl findShape(String name) throws MissingImageMapException;

    ShapeCollection findShapes(int[] ids) throws MissingImageMapException;

    ShapeCollection getAllShapes();

    ShapeImpl getShape(int index);

    int getShapeCount();
}
