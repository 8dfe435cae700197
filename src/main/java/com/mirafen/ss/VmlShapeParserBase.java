/*
 * Reads VML shape elements into a ShapeImpl. The x:Anchor value becomes cells plus in-cell
 * offsets, other option elements set the anchor flags, text lock and text alignment, and a font
 * tag inside a div sets the text box font and text. The style attribute is split into a key-value
 * map. applyExtraOptions, applyStyleMap and applyDefaults do nothing here, and subclasses can
 * override them. The text options and the font both create the shape's client text box first when
 * it has none.
 */
package com.mirafen.ss;

import com.mirafen.paint.CellTextFormat;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.IntRect;

import java.util.HashMap;

import org.w3c.dom.Element;

import xml.XmlUtil;

/** * This class is responsible for parsing an escher shape from an Element in
 * XMLDocument */
public class VmlShapeParserBase {

	/**
	 * Returns the number after "_s" in the id attribute, for example 12 for "ab_s12"; no "_s", a
	 * non-numeric tail or any other exception gives -1.
	 */
	public int getSID (Element e)
	{
		int sid = 1025;

		try
		{
			String idStr = XmlUtil.getAttribute(e, "id");
			int i = idStr.indexOf("_s");
			if (i==-1) return -1;

			String str = idStr.substring(i+2);

			if (str == null) return -1;

			sid = Integer.parseInt(str);
		}
		catch (Exception ex)
		{

			sid = -1;
		}

		return sid;
	}

//----------------------------------------------------------------------------------------------------
// INTERNAL
	protected Sheet sheet;

	protected boolean applyTextboxOptions (Element shape, ShapeImpl shapeImpl)
	{
		//get the client textbox, create one if there isn't one yet
		ClientTextbox ct = shapeImpl.m_ct;
		if (ct == null)
		{
			shapeImpl.createClientTextbox();
			ct = shapeImpl.m_ct;
		}

		ClientAnchorImpl clientAnchor = (ClientAnchorImpl)shapeImpl.getClientAnchor();

		//default anchor flags, overridden by the options below
		clientAnchor.m_bDontMove = true;
		clientAnchor.m_bDontSize = true;

		Element e = XmlUtil.getChildNodeByTagName(shape, "x:MoveWithCells");
		if (e != null)
		{
			String value = XmlUtil.getValue(e);
			// An option element sets the flag true when its value is missing, empty or "true"
			// ignoring case, and false for any other value.
			clientAnchor.m_bDontMove = value == null || value.length() == 0 || value.equalsIgnoreCase("true");
		}
		e = XmlUtil.getChildNodeByTagName(shape, "x:SizeWithCells");
		if (e != null)
		{
			String value = XmlUtil.getValue(e);
			clientAnchor.m_bDontSize = value == null || value.length() == 0 || value.equalsIgnoreCase("true");
		}

		Element anchorOption = XmlUtil.getChildNodeByTagName(shape, "x:Anchor");
		e = XmlUtil.getChildNodeByTagName(shape, "x:LockText");
		if (e != null)
		{
			String value = XmlUtil.getValue(e);
			ct.lockText = value == null || value.length() == 0 || value.equalsIgnoreCase("true");
		}

		if (anchorOption != null)
			applyAnchor(shapeImpl, anchorOption);

		//read in the alignment options
		int horzAlignment = 0, vertAlignment = 0;

		e = XmlUtil.getChildNodeByTagName(shape, "x:TextHAlign");
		if (e != null)
		{
			String str = XmlUtil.getValue(e);
			// Unknown names give 0. The code goes through CellTextFormat.fixHorzAlignment before it is
			// stored.
			horzAlignment = parseHorzAlign(str);
			ct.getMFText().setHorizontalAlignment(CellTextFormat.fixHorzAlignment(horzAlignment));
		}

		e = XmlUtil.getChildNodeByTagName(shape, "x:TextVAlign");
		if (e != null)
		{
			String str = XmlUtil.getValue(e);
			vertAlignment = parseVertAlign(str);
			ct.getMFText().setVerticalAlignment(CellTextFormat.fixVertAlignment(vertAlignment));
		}

		applyExtraOptions(shape, shapeImpl);

		return true;
	}

