/*
 * Turns VML shape elements into sheet controls. ParseShapeType records each shape type id under a
 * fixed descriptor in the handler's map. ParseShape reads ObjectType from the shape's
 * x:ClientData. Checkbox and Drop shapes go to their own parsers; everything else becomes a
 * ComboCell added to the sheet's drawing. That cell keeps the element's serialized XML and then
 * takes its style, image relationships, client-data anchor and textbox from the element in that
 * order.
 */
package com.mirafen.spreadsheet;

import xml.XmlUtil;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.FormControlDrawing;
import com.mirafen.ss.Sheet;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.RegionRect;
import com.mirafen.util.DrawingException;
import com.mirafen.util.ShapeException;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Turns VML drawing shapes into sheet controls. Check boxes and drop shapes go to their own
 * parsers; everything else becomes a ComboCell.
 */
public class VmlShapeParser 
{
	/**
	 * Every id is mapped to the same fixed descriptor string, whatever the element contains.
	 */
	public void ParseShapeType(Element sourceShape, Sheet sheet, XlsxDrawingHandler ctx) throws ShapeException
	{		
		String shapeTypeId = XmlUtil.getAttribute(sourceShape, "id");
		sheet.getDrawingImpl();
		String descr = "201";

		ctx.shapeTypeNames.put(shapeTypeId, descr);
	}

	// parse vml drawing shapes
	public void ParseShape(Element sourceShape, Sheet sheet, Hashtable drawRels) throws ShapeException, DrawingException
	{		
		// getObjectType returns null when there is no x:ClientData. Both equalsIgnoreCase checks
		// are then false, so such a shape takes the combo path.
		String objectType = getObjectType(sourceShape);
		
		if ("Checkbox".equalsIgnoreCase(objectType))
		{
			VmlCheckboxParser p = new VmlCheckboxParser();			 
			p.ParseShapeType(sourceShape, sheet);
			p.ParseShape(sourceShape, null, null, null);
			return;
		}
		
		else if ("Drop".equalsIgnoreCase(objectType))
		{
			ShapeXmlParser p = new ShapeXmlParser();
			p.ParseShapeType(sourceShape, sheet);
			p.ParseShape(sourceShape, null, null, null);
			return;
		}

		// New-shape permission is checked before the combo is created. The combo is added and the
		// layout invalidated before any of its properties are parsed.
		FormControlDrawing drawingData = sheet.getDrawingImpl();		
		ClientAnchorImpl clientAnchor = new ClientAnchorImpl(); 
		drawingData.getClient().checkAllowNewShapes();
    ComboCell combo = new ComboCell(sheet, clientAnchor);
    combo.initProperties();
    drawingData.addShape(combo);
    drawingData.invalidateObjLayout();

		// 20 is the same code as eControlComboBox in FormControlTypes.
		combo.m_eControl = 20;

		// store the buffer that contains the openxml data.
		StringWriter sw = new StringWriter();				
		Transformer xform;
		try 
		{
			xform = TransformerFactory.newInstance().newTransformer();				
			StreamResult to = new StreamResult(sw);
			Source from = new DOMSource(sourceShape);
			xform.transform(from, to);	
			String sourceBuf = sw.toString();
			// The transformer output starts with an XML declaration. Keeping only what follows its
			// closing ?> stores the bare shape element.
			int cut = sourceBuf.indexOf("?>");
			String data = sourceBuf.substring(cut + 2);				
			combo.setOpenXMLStringBuffer(data);
		} 
		catch (Exception e) 
		{
			// A transform failure is only printed. The combo stays in the drawing without a stored
			// buffer.
			e.printStackTrace();
		} 		

		bottom(combo, sourceShape);
		addShape(combo, sourceShape); 
		applyImageRelations(combo, sourceShape, drawRels);

		// shape info
		ParseShapeType(combo, sourceShape);

		// text
		parseTextbox(combo, sourceShape);

	}	
	
