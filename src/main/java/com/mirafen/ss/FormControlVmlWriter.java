/*
 * Writes the VML markup for a list box or combo box form control. Serialize emits a v:shape placed
 * and sized from the control's client anchor in pixels, and the private two-argument
 * GetAnchorValue fills it with an x:ClientData block built from the control's model. The shape's
 * type attribute refers to the _x0000_t201 shapetype id that SerializeShapeType writes.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.LongRect;

import java.io.StringWriter;

import xml.XmlUtil;

public class FormControlVmlWriter extends ShapeSerializer {

	@Override
	public void Serialize(StringWriter vmlWriter, ShapeImpl parent, DrawingPartWriter drawingPartWriter) {
		ComboCell shp = (ComboCell) parent;

		ClientAnchorImpl clanch = (ClientAnchorImpl) shp.getClientAnchor();
		LongRect rect = new LongRect();
		// getRectPixels fills rect from the anchor, and its left, top, width and height go into
		// the style attribute with no unit suffix.
		shp.m_dg.getClient().getRectPixels(clanch, rect);

		vmlWriter.write("<v:shape id=\"_x0000_s" + shp.getID() + "\" type=\"#_x0000_t201\" style=\"position:absolute;" +
				"margin-left:" + rect.left + ";margin-top:" + rect.top + ";width:" + rect.getWidth() + ";height:" + rect.getHeight() + "\">");

		GetAnchorValue(vmlWriter, shp);

		vmlWriter.write("</v:shape>");
	}

	private void GetAnchorValue(StringWriter vmlWriter, ComboCell shp) {
		ComboCell.Model model = (ComboCell.Model) shp.getModel();
		ShapeWrapper cd = shp.m_cd;
		ClientAnchorImpl clanch = (ClientAnchorImpl) shp.getClientAnchor();

		// object type 18 is a list box, 20 a combo box
		boolean isList = false;
		// Any object code other than 18 is written as a drop-down, and only 18 switches to List,
		// which also skips the Max default below.
		String ObjectType = "Drop";
		if (cd.objectCode == 18) {
			isList = true;
			ObjectType = "List";
		}
		vmlWriter.write("<x:ClientData ObjectType=\"" + ObjectType + "\">");

		if (clanch.m_bDontMove)
			vmlWriter.write("<x:MoveWithCells>true</x:MoveWithCells>");

		if (clanch.m_bDontSize)
			vmlWriter.write("<x:SizeWithCells>true</x:SizeWithCells>");

		// The single-argument overload builds the anchor text, and this method only wraps it in
		// x:Anchor.
		String until = GetAnchorValue(shp);
		vmlWriter.write("<x:Anchor>" + until + "</x:Anchor>");

		String sb = model.bAutoLine ? "true":"false";
		vmlWriter.write("<x:AutoLine>" + sb + "</x:AutoLine>");

		String link = shp.getCellLink();
		if (link != null)
			vmlWriter.write("<x:FmlaLink>" + XmlUtil.encodeXML(link) + "</x:FmlaLink>");

		int cItems = model.getNumItems();
		int value = model.m_scrollbarValue;
		int min = model.m_scrollbarMinValue;
		int max = model.m_scrollbarMaxValue;
		int inc = model.m_scrollbarIncrement;
		int page = model.m_scrollbarPage;
		int horiz = model.m_scrollbarHorizontal;
		int width = model.m_scrollbarWidth;
		int maxLines = model.getMaxLines();
		int lnksel = model.m_wListSelType;
		boolean[] selections = model.m_wListSels;

		// Zero fields fall back to defaults, and the order matters: on a combo with max 0 and 3
		// items, max becomes 64 and then 66, and page becomes 3+4 = 7 instead of 10.
		if (max == 0 && !isList)
			max = 64;
		if (cItems > 0 && cItems < 10) max += 2;
		if (inc == 0) inc = 1;
		if (page == 0) page = 10;
		if (cItems > 0 && cItems < 10)
			page = cItems+4;

		if (width == 0) width = 16;
		if (maxLines == 0) maxLines = 8;

		vmlWriter.write("<x:Val>" + value + "</x:Val>");
		vmlWriter.write("<x:Min>" + min + "</x:Min>");
		vmlWriter.write("<x:Max>" + max + "</x:Max>");
		vmlWriter.write("<x:Inc>" + inc + "</x:Inc>");
		vmlWriter.write("<x:Page>" + page + "</x:Page>");
		vmlWriter.write("<x:Dx>" + width + "</x:Dx>");

		link = shp.getRange();
		if (link != null)
			vmlWriter.write("<x:FmlaRange>" + XmlUtil.encodeXML(link) + "</x:FmlaRange>");

		vmlWriter.write("<x:Sel>" + model.getSelection() + "</x:Sel>");

		if (!model.uses3DShading())
			vmlWriter.write("<x:NoThreeD2 />");

		// The selection type is read only for object code 18, where wListSelType 1 gives Multi, 2
		// gives Extend and anything else Single; other controls are always Single.
		String log="Single";
		if (cd.objectCode == 18) {
			if (lnksel == 1)
				log = "Multi";
			else if (lnksel == 2)
				log = "Extend";
		}
		vmlWriter.write("<x:SelType>" + log + "</x:SelType>");

		String sel ="";
		if (cd.objectCode == 18 && lnksel != 0) {
			boolean first = true;
			// Collects the 1-based positions of the true entries, separated by commas, so
			// selections {false, true, true} gives "2,3"; with none set, no MultiSel element is
			// written.
			for (int i=0, n=selections.length; i<n; i++) {
				if (selections[i]) {
					sel += (first) ? "" : ",";
					sel += i+1;
					first = false;
				}
			}
			if (sel.length() > 0)
				vmlWriter.write("<x:MultiSel>" + sel + "</x:MultiSel>");
		}

		vmlWriter.write("<x:LCT>Normal</x:LCT>");

		// DropStyle and DropLines are written only for object code 20, using maxLines after its
		// default of 8.
		if (cd.objectCode == 20) {
			vmlWriter.write("<x:DropStyle>Combo</x:DropStyle>");
			vmlWriter.write("<x:DropLines>" + maxLines + "</x:DropLines>");
		}

		vmlWriter.write("</x:ClientData>");

	}

	@Override
	public void SerializeShapeType(StringWriter vmlWriter)
	{
		vmlWriter.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" " +
				"path=\"m,l,21600r21600,l21600,xe\" />");
	}
}
