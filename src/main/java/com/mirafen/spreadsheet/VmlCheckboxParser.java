package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListBoxControl;
import com.mirafen.ss.Sheet;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import opc.Relationships;
import xml.XmlUtil;

/**
 * Reads check box controls (x:ClientData ObjectType="Checkbox") from VML shape elements: the
 * linked cell, the check state and the anchor. The shape's markup is kept on the control, so a
 * save writes it back as it was read.
 */
public class VmlCheckboxParser extends ShapeXmlReader
{
    /** Only the sheet is remembered; ParseShape creates the check box on it. */
    public ShapeImpl ParseShapeType(Element el, Sheet sheet)
    {
        this.sheet = sheet;
        return null;
    }

    public boolean ParseShape(Element shape, ShapeImpl shapeImpl, Relationships rel, String rootPath) throws com.mirafen.util.ShapeException
    {
        com.mirafen.ss.FormControlDrawing drawing = sheet.getDrawingImpl();
        drawing.getClient().checkAllowNewShapes();
        ComboCell checkBox = new ComboCell(sheet, new ClientAnchorImpl());
        // 11 is the check box control type, as VmlShapeSerializer writes it.
        checkBox.m_eControl = 11;
        checkBox.initProperties();
        drawing.addShape(checkBox);
        drawing.invalidateObjLayout();
        try
        {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(shape), new StreamResult(writer));
            String xml = writer.toString();
            checkBox.setOpenXMLStringBuffer(xml.substring(xml.indexOf("?>") + 2));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Element clientData = XmlUtil.getChildNodeByTagName(shape, "x:ClientData");
        if (clientData == null)
            return false;
        Element el = XmlUtil.getChildNodeByTagName(clientData, "x:FmlaLink");
        if (el != null)
            checkBox.setCellLink(XmlUtil.getValue(el));
        el = XmlUtil.getChildNodeByTagName(clientData, "x:Checked");
        if (el != null)
            ((ListBoxControl) checkBox.getModel()).setCheckState((byte) Integer.parseInt(XmlUtil.getValue(el).trim()));
        el = XmlUtil.getChildNodeByTagName(clientData, "x:Anchor");
        if (el != null)
            applyAnchor(checkBox, el);
        return true;
    }
}