	int parseHorzAlign (String str)
	{
		// Matching ignores case; "Justified" and "Justify" both give 4.
		if (str.equalsIgnoreCase("left")) return 1;
		else if (str.equalsIgnoreCase("Center")) return 2;
		else if (str.equalsIgnoreCase("Right")) return 3;
		else if (str.equalsIgnoreCase("Justified")) return 4;
		else if (str.equalsIgnoreCase("Justify")) return 4;
		else if (str.equalsIgnoreCase("Distributed")) return 7;
		else return 0;
	}

	int parseVertAlign (String str)
	{
		if (str.equalsIgnoreCase("Top")) return 1;
		else if (str.equalsIgnoreCase("Center")) return 2;
		else if (str.equalsIgnoreCase("Bottom")) return 3;
		else if (str.equalsIgnoreCase("Justify")) return 4;
		else if (str.equalsIgnoreCase("Distributed")) return 7;
		else return 0;
	}

	protected void applyExtraOptions (Element shape, ShapeImpl shapeImpl)
	{
	}


	protected void applyStyle(Element shape, ShapeImpl shapeImpl)
	{
		HashMap styleMap = parseStyle(XmlUtil.getAttribute(shape, "style"));
		applyStyleMap(shapeImpl, styleMap);
	}


	protected void applyStyleMap(ShapeImpl shapeImpl, HashMap styleMap)
	{
	}

	protected void applyDefaults(Element e, ShapeImpl shapeImpl)
	{
	}

	public void convertShapeOffsetsFromEmus(ClientAnchorImpl clientAnchor, LongRect rectRC, IntRect rcOutput)
	{
		// Each offset is scaled against the size in rectRC, and a zero size gives offset 0 instead
		// of a division by zero. For a column, left 1440 gives (int)(1440 / 1440. * 96) = 96, and
		// an output left of 48 gives 48 * 1024 / 96 = 512. Rows use 256 and an untruncated
		// divisor, so top 1440 with output top 48 gives 128.
		if (rectRC.left == 0)	clientAnchor.m_nC1 = 0;
		else	clientAnchor.m_nC1 = (short)(int)((rcOutput.left * 1024.) / (int)((rectRC.left / 1440.) * 96));

		if (rectRC.right == 0)	clientAnchor.m_nC2 = 0;
		else	clientAnchor.m_nC2 = (short)(int)(rcOutput.right * 1024. / (int)((rectRC.right / 1440.) * 96));

		if (rectRC.top == 0)	clientAnchor.m_nR1 = 0;
		else	clientAnchor.m_nR1 = (short)(int)(rcOutput.top * 256. / ((rectRC.top / 1440.) * 96));

		if (rectRC.bottom == 0)		clientAnchor.m_nR2 = 0;
		else	clientAnchor.m_nR2 = (short)(int)((long)(rcOutput.bottom * 256.) / ((rectRC.bottom / 1440.) * 96));
	}


