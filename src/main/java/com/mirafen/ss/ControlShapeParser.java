/*
 * Turns a VML form-control shape element into a ComboCell added to the sheet's drawing.
 * ParseShapeType must run first, because it stores the sheet that ParseShape reads. ParseShape
 * creates and registers the control, keeps its serialized XML, and converts the style attribute's
 * lengths to pixels through parseLength and addShape. It then hands the x:ClientData child to
 * applyTextboxOptions, which sets anchor flags, linked ranges, selection and display options on
 * the control's model and returns the visibility flag.
 */
package com.mirafen.ss;

import xml.XmlUtil;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.ShapeException;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ControlShapeParser extends VmlShapeParserBase
{
	/*
					 <v:shape id="ComboBox 8" o:spid="_x0000_s2057" type="#_x0000_t201"
						style='position:absolute;margin-left:378.75pt;margin-top:0;width:89.25pt;
						height:22.5pt;z-index:251657728;visibility:visible;mso-wrap-style:none;
						mso-wrap-distance-left:0;mso-wrap-distance-top:0;mso-wrap-distance-right:0;
						mso-wrap-distance-bottom:0;mso-position-horizontal-relative:text;
						mso-position-vertical-relative:text;v-text-anchor:middle' o:gfxdata="UEsFBgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
						fillcolor="window [65]" strokecolor="windowText [64]" o:insetmode="auto">
	  				<v:fill color2="buttonFace [67]"/>
	  				<o:lock v:ext="edit" aspectratio="f"/>
	  				<v:imagedata o:title=""/>
	  				<x:ClientData ObjectType="Drop">
	   				<x:SizeWithCells/>
	   				<x:Anchor>
	    			12, 0,   1, 0,  13, 0,   1, 12</x:Anchor>
	   				<x:FmlaLink>$C2</x:FmlaLink>
	   				<x:FmlaRange>$C2:$C4</x:FmlaRange>
	   				<x:NoThreeD2/>
	   				<x:SelType>Multi</x:SelType>
	   				<x:MultiSel>1, 3</x:MultiSel>
	   				<x:LCT>0</x:LCT>
	   				<x:DropStyle>Combo</x:DropStyle>
	   				<x:DropLines>8</x:DropLines>
	   				<x:Sel>0</x:Sel>
	   				<x:AutoLine/>
	   				<x:FmlaListFillRange>$6:$8</x:FmlaListFillRange>
	   				<x:FmlaRangeOwner>2</x:FmlaRangeOwner>
	  				</x:ClientData>
	 				</v:shape>
	 */
	@Override
	protected boolean applyTextboxOptions (org.w3c.dom.Element nodeClientData, ShapeImpl shape)
	{
		// Without ClientData no options are applied and the caller gets false; otherwise the
		// result stays true.
		if (nodeClientData == null)
		{
			return false;
		}
		boolean bVisible = true;
		// The shape must be a ComboCell, as ParseShape creates; any other ShapeImpl fails this
		// cast.
		ComboCell cell = (ComboCell) shape;
		ComboCell.Model model = (ComboCell.Model)cell.getModel();
		ShapeWrapper cd = cell.m_cd;
		ClientAnchorImpl anchor = (ClientAnchorImpl) cell.getClientAnchor();

		// An ObjectType of "List" changes both the control and its wrapper's object code from the
		// 20 set in ParseShape to 18; any other type keeps 20.
		if (XmlUtil.getAttribute(nodeClientData, "ObjectType").equalsIgnoreCase("List"))
		{
			cell.m_eControl = 18;
			cd.objectCode = 18;
		}
		// Both flags default to true, and each child element overrides its own flag. An empty
		// element counts as true, so <x:SizeWithCells/> in the sample keeps m_bDontSize true,
		// while any text other than "true" clears it.
		anchor.m_bDontMove = anchor.m_bDontSize = true;
		org.w3c.dom.Element nodeMoveWithCells= XmlUtil.getChildNodeByTagName(nodeClientData, "x:MoveWithCells");
		if (nodeMoveWithCells!=null){
			String value=XmlUtil.getValue(nodeMoveWithCells);
			anchor.m_bDontMove=value==null||value.length()==0||value.equalsIgnoreCase("true");
		}
		org.w3c.dom.Element nodeSizeWithCells = XmlUtil.getChildNodeByTagName(nodeClientData, "x:SizeWithCells");
		if (nodeSizeWithCells!=null){
			String value=XmlUtil.getValue(nodeSizeWithCells);
			anchor.m_bDontSize=value==null||value.length()==0||value.equalsIgnoreCase("true");
		}
		org.w3c.dom.Element nodeFmlaLink = XmlUtil.getChildNodeByTagName(nodeClientData, "x:FmlaLink");
		if (nodeFmlaLink != null)
		{
			cell.setCellLink(XmlUtil.getValue(nodeFmlaLink));
		}
		org.w3c.dom.Element nodeFmlaRange = XmlUtil.getChildNodeByTagName(nodeClientData, "x:FmlaRange");
		if (nodeFmlaRange != null)
		{
			cell.setRange(XmlUtil.getValue(nodeFmlaRange));
		}

		org.w3c.dom.Element nodeAnchor = XmlUtil.getChildNodeByTagName(nodeClientData, "x:Anchor");
		if(nodeAnchor!=null){
			applyAnchor(cell,nodeAnchor);
		}

		org.w3c.dom.Element nodeAutoLine= XmlUtil.getChildNodeByTagName(nodeClientData, "x:AutoLine");
		if(nodeAutoLine!=null){
			String value=XmlUtil.getValue(nodeAutoLine);
			model.bAutoLine = value==null||value.length()==0||value.equalsIgnoreCase("true");
		}
		int iLeft = 0;
		int iTop = 0;
		org.w3c.dom.Element nodeSel = XmlUtil.getChildNodeByTagName(nodeClientData, "x:Sel");
		if (nodeSel != null)
		{
			// The index is read as a double and truncated to an int, so "0" in the sample selects
			// item 0.
			iTop = iLeft = (int)XmlUtil.getValueAsDouble(nodeSel);
			model.setSelection(iLeft, false);
		}
		org.w3c.dom.Element nodeDropLines = XmlUtil.getChildNodeByTagName(nodeClientData, "x:DropLines");
		if (nodeDropLines != null)
		{
			model.setMaxLines((int)XmlUtil.getValueAsDouble(nodeDropLines));
		}
		// Shading is on by default, and the mere presence of x:NoThreeD2 turns it off whatever its
		// text.
		model.setUse3dShading(true);
		org.w3c.dom.Element nodeNoThreeD = XmlUtil.getChildNodeByTagName(nodeClientData, "x:NoThreeD2");
		if (nodeNoThreeD != null)
		{
			model.setUse3dShading(false);
		}
		// SelType maps Multi to 1 and Extend to 2, ignoring case; a missing element or any other
		// value leaves 0.
		int selType = 0;
		org.w3c.dom.Element nodeSelType = XmlUtil.getChildNodeByTagName(nodeClientData, "x:SelType");
		if(nodeSelType!=null)
		{
			String value=XmlUtil.getValue(nodeSelType);
			if(value.equalsIgnoreCase("Multi")){
				selType=1;
			} else if(value.equalsIgnoreCase("Extend")){
				selType=2;
			}
		}
		org.w3c.dom.Element nodeMultiSel = XmlUtil.getChildNodeByTagName(nodeClientData, "x:MultiSel");
		if (nodeMultiSel != null)
		{
			String value = XmlUtil.getValue(nodeMultiSel).trim();
			// MultiSel holds 1-based item numbers, and the array starts at the token count and
			// grows to fit larger numbers. For "1, 3", two tokens give length 2; 1 sets index 0; 3
			// is not below 2, so the array grows to 3 with index 2 set, giving true,false,true.
			// Numbers below 1 are skipped, and a non-numeric token throws NumberFormatException.
			String toks [] = value.split(",");	

			boolean bSelected[] = new boolean[toks.length];
			for (int i = 0; i < toks.length; i++)
			{
				int j = Integer.parseInt(toks[i].trim());
				if (j < 1)
				{
					continue;
				}
				if (j < bSelected.length)
				{
					bSelected[j - 1]=true;
				}
				else
				{
					boolean bnew[] = new boolean[j];
					System.arraycopy(bSelected, 0, bnew, 0, bSelected.length);
					bSelected=bnew;
					bSelected[j - 1]=true;
				}
			}
			model.setSelection(selType,bSelected);
		}
		return bVisible;
	}

	public boolean ParseShape(org.w3c.dom.Element obj, ShapeImpl shapeIgnore, DrawingPartWriter drawing, String strName) throws ShapeException
	{
		FormControlDrawing f = sheet.getDrawingImpl();
		ClientAnchorImpl anchor = new ClientAnchorImpl();
		// The drawing client is checked before the control is built, so a refused shape is never
		// created or added.
		f.getClient().checkAllowNewShapes();
		ComboCell cbb = new ComboCell(sheet, anchor);
		cbb.m_eControl = 20;
		cbb.initProperties();
		f.addShape(cbb);
		f.invalidateObjLayout();

		{
			StringWriter sw = new StringWriter();
			try
			{
				// The whole element is serialized with a default identity transformer, and the
				// text after the XML declaration's "?>" is stored on the control. Any
				// serialization error is only printed, and parsing goes on.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(obj), new StreamResult(sw));
				String strObjectXML = sw.toString();
				cbb.setOpenXMLStringBuffer(strObjectXML.substring(strObjectXML.indexOf("?>")+2));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (XmlUtil.hasAttribute(obj, "style"))
		{
			applyStyle(XmlUtil.getAttribute(obj, "style"), cbb);
		}
		org.w3c.dom.Element objClientData = XmlUtil.getChildNodeByTagName(obj, "x:ClientData");
		boolean bVisible = true;

		// A shape without x:ClientData has already been added to the drawing but is reported as
		// false.
		bVisible = applyTextboxOptions(objClientData, cbb);
		return bVisible;
	}

	public ShapeImpl ParseShapeType(org.w3c.dom.Element childNode, Sheet sheet)
	{
		// Stores the sheet for later ParseShape calls, which reach the drawing through it; no
		// shape is produced here.
		this.sheet = sheet;
		return null;
	}

	private void applyStyle(String style, ShapeImpl cbb) {
		ClientAnchorImpl vmlAnchor = (ClientAnchorImpl) cbb.getClientAnchor();
		HashMap map = parseStyle(style);
		// Each style length becomes pixels, and a missing property gives 0.
		int iLeft = (int) parseLength(map, "margin-left");
		int iTop = (int) parseLength(map, "margin-top");
		int iWidth = (int) parseLength(map, "width");
		int iHeight = (int) parseLength(map, "height");
	}

	private double parseLength(HashMap map, String key) {
		Object obj = map.get(key);
		if (obj == null)
			return 0;
		String value = (String) obj;
		String qual = "Pixel";
		double d;
		// If a value has two or more characters and its last one does not parse as a number, the
		// last two characters are dropped as the unit. "mm" and "pt" are recognized, and any other
		// suffix counts as pixels. For "378.75pt", "t" fails to parse, so the value becomes
		// "378.75" with unit Point, giving 378.75 * 96 / 72 = 505.0. "0" is shorter than two
		// characters and stays in pixels.
		if (value.length() >= 2) {
			String sLast2 = value.substring(value.length() - 2);
			try {
				String sLast3 = sLast2.substring(1);
				double dLast3 = Double.parseDouble(sLast3);
			} catch (Exception e) {
				value = value.substring(0, value.length() - 2);
			}
			if (sLast2 != null && "mm".equals(sLast2)) {
				qual = "Millimeter";
			} else if ("pt".equals(sLast2)) {
				qual = "Point";
			}
		}
		d = Double.parseDouble(value);
		return addShape(d, qual);
	}

	/**
	 * Unknown names fall back to 0, the same index as Display.
	 */
	static int unitIndex(String qual) {
		int i = 0;
		if (qual.equalsIgnoreCase("Display")) {
			i = 0;
		} else if (qual.equalsIgnoreCase("Document")) {
			i = 1;
		} else if (qual.equalsIgnoreCase("Inch")) {
			i = 2;
		} else if (qual.equalsIgnoreCase("Millimeter")) {
			i = 3;
		} else if (qual.equalsIgnoreCase("Centimeter")) {
			i = 4;
		} else if (qual.equalsIgnoreCase("Pixel")) {
			i = 5;
		} else if (qual.equalsIgnoreCase("Point")) {
			i = 6;
		} else if (qual.equalsIgnoreCase("EMU")) {
			i = 7;
		}
		return i;
	}

	static double addShape(double d, String qual) {
		// pixel factors at 96 dpi, indexed by unitIndex
		double dpi = 96;
		// Millimeter gives 96 / 25.4 ≈ 3.78 and Point gives 96 / 72 ≈ 1.33. EMU divides the point
		// factor by 12700 EMU per point, and Pixel passes through unchanged.
		double[] multipliers = { dpi / 75, dpi / 300, dpi, dpi / 25.4,
				dpi / 2.54, 1.0, dpi / 72, dpi / 72 / 12700 };
		return d * multipliers[unitIndex(qual)];
	}

}