	private void applyImageRelations(ComboCell combo, Element sourceShape, 
	  Hashtable drawRels) {
	
	  // Shapes without v:imagedata get no relationship. Otherwise the relationship found in
	  // drawRels under the o:relid value is copied into the combo's own relationship table under
	  // the same id.
	  Element e = XmlUtil.getChildNodeByTagName(sourceShape, "v:imagedata");
	  if (e == null)
	    return;
	    String id = XmlUtil.getAttribute(e, "o:relid");
	    if (id != null) {
	      opc.Relationship rel = (opc.Relationship) drawRels.get(id);	    
	      combo.getDrawsRels().put(id, rel);
	    }
    
	}

	private String getObjectType(Element sourceShape) {

	  Element child = XmlUtil.getChildNodeByTagName(sourceShape, "x:ClientData");

		if (child == null)
			return null;

		return XmlUtil.getAttribute(child, "ObjectType");
	}

	private void parseTextbox(ComboCell combo, Element sourceShape) 
	{
		Element child = XmlUtil.getChildNodeByTagName(sourceShape, "v:textbox");
		if (child == null)
			return;
		
	  String style = XmlUtil.getAttribute(child, "style");
	  Hashtable properties = convertShapeOffsetsFromEmus(style);
	  ParseShape(combo, properties);
		
	}

	private void ParseShape(ComboCell comboEditControl, Hashtable properties) 
	{
		String altText = (String) properties.get("mso-layout-flow-alt");
		String layoutVerticalSetting = (String) properties.get("layout-flow");

		if ((altText == null) && (layoutVerticalSetting != null) && (layoutVerticalSetting.equalsIgnoreCase("vertical")))
		{
		}
	
	}

	/**
	 * For a Checkbox ObjectType, control code 11 is set on both the combo and its client data. The
	 * x:Anchor child is always handed to parseAnchor.
	 */
	private void ParseShapeType(ComboCell combo, Element sourceShape) 
	{
		Element child = XmlUtil.getChildNodeByTagName(sourceShape, "x:ClientData");

		String objectType = XmlUtil.getAttribute(child, "ObjectType");
		if (objectType != null)
		{
		  com.mirafen.ss.ShapeWrapper clientData = combo.m_cd;
			if (objectType.equalsIgnoreCase("Button"))			
			{
			}
			else if (objectType.equalsIgnoreCase("Checkbox"))
			{
				combo.m_eControl = 11;
				clientData.objectCode = 11;
			}
		}
			

		XmlUtil.getChildNodeByTagName(child, "x:MoveWithCells");
		XmlUtil.getChildNodeByTagName(child, "x:SizeWithCells");

		Element shapeAnchorElement = XmlUtil.getChildNodeByTagName(child, "x:Anchor");
		parseAnchor(combo, shapeAnchorElement);
			 				
		XmlUtil.getChildNodeByTagName(child, "x:TextHAlign");
		XmlUtil.getChildNodeByTagName(child, "x:TextVAlign");

	}

	// sizes are twips converted to pixels; offsets are scaled to 1/1024 of the column width and 1/256 of the row height
	public void convertShapeOffsetsFromEmus(ClientAnchorImpl anchor, LongRect paintSize, RegionRect anchorValues) 
	{				
		if (paintSize.left == 0)
			anchor.m_nC1 = 0;
		else
			anchor.m_nC1 = (short) (int) (anchorValues.left * 1024.0 / (int) (paintSize.left / 1440.0 * 96.0));

		if (paintSize.right == 0)
			anchor.m_nC2 = 0;
		else			
			anchor.m_nC2 = (short) (int) (anchorValues.right * 1024.0 / (int) (paintSize.right / 1440.0 * 96.0));
		
		if (paintSize.top == 0)
			anchor.m_nR1 = 0;
		else 
			anchor.m_nR1 = (short) (int) (anchorValues.top * 256.0 / (paintSize.top / 1440.0 * 96.0));
		
		if (paintSize.bottom == 0)
			anchor.m_nR2 = 0;
		else
			anchor.m_nR2 = (short) (int) ((long) (anchorValues.bottom * 256.0) / (paintSize.bottom / 1440.0 * 96.0));
	
	}

