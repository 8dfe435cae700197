/*
 * Reads and writes the DrawingML shape-property parts that shapes share: black-and-white mode, the
 * xfrm transform (with a child coordinate space for groups), preset geometry, fill and line. The
 * readers walk element children by local name, store values through the shape's RWShape, and
 * ignore children they do not recognise. Solid fill colours are parsed by the DrawingReader passed
 * to the constructor. write emits, in fixed order, a bwMode attribute, xfrm, prstGeom (for shape
 * types 1 and 3 only), the fill, and ln. The bwMode attribute is written before any child is
 * started, so the caller must already have opened the enclosing element.
 */
package com.mirafen.drawing;

import xml.XmlUtil;

import com.mirafen.paint.IntRect;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.XmlWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class to read/write xml parts shared by different types of shapes.
 */
public class ShapeXmlCodec
{
	/**
	 * Constructor.
	 */
	public ShapeXmlCodec(DrawingReader reader)
	{
		this.reader = reader;
	}

	/**
	 * Used only to parse solidFill elements, both for the shape fill and the line colour.
	 */
	DrawingReader reader;

	
	/**
	 * Read common properties of all shapes
	 */
	protected void readShapeProperties(ShapeImpl shape, Element element)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		
		// If the attribute is absent, the shape's current mode is left unchanged.
		String a = XmlUtil.getAttribute(element, "bwMode");
		if(a!=null)
		{
			int bwMode = parseBWMode(a);
			shapeImpl.setBWMode(bwMode);
		}
		
