/*
 * Writes a shape as VML into a StringWriter: a v:shape styled by text orientation, a textbox
 * holding the text in its first font, and x:ClientData for a checkbox control with anchor,
 * alignment, check state and linked cell. The shape refers by id to the v:shapetype that
 * SerializeShapeType writes.
 */
package com.mirafen.ss;

import com.mirafen.paint.CellTextFormat;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;

import java.io.StringWriter;

import xml.XmlUtil;

public class VmlShapeSerializer extends ShapeSerializer {

	public VmlShapeSerializer() {
	}

	protected String getStyleString(ShapeImpl shape) {
		String sb = "mso-direction-alt:auto";
		ClientTextbox clientText = shape.m_ct;

		// Orientations 1 and 2 add a vertical flow with a direction, 3 adds only the vertical
		// flow, and any other value adds nothing. For example, 2 gives
		// mso-direction-alt:auto;layout-flow:vertical;mso-layout-flow-alt:bottom-to-top.
		if (clientText != null) {
			switch (clientText.getMFText().getOrientationType()) {
			case 1:
				sb += ";layout-flow:vertical";
				sb += ";mso-layout-flow-alt:top-to-bottom";
				break;
			case 2:
				sb += ";layout-flow:vertical";
				sb += ";mso-layout-flow-alt:bottom-to-top";
				break;
			case 3:
				sb += ";layout-flow:vertical";
				break;
			}
		}
		return sb;
	}

	@Override
	public void Serialize(StringWriter sWriter, ShapeImpl s,
			DrawingPartWriter dw) {
		String sb = getStyleString(s);

		int id = s.getID();
		// The shape id is appended to a fixed prefix, so id 5 yields _x0000_s5.
		sWriter.write("<v:shape id=\"_x0000_s" + id + "\"" + " type=\"#_x0000_t201\" style=\""
				+ sb + "\" filled=\"f\" stroked=\"f\" o:insetmode=\"auto\">");

		writeTextBox(sWriter, s);

		writeClientData(sWriter, s);

		sWriter.write("</v:shape>");
	}

	private void writeTextBox(StringWriter sw, ShapeImpl s) {
		ClientTextbox ct = s.m_ct;
		if (ct == null)
		{
			return;
		}

		sw.write("<v:textbox style=\"mso-direction-alt:auto\">");
		sw.write("<div style=\"text-align:left\">");

		String text = ct.getText();

		// Only non-empty text gets a font element, with the font name and text XML-encoded;
		// otherwise the div is written empty.
		if (text != null && (text.length() > 0)) {
			Font f = ct.getMFText().getFont(0);

			sw.write("<font face=\"" + XmlUtil.encodeXML(f.m_name) + "\" size=\"" + f.m_nHeight
						+ "\" color=\"auto\">" + XmlUtil.encodeXML(text) + "</font>");
		}

		sw.write("</div>");
		sw.write("</v:textbox>");
	}

	private void writeClientData(StringWriter sw, ShapeImpl s) {
		// Expects a ComboCell whose model is a ListBoxControl, whose anchor is a ClientAnchorImpl
		// and whose client textbox is set.
		ComboCell cbc = (ComboCell) s;

		ListBoxControl cbx = (ListBoxControl) cbc.getModel();
		ClientAnchorImpl anchor = (ClientAnchorImpl) cbc.getClientAnchor();

		boolean threed = cbx.uses3DShading();

		byte check = cbx.getCheckState();

		ClientTextbox ct = s.m_ct;

		sw.write("<x:ClientData ObjectType=\"Checkbox\">");

		// Each of these flags writes its element with true only when set.
		if (anchor.m_bDontMove) {
			sw.write("<x:MoveWithCells>true</x:MoveWithCells>");
		}
		if (anchor.m_bDontSize) {
			sw.write("<x:SizeWithCells>true</x:SizeWithCells>");
		}

		String sAnchor = GetAnchorValue(s);

		sw.write("<x:Anchor>" + sAnchor + "</x:Anchor>");

		int horizontalAlignment = CellTextFormat.unfixHorzAlignment(ct
				.getMFText().getHorizontalAlignment());
		// An unfixed horizontal alignment of 1 is omitted. Other codes go through append, and
		// unknown ones are written as Center.
		if (horizontalAlignment != 1) {
			String strHorizontalAlignment = append(horizontalAlignment);

			sw.write("<x:TextHAlign>" + strHorizontalAlignment
					+ "</x:TextHAlign>");
		}

		int verticalAlignment = CellTextFormat.unfixVertAlignment(ct
				.getMFText().getVerticalAlignment());
		if (verticalAlignment != 1) {
			String strVerticalAlignment = getCellLink(verticalAlignment);

			sw.write("<x:TextVAlign>" + strVerticalAlignment
					+ "</x:TextVAlign>");
		}

		sw.write("<x:AutoFill>False</x:AutoFill>");
		sw.write("<x:AutoLine>False</x:AutoLine>");

		// The check state is written as its numeric byte value.
		sw.write("<x:Checked>" + check + "</x:Checked>");

		String strLinkedCell = cbc.getCellLink();
		if (strLinkedCell != null) {
			sw.write("<x:FmlaLink>" + XmlUtil.encodeXML(strLinkedCell) + "</x:FmlaLink>");
		}

		if (!threed) {
			sw.write("<x:NoThreeD />");
		}
		sw.write("</x:ClientData>");
	}

	/**
	 * Maps a horizontal alignment code to its name; codes other than 1, 2, 3, 4 and 7 give Center.
	 */
	String append(int verticalAlign) {
		switch (verticalAlign) {
		case 1:
			return "left";
		case 2:
			return "Center";
		case 3:
			return "Right";
		case 4:
			return "Justify";
		case 7:
			return "Distributed";
		}
		return "Center";
	}

	/**
	 * Maps vertical alignment codes the same way, giving Top and Bottom where append gives left
	 * and Right.
	 */
	String getCellLink(int verticalAlign) {
		switch (verticalAlign) {
		case 1:
			return "Top";
		case 2:
			return "Center";
		case 3:
			return "Bottom";
		case 4:
			return "Justify";
		case 7:
			return "Distributed";
		}

		return "Center";
	}

	@Override
	public void SerializeShapeType(StringWriter sWriter) {
		sWriter
				.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" "
						+ "path=\"m,l,21600r21600,l21600,xe\" />");
	}
}