	/**      Sets the anchor for the shape from the comma separated values of an x:Anchor element.<BR><BR>

	@param shapeImpl shapeImpl's anchor will be set based on the values.
	@param anchorNode element holding col1, col1 offset, row1, row1 offset, col2, col2 offset, row2, row2 offset.*/
	protected void applyAnchor(ShapeImpl shapeImpl, Element anchorNode)
	{
		try
		{
			// For example "1, 15, 2, 10, 3, 15, 5, 4" gives columns 1 to 3 and rows 2 to 5, with
			// offsets left 15, top 10, right 15 and bottom 4.
			String str = XmlUtil.getValue(anchorNode).trim();
			String[] anchors = str.split(",");

			ClientAnchorImpl clientAnchor = (ClientAnchorImpl)shapeImpl.getClientAnchor();

			//set up the starting and ending cell locations
			int row1 = Integer.parseInt(anchors[2].trim());
			int col1 = Integer.parseInt(anchors[0].trim());
			int row2 = Integer.parseInt(anchors[6].trim());
			int col2 = Integer.parseInt(anchors[4].trim());

			// All four cell numbers are parsed before any is set, so a value with fewer than seven
			// fields changes nothing; a failure in the offsets leaves the new cells with the old
			// offsets.
			clientAnchor.setRow1(row1);
			clientAnchor.setCol1(col1);
			clientAnchor.setRow2(row2);
			clientAnchor.setCol2(col2);

			//set up the inset offsets
			IntRect rcOutput = new IntRect();
			short top =(short)Integer.parseInt(anchors[3].trim());
			short left =(short)Integer.parseInt(anchors[1].trim());
			short bottom =(short)Integer.parseInt(anchors[7].trim());
			short right =(short)Integer.parseInt(anchors[5].trim());

			rcOutput.set(left, top, right, bottom);

			LongRect rectRC = new LongRect();

			((FormControlDrawing)shapeImpl.m_dg).getRCSize(clientAnchor, rectRC);
			convertShapeOffsetsFromEmus(clientAnchor, rectRC, rcOutput);

			shapeImpl.setClientAnchor(clientAnchor);
		}
		catch (Exception ex)
		{
			// Any parse or cast failure is printed, and the remaining steps are skipped.
			ex.printStackTrace();
		}
	}

	protected HashMap parseStyle(String style)
	{
		HashMap styleMap = new HashMap();
		if (style != null)
		{
			// For example "width:10pt; height : 20pt" gives width=10pt and height=20pt. Each entry
			// splits at its first colon, entries without one are dropped, a repeated key keeps its
			// last value, and a null style gives an empty map.
			String[] split = style.split(";");

			for (int i=0; i<split.length; i++)
			{
				int j = split[i].indexOf(':');
				if (j>=0)
				{
					styleMap.put(split[i].substring(0, j).trim(), split[i].substring(j+1).trim());
				}
			}
		}

		return styleMap;
	}

	protected void applyLayout(Element e, ShapeImpl shapeImpl)
	{
		if (XmlUtil.hasAttribute(e, "style"))
		{
			HashMap styleMap = parseStyle(XmlUtil.getAttribute(e, "style"));
			applyLayoutFlow(shapeImpl, styleMap);
		}

		// The font tag is looked for only inside a div element, through bottom.
		Element div = XmlUtil.getChildNodeByTagName(e, "div");
		if (div != null)
			bottom(div, shapeImpl);
	}

	private void applyLayoutFlow(ShapeImpl shapeImpl, HashMap styleMap)
	{
		String mso = (String)styleMap.get("mso-layout-flow-alt");
		String layoutFlow = (String)styleMap.get("layout-flow");
	}


	private void bottom(Element e, ShapeImpl shapeImpl)
	{
		Element font = XmlUtil.getChildNodeByTagName(e, "font");
		if (font != null)
			applyFontTag(font, shapeImpl);
	}

	protected void applyFontTag(Element e, ShapeImpl shapeImpl)
	{
		//get the client textbox, create one if there isn't one yet
		ClientTextbox ct = shapeImpl.m_ct;
		if (ct == null)
		{
			shapeImpl.createClientTextbox();
			ct = shapeImpl.m_ct;
		}

		// Only font 0 of the text box is changed.
		Font format = ct.getMFText().getFont(0);

		if (XmlUtil.hasAttribute(e, "face"))
			format.setFontName(XmlUtil.getAttribute(e, "face"));

		if (XmlUtil.hasAttribute(e, "size"))
			format.setSize((short)(int)Double.parseDouble(XmlUtil.getAttribute(e, "size")));

		shapeImpl.setText(XmlUtil.getValue(e));
		// Vertical alignment is set to 1, the value parseVertAlign gives for "Top".
		shapeImpl.m_ct.getMFText().setVerticalAlignment(1);
	}


}