		NodeList childNodes = element.getChildNodes();
		int len = childNodes.getLength();
		for (int i = 0; i < len; i++)
		{
			Node child = childNodes.item(i);
			if (child instanceof Element)
			{
				Element childElement = (Element) childNodes.item(i);
				// Matching uses the local name, so the namespace prefix (for example "a:") makes
				// no difference.
				String localName = childElement.getLocalName();
				if (localName.equals("xfrm"))
				{
					readTransform(shape, childElement);
				}
				else if (localName.equals("prstGeom"))
				{
					readPresetGeometry(shape, childElement);
				}
				else if (localName.equals("solidFill"))
				{
					// The parsed ARGB value becomes the fill colour. A later noFill sibling can
					// still hide the fill.
					int argb = reader.readDrawingSolidFill(shape, childElement);
					shapeImpl.setFillColor(argb);
				}
				else if(localName.equals("noFill"))
				{
					shapeImpl.setFillVisible(false);
				}
				else if(localName.equals("ln"))
				{
					readLineProperties(shape, childElement);
				}
			}
		}
	}

	/**
	 * Maps the names case-insensitively to 0–10, the reverse of formatBWMode. An unrecognised name
	 * gives 0, the same as "clr".
	 */
	private int parseBWMode(String bwMode)
	{
		int nReturn = 0;
		if(bwMode.equalsIgnoreCase("clr"))
			nReturn = 0;
		else if(bwMode.equalsIgnoreCase("auto"))
			nReturn = 1;
		else if(bwMode.equalsIgnoreCase("gray"))
			nReturn = 2;
		else if(bwMode.equalsIgnoreCase("ltGray"))
			nReturn = 3;
		else if(bwMode.equalsIgnoreCase("invGray"))
			nReturn = 4;
		else if(bwMode.equalsIgnoreCase("blackGray"))
			nReturn = 5;
		else if(bwMode.equalsIgnoreCase("blackWhite"))
			nReturn = 6;
		else if(bwMode.equalsIgnoreCase("grayWhite"))
			nReturn = 7;
		else if(bwMode.equalsIgnoreCase("black"))
			nReturn = 8;
		else if(bwMode.equalsIgnoreCase("white"))
			nReturn = 9;
		else if(bwMode.equalsIgnoreCase("hidden"))
			nReturn = 10;
		
		return nReturn;
		
	}

	/**
	 * Read a transform element. 
	 * Note this element is shared by an autoshape as well as by a group shape.
	 */
	public void readTransform(ShapeImpl shape, Element xfrm)
	{
		// chOff and chExt are only looked at for group shapes; for other shapes they are ignored.
		boolean isGroup = (shape instanceof GroupShapeImpl);
		RotatedBounds rotatedBounds = shape.getRWShape().getTransform();

		// A missing off or ext element leaves its values at 0, so the shape gets a zero-size
		// rectangle at the origin.
		int x = 0;
		int y = 0;
		int cx = 0;
		int cy = 0;

		int chx = 0;
		int chy = 0;
		int chcx = 0;
		int chcy = 0;

		NodeList childNodes = xfrm.getChildNodes();
		int len = childNodes.getLength();
		for (int i = 0; i < len; i++)
		{
			Node child = childNodes.item(i);
			if (child instanceof Element)
			{
				Element childElement = (Element) child;
				String localName = childElement.getLocalName();
				if (localName.equals("off"))
				{
					// The long values are cast to int, so values outside the int range wrap
					// around.
					x = (int) XmlUtil.getAttributeAsLong(childElement, "x");
					y = (int) XmlUtil.getAttributeAsLong(childElement, "y");
				}
				else if (localName.equals("ext"))
				{
					cx = (int) XmlUtil.getAttributeAsLong(childElement, "cx");
					cy = (int) XmlUtil.getAttributeAsLong(childElement, "cy");
				}
				else if(isGroup)
				{
					if (localName.equals("chOff"))
					{
						chx = (int) XmlUtil.getAttributeAsLong(childElement, "x");
						chy = (int) XmlUtil.getAttributeAsLong(childElement, "y");
					}
					else if (localName.equals("chExt"))
					{
						chcx = (int) XmlUtil.getAttributeAsLong(childElement, "cx");
						chcy = (int) XmlUtil.getAttributeAsLong(childElement, "cy");
					}
				}
			}
		}

		// Bounds are stored as left, top, right and bottom. For example, off (100,200) with ext
		// (50,30) gives (100,200,150,230).
		rotatedBounds.setBounds(x, y, x + cx, y + cy);
		// Flips and the rotation, in 60000ths of a degree, as writeTransform writes them; an
		// absent attribute means no flip and no rotation.
		rotatedBounds.setFlipHorizontal(XmlUtil.getAttributeAsBoolean(xfrm, "flipH"));
		rotatedBounds.setFlipVertical(XmlUtil.getAttributeAsBoolean(xfrm, "flipV"));
		// For example, rot="5400000" becomes 5400000 / 60000.0 = 90 degrees.
		rotatedBounds.setRotationInDegrees(XmlUtil.hasAttribute(xfrm, "rot") ? XmlUtil.getAttributeAsLong(xfrm, "rot") / 60000.0 : 0);
		if(isGroup)
		{
			// A group with no chOff or chExt gets the empty rectangle (0,0,0,0) as its coordinate
			// space.
			IntRect coordinateSpace = new IntRect(chx, chy, chx + chcx, chy + chcy);
			((GroupShapeImpl)shape).setCoordinateSpace(coordinateSpace);
		}
	}

	/**
	 * Read preset geometry element. 
	 */
	public void readPresetGeometry(ShapeImpl shape, Element prstGeom)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		
		String prst = XmlUtil.getAttribute(prstGeom, "prst");
	
		// preset "rect" = 0, "ellipse" = 1, "line" = 2
		if(prst!=null)
		{
			// parsePresetName returns only 0, 1 or 2, so the default branch is never reached. An
			// unknown preset such as "triangle" comes back as 0 and sets type 0.
			int nShapeType = parsePresetName(prst);
			switch (nShapeType)
			{
			case 0:
				shapeImpl.setAutoShapeType((short)0);
				break;
			case 1:
				shapeImpl.setAutoShapeType((short)1);
				break;
			case 2:
				shapeImpl.setAutoShapeType((short)2);
				break;
			default:
				
			}

		}
	}
	
	private int parsePresetName(String prst)
	{
		int nResult = 0;
		if(prst.equalsIgnoreCase("rect"))
			nResult = 0;
		else if(prst.equalsIgnoreCase("ellipse"))
			nResult = 1;
		else if(prst.equalsIgnoreCase("line"))
			nResult = 2;

		
		return nResult;
	}


	private void readLineProperties(ShapeImpl shape, Element ln)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		
		// Without a w attribute, the line width is left unchanged.
		if(XmlUtil.hasAttribute(ln, "w"))
		{
			int lineWidth = XmlUtil.getAttributeAsInt(ln, "w");
			shapeImpl.setLineWidth(lineWidth);
		}
		
		NodeList childNodes = ln.getChildNodes();
		int len = childNodes.getLength();
		for (int i = 0; i < len; i++)
		{
			Node child = childNodes.item(i);
			if (child instanceof Element)
			{
				Element childElement = (Element) child;
				String localName = childElement.getLocalName();
				if (localName.equals("miter"))
				{
					readMiter(shape, childElement);
				}
				else if (localName.equals("headEnd"))
				{
					readHeadEnd(shape, childElement);
				}
				else if(localName.equals("round"))
				{
					readRound(shape, childElement);
				}
				else if(localName.equals("solidFill"))
				{
					int argb = reader.readDrawingSolidFill(shape, childElement);
					shapeImpl.setLineColor(argb);
				}
				else if(localName.equals("tailEnd"))
				{
					readTailEnd(shape, childElement);
				}
				else if(localName.equals("noFill"))
				{
					// A noFill inside ln hides the line rather than the shape's fill.
					shapeImpl.setLineVisible(false);
				}
			}
		}
		
	}

	private void readMiter(ShapeImpl shape, Element element)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		
		if(XmlUtil.hasAttribute(element, "lim"))
		{
			int miterLimit = XmlUtil.getAttributeAsInt(element, "lim");
			shapeImpl.setMiterLimit(miterLimit);
		}
		
	}
	private void readRound(ShapeImpl shape, Element element)
	{
		
	}
	private void readHeadEnd(ShapeImpl shape, Element element)
	{
		
	}
	private void readTailEnd(ShapeImpl shape, Element element)
	{
		
	}

	/**
	 * The parts are written in this order because each call appends directly to the writer's
	 * currently open element.
	 */
	public void write(ShapeImpl shape, XmlWriter writer)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		int bwMode = shapeImpl.getBWMode();
		String bwModeString = formatBWMode(bwMode);
		if(bwModeString!=null)
		{
			if(bwMode != 1) // mode 1 ("auto") is not written
				writer.writeAttribute("bwMode", bwModeString);
		}
		
		writeTransform(shape, writer);
		
		// write preset geometry
		int shapeType = shape.getType();
		// Preset geometry is written only for shape types 1 and 3; other types get no prstGeom
		// element.
		if(shapeType == 1 ||
				shapeType == 3)
		{
			writePresetGeometry(shape, writer);
		}
		
		int solidFillColor = shapeImpl.getFillColor();
		
		writeFill(shape, solidFillColor, writer, false);
		
		
		writeLine(shape, writer);
	}
	

	/**
	 * An unknown mode falls back to "clr", so the result is never null.
	 */
	private String formatBWMode(int bwMode)
	{
		switch(bwMode)
		{
		case 0:
			return "clr";
		case 1:
			return "auto";
		case 2:
			return "gray";
		case 3:
			return "ltGray";
		case 4:
			return "invGray";
		case 5:
			return "blackGray";
		case 6:
			return "blackWhite";
		case 7:
			return "grayWhite";
		case 8:
			return "black";
		case 9:
			return "white";
		case 10:
			return "hidden";

		}
		
		return "clr";
	}

	public void writeTransform(ShapeImpl shape, XmlWriter writer)
	{
		boolean isGroup = (shape instanceof GroupShapeImpl);
		
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		RotatedBounds rotatedBounds = shapeImpl.getTransform();

		writer.startElement(("a:xfrm"));

		boolean horizontalFlip = rotatedBounds.isFlipHorizontal();
		writer.writeAttribute("flipH", horizontalFlip, false);
		boolean verticalFlip = rotatedBounds.isFlipVertical();
		writer.writeAttribute("flipV", verticalFlip, false);

		// Rotation is converted to 60000ths of a degree and truncated. For example, 90.5 degrees
		// becomes 5430000.
		int rotation = (int)(rotatedBounds.getRotationInDegrees() * 60000);
		writer.writeAttribute("rot", rotation, 0);

		// <a:off x="1828800" y="1905000"/>
		writeOffset(rotatedBounds, writer);
		// <a:ext cx="1600200" cy="1428750"/>
		writeExtent(rotatedBounds, writer);
		// For groups, the child offset and extent come from the coordinate space, which mirrors
		// what readTransform stores.
		if(isGroup)
		{
			// <a:chOff x="1828800" y="1905000"/>
			IntRect coordinateSpace = ((GroupShapeImpl)shape).getCoordinateSpaceReadOnly();
			writeChildOffset(coordinateSpace, writer);
			// <a:chExt cx="1600200" cy="1428750"/>
			writeChildExtent(coordinateSpace, writer);
		}
		
		
		writer.finishElement();
	}

	private void writeOffset(RotatedBounds rotatedBounds, XmlWriter writer)
	{
		writer.startElement(("a:off"));
		// The offset is the bounds' x and y, and the extent below is their width and height.
		// Reading and then writing off (100,200) with ext (50,30) therefore gives the same values
		// back.
		writer.writeAttribute("x", rotatedBounds.getBounds().x);
		writer.writeAttribute("y", rotatedBounds.getBounds().y);
		writer.finishElement();
	}

	private void writeExtent(RotatedBounds rotatedBounds, XmlWriter writer)
	{
		writer.startElement(("a:ext"));
		writer.writeAttribute("cx", rotatedBounds.getBounds().width);
		writer.writeAttribute("cy", rotatedBounds.getBounds().height);
		writer.finishElement();
	}

	private void writeChildOffset(IntRect coordinateSpace, XmlWriter writer)
	{
		writer.startElement(("a:chOff"));
		writer.writeAttribute("x", coordinateSpace.left);
		writer.writeAttribute("y", coordinateSpace.top);
		writer.finishElement();
	}
	private void writeChildExtent(IntRect coordinateSpace, XmlWriter writer)
	{
		writer.startElement(("a:chExt"));
		writer.writeAttribute("cx", coordinateSpace.getWidth());
		writer.writeAttribute("cy", coordinateSpace.getHeight());
		writer.finishElement();
	}
	
	protected void writePresetGeometry(ShapeImpl shape, XmlWriter writer)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		writer.startElement("a:prstGeom");
		
		// Type 3 is always written as "rect". For other types, auto shape type 0 or 3 gives
		// "rect", 1 gives "ellipse", 2 gives "line", and any other value writes no prst attribute.
		if(shape.getType() == 3)
		{
			writer.writeAttribute("prst", "rect");
		}
		else
		{
			switch(shapeImpl.getAutoShapeType())
			{
			case 0:
			case 3:
				writer.writeAttribute("prst", "rect");
				break;
			case 1:
				writer.writeAttribute("prst", "ellipse");
				break;
			case 2:
				writer.writeAttribute("prst", "line");
				break;
			}
		}
			
		// avLst Writes as empty element
		writeAdjustValueList(shape, writer);
		
		writer.finishElement();
		
	}
	
	/**
	 * Write the (empty) adjust value list of the geometry.
	 */
	protected void writeAdjustValueList(ShapeImpl shape, XmlWriter writer)
	{
		writer.startElement("a:avLst");
		writer.finishElement();
	}

	protected void writeFill(ShapeImpl shape, int solidFillColor, XmlWriter writer, boolean line)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		// For a shape fill, visibility decides between solidFill and noFill. For a line, solidFill
		// is always written, because writeLine handles an invisible line itself.
		if(!line)
		{
			if(shapeImpl.isFillVisible())
			{
				writer.startElement("a:solidFill");

				writeSrgbColor(shape, solidFillColor, writer, line);
				
				writer.finishElement();
			}
			else
			{
				writer.startElement("a:noFill");
				writer.finishElement();
			}
		}
		else
		{
			writer.startElement("a:solidFill");

			writeSrgbColor(shape, solidFillColor, writer, line);
			
			writer.finishElement();
		}
		
	}

	protected void writeSrgbColor(ShapeImpl shape, int solidFillColor, XmlWriter writer, boolean line)
	{
		writer.startElement("a:srgbClr");
		writer.writeAttribute("val", formatColor(solidFillColor));
		// Alpha is written only for shape fills, never for line colours.
		if(!line)
			writeAlpha(shape, writer);
		writer.finishElement();
	}

	private String formatColor(int solidFillColor)
	{
		CharBuffer cb = new CharBuffer();
		// The colour is written as a six-digit hexadecimal string.
		cb.appendHex(solidFillColor, 6);
		return cb.toString();
	}

	protected void writeAlpha(ShapeImpl shape, XmlWriter writer)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		double opacity = shapeImpl.getOpacity();
		// Only an opacity of exactly 1 skips the alpha element. For example, 0.5 is written as
		// val=50000.
		if(opacity==1) // no alpha
			return;
		
		writer.startElement("a:alpha");
		writer.writeAttribute("val", (int)(opacity * 100000));
		writer.finishElement();
	}
	
	protected void writeLine(ShapeImpl shape, XmlWriter writer)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		// Only type 3 checks line visibility, writing ln containing noFill when the line is
		// hidden. Every other type always writes the full line, visible or not.
		if(shapeImpl.getType() == 3)
		{
			if(shapeImpl.isLineVisible())
			{
				writer.startElement("a:ln");
				// The children follow in a fixed order: solidFill, miter, round, headEnd, tailEnd.
				writer.writeAttribute("w", shapeImpl.getLineWidth());
				
				writeFill(shape, shape.getLineColor(), writer, true);
				writeMiter(shape, writer);
				writeRound(shape, writer);
				writeHeadEnd(shape, writer);
				writeTailEnd(shape, writer);
	
				writer.finishElement();
			}
			else
			{
				writer.startElement("a:ln");
				writer.startElement("a:noFill");
				writer.finishElement();
				writer.finishElement();
				
			}
		}
		else
		{
			writer.startElement("a:ln");
			writer.writeAttribute("w", shapeImpl.getLineWidth());
			
			writeFill(shape, shape.getLineColor(), writer, true);
			writeMiter(shape, writer);
			writeRound(shape, writer);
			writeHeadEnd(shape, writer);
			writeTailEnd(shape, writer);
			
			writer.finishElement();
			
		}
	}

	protected void writeMiter(ShapeImpl shape, XmlWriter writer)
	{
		ShapeImpl.RWShapeImpl shapeImpl = shape.getRWShape();
		int miterLimit = shapeImpl.getMiterLimit();
		// A miter limit equal to 524288 is not written, so no miter element appears for it.
		if(miterLimit == 524288)
			return;
		
		writer.startElement( "a:miter");
		writer.writeAttribute("lim", miterLimit);
		writer.finishElement();
	}
	
	protected void writeRound(ShapeImpl shape, XmlWriter writer)
	{
		// The round element is written for every m_eShape value except 0 and 3.
		if(shape.m_eShape != 0 && shape.m_eShape != 3)
		{
			writer.startElement("a:round");
			writer.finishElement();
			return;
		}
	}
	
	protected void writeHeadEnd(ShapeImpl shape, XmlWriter writer)
	{
		// headEnd and tailEnd are always written as empty elements.
		writer.startElement("a:headEnd");
		writer.finishElement();
	}
	
	protected void writeTailEnd(ShapeImpl shape, XmlWriter writer)
	{
		writer.startElement("a:tailEnd");
		writer.finishElement();
	}
}
