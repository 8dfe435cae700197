package com.mirafen.ss;

import com.mirafen.util.ShapeException;

import java.util.Hashtable;

import org.w3c.dom.Element;

import xml.XmlUtil;

/**
 * Reads the VML shapes of a sheet that are not comments, text boxes or pictures: the form
 * controls (a shape whose client data names a drop-down or list box object) become controls of the
 * sheet through ControlShapeParser; other shapes are left out.
 */
public class DefaultVmlShapeParser
{
    public DefaultVmlShapeParser()
    {
    }

    /** Prepares the control parser for the sheet whose VML part declares the shape type. */
    public void ParseShapeType(final Element shapeType, final Sheet sheet, final DrawingPartWriter writer)
    {
        parser.ParseShapeType(shapeType, sheet);
    }

    /** Returns whether a control was read and is visible. */
    public boolean ParseShape(final Element shape, final Sheet sheet, final Hashtable relations) throws ShapeException
    {
        final Element clientData = XmlUtil.getChildNodeByTagName(shape, "x:ClientData");
        final String objectType = XmlUtil.getAttribute(clientData, "ObjectType");
        if (!"Drop".equalsIgnoreCase(objectType) && !"List".equalsIgnoreCase(objectType)) {
            return false;
        }
        parser.ParseShapeType(shape, sheet);
        return parser.ParseShape(shape, null, null, null);
    }

    private final ControlShapeParser parser = new ControlShapeParser();
}
