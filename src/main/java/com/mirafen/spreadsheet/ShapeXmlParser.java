package com.mirafen.spreadsheet;

import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.Sheet;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.DrawingException;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import xml.XmlUtil;
import opc.Relationships;

/**
 * Reads combo box controls from VML shape elements.
 */
public class ShapeXmlParser extends ShapeXmlReader {

	/**
	 * Reads the linked cell, the list range and the anchor of a combo box.
	 * 
	 * @param element the client data element
	 * @param shape the combo box
	 * @return false if there is no client data element
	 */
	protected boolean readShapeElement(Element element , ShapeImpl shape)
	{
		// Without client data nothing is read, and the combo box already added by ParseShape stays
		// on the drawing.
		if (element == null)
			return false;
		
		// The shape must be a ComboCell, or this cast throws ClassCastException.
		ComboCell comboBox = (ComboCell)shape;
		
		// A missing FmlaLink, FmlaRange or Anchor child leaves that property unchanged.
		Element el = XmlUtil.getChildNodeByTagName(element, "x:FmlaLink");
		if (el != null)
		{
			comboBox.setCellLink(XmlUtil.getValue(el));
		}
		
		el = XmlUtil.getChildNodeByTagName(element, "x:FmlaRange");
		if (el != null)
		{
			comboBox.setRange( XmlUtil.getValue(el));
		}
		
		el = XmlUtil.getChildNodeByTagName(element, "x:Anchor");
		if (el != null)
		{
			applyAnchor(comboBox, el);
		}
		
		return true;
	}
	/**
	 * Creates a combo box from a shape element and adds it to the sheet's drawing.
	 * 
	 * @param shape the shape element
	 * @param shapeImpl
	 * @param rel
	 * @param rootPath
	 * @return the result of reading the client data
	 * @throws DrawingException
	 */
	
	public boolean ParseShape( Element shape , ShapeImpl shapeImpl,Relationships rel, String rootPath) throws DrawingException, com.mirafen.util.ShapeException
	{
		com.mirafen.ss.FormControlDrawing drawing = sheet.getDrawingImpl();
		ClientAnchorImpl anchor = new ClientAnchorImpl();
		
		// Checked before the combo box is created, so a refusal throws before anything is added to
		// the drawing.
		drawing.getClient().checkAllowNewShapes();
		
		ComboCell comboBox = new ComboCell( sheet , anchor );
	
		comboBox.m_eControl = 20; // combo box control type
		
		comboBox.initProperties();
	
		// The shape joins the drawing before its style and client data are read, so it stays there
		// even when readShapeElement returns false.
		drawing.addShape(comboBox);
	
		drawing.invalidateObjLayout();
	
		// store the shape xml
		try
		{
			StringWriter writer = new StringWriter();
			// Keeps the element's serialized XML on the combo box. If serialization fails, the
			// stack trace is printed and parsing goes on without it.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(shape), new StreamResult(writer));
			String xmlStr = writer.toString();
			// Drops the XML declaration that the transformer writes before the element.
			xmlStr = xmlStr.substring(xmlStr.indexOf("?>")+2);
			comboBox.setOpenXMLStringBuffer(xmlStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		boolean applyStyle = XmlUtil.hasAttribute(shape,"style");
	
		if (applyStyle)
		{
			applyStyle(XmlUtil.getAttribute(shape, "style"),comboBox);
		}
	
		Element clientData = XmlUtil.getChildNodeByTagName(shape, "x:ClientData");
		
		int entLevel = 1;
	
		return readShapeElement(clientData, comboBox );
	}
	
	/**
	 * Shape types are not parsed; only the sheet is remembered.
	 * 
	 * @param el
	 * @param sheet
	 */
	public ShapeImpl ParseShapeType(Element el,  Sheet sheet)
	{
		// ParseShape creates the combo box on the sheet stored here.
		this.sheet = sheet;
		return null;
	}
	
	
	
	/**
	 * Reads the position and size from the style text.
	 * 
	 * @param styleText 
	 * @param shape 
	 */
	private void applyStyle(String styleText, ShapeImpl shape)
	{
		ClientAnchorImpl clientAnchor = (ClientAnchorImpl)shape.getClientAnchor();
	
		HashMap style = parseStyle(styleText);
	
		int marginLeft = (int) parseStyleLength(style, "margin-left");
		int marginTop = (int) parseStyleLength(style, "margin-top");
		int width = (int) parseStyleLength(style, "width");
		int height = (int) parseStyleLength(style, "height");
	}
	
	/**
	 * @param style
	 * @param key
	 * @return the length in pixels, 0 if the key is missing.
	 */
	
	private double parseStyleLength(HashMap style, String key)
	{
		Object value = style.get(key);
	
		if (value == null)
			return 0.0;
	
		String valueText = (String) value;
		// A value of one character is read as pixels. If the last one is not a digit, the last two
		// are stripped as a unit. Only "mm" is converted from millimetres; anything else counts as
		// pixels. Example: "10mm" is 10 * 96 / 25.4, about 37.8 px, and "30" is 30 px.
		if (valueText.length() < 2)
			return toPixels(Double.parseDouble(valueText), "Pixel");
		String units = valueText.substring(valueText.length() - 2);
		String xx = units.substring(1, 2);
	
		boolean donthavecurrency = true;
		try {
			double dd = Double.parseDouble(xx);
			donthavecurrency  = false;
		} catch (Exception e) {
			donthavecurrency = true;
		}
		if (donthavecurrency)
		{
			valueText = valueText.substring(0, valueText.length() - 2);
		}
	
		String unitString = "Pixel";
		if ((units != null)&&("mm".equals(units)))
			unitString = "Millimeter";
	
		double result = Double.parseDouble(valueText);
	
		result = toPixels(result, unitString);
		return result;
	
	}
	
	/**
	 * Matching ignores case. An unknown name falls back to index 0, the same as "Display".
	 */
	static int getUnitIndex(String unit)
	{
		int index = 0;
		if (unit.equalsIgnoreCase("Display"))
		{
			index = 0;
		}
		else if (unit.equalsIgnoreCase("Document"))
		{
			index = 1;
		}
		else if (unit.equalsIgnoreCase("Inch"))
		{
			index = 2;
		}
		else if (unit.equalsIgnoreCase("Millimeter"))
		{
			index = 3;
		}
		else if (unit.equalsIgnoreCase("Centimeter"))
		{
			index = 4;
		}
		else if (unit.equalsIgnoreCase("Pixel"))
		{
			index = 5;
		}
		else if (unit.equalsIgnoreCase("Point"))
		{
			index = 6;
		}
		else if (unit.equalsIgnoreCase("EMU"))
		{
			index = 7;
		}
		return index;
	}
	
	static double toPixels(double lengthValue, String unit)
	{
		double lengthOut = 0;
		double dWidth = 96.0;
	
		// pixels per unit at 96 dpi, indexed by getUnitIndex
		double[] aadValues = { dWidth / 75.0,
							   dWidth / 300.0,
							   dWidth,
							   dWidth / 25.4,
							   dWidth / 2.54,
							   1.0,
							   dWidth / 72,
							   (dWidth / 72) / 12700};
	
	
		int nIni = getUnitIndex(unit);
	
		lengthOut = lengthValue * aadValues[nIni];
	
		return lengthOut;
	}
}