	/**
	 * The x:Anchor text holds eight comma-separated integers in this order: col1, col1 offset,
	 * row1, row1 offset, col2, col2 offset, row2, row2 offset. For example, "1, 15, 2, 10, 3, 31,
	 * 4, 5" gives cells 1,2 to 3,4 with offsets left 15, top 10, right 31, bottom 5. A bad number
	 * or fewer than eight values is caught and printed, which can leave the anchor partly set.
	 */
	private void parseAnchor(ComboCell combo, Element shapeAnchorElement) 
	{
		try 
		{
			String shapeBounds = XmlUtil.getValue(shapeAnchorElement).trim();

			String[] data = shapeBounds.split(",");

			ClientAnchorImpl clientAnchor = (ClientAnchorImpl) combo.getClientAnchor();

			int row1 = Integer.parseInt(data[2].trim());
			int col1 = Integer.parseInt(data[0].trim());
			int row2 = Integer.parseInt(data[6].trim());
			int col2 = Integer.parseInt(data[4].trim());

			clientAnchor.setRow1(row1);
			clientAnchor.setCol1(col1);
			clientAnchor.setRow2(row2);
			clientAnchor.setCol2(col2);

			RegionRect anchorValues = new RegionRect();			

			short top = (short) Integer.parseInt(data[3].trim());
			short left = (short) Integer.parseInt(data[1].trim());			
			short bottom = (short) Integer.parseInt(data[7].trim());
			short right = (short) Integer.parseInt(data[5].trim());

			anchorValues.set(left, top, right, bottom);
			
			LongRect paintSize = new LongRect();
			FormControlDrawing da = (FormControlDrawing) combo.m_dg;
			// Fills paintSize for the anchor's cells. Its sides are then used as the divisors in
			// the offset conversion.
			da.getRCSize(clientAnchor, paintSize);
				
			convertShapeOffsetsFromEmus(clientAnchor, paintSize, anchorValues);
			combo.setClientAnchor(clientAnchor);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	
	}

	private void addShape(ComboCell comboEditControl, Element sourceShape) 
	{
		 		
	}

	/**
	 * Parses the shape's style attribute into key/value pairs and passes them on.
	 */
	private void bottom(ComboCell comboEditControl, Element sourceShape) 
	{
	  String style = XmlUtil.getAttribute(sourceShape, "style");
		Hashtable properties = convertShapeOffsetsFromEmus(style);
		checkAllowNewShapes(comboEditControl, properties);
		
	}

	/**
	 * Reads the visibility property of the shape style.
	 */
	private void checkAllowNewShapes(ComboCell comboEditControl, Hashtable properties) 
	{
	  String visibility = (String) properties.get("visibility");	
	}	

	// splits a style string into "key: value" pairs
	private Hashtable convertShapeOffsetsFromEmus(String style) 
	{

	  // Example: "width:72pt; visibility:hidden" gives width=72pt and visibility=hidden. Only the
	  // first colon splits a part, so "a:b:c" gives key a and value b:c. Parts without a colon are
	  // skipped, a repeated key keeps its last value, and a null style gives an empty table.
	  Hashtable ret = new Hashtable();

		if (style != null) 
		{
		  String[] att_strings = style.split(";");
			for (int i = 0; i < att_strings.length; i++) 
			{
				int index = att_strings[i].indexOf(':');
				if (index >= 0) 
				{
					String key = att_strings[i].substring(0, index).trim();
					String value = att_strings[i].substring(index + 1).trim();
					ret.put(key, value);
				}
			}
		}
		return ret;
	}

}
