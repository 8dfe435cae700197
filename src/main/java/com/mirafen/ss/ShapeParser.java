/*
 * Reads VML shape elements from a sheet's drawing XML into the sheet's form-control drawing.
 * ParseShapeType only records a shape type id in the writer's shapeTypeNames. ParseShape adds an
 * auto shape and then applies four things to it in order: the visibility from its inline style,
 * its fill colour, its x:ClientData (anchor, cell and shown flag) and its text box style. Style
 * strings become key/value tables through parseStyle. Anchor offsets are turned into fractions of
 * a cell using the cell sizes the drawing reports.
 */
package com.mirafen.ss;

import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.IntRect;
import com.mirafen.util.ShapeException;

import java.util.Hashtable;

import org.w3c.dom.Element;

import static xml.XmlUtil.getAttribute;
import static xml.XmlUtil.getChildNodeByTagName;
import static xml.XmlUtil.getValue;

public class ShapeParser
{                 
    /**
     * Stores the fixed value "202" in the writer's shapeTypeNames under the element's id
     * attribute; nothing else from the element is read.
     */
    public void ParseShapeType(Element element, Sheet sheet, DrawingPartWriter writer) throws ShapeException
    {            
        String id = getAttribute(element,"id");    
        sheet.getDrawingImpl();
        writer.shapeTypeNames.put(id,"202");
    }
    
    /**
     * Each step works on the same newly added shape. Client data is applied after the style step,
     * so an x:Visible child shows a shape even when its style hid it. A non-numeric x:Row or
     * x:Column throws NumberFormatException out of this method, and the shape stays in the
     * drawing.
     */
    public void ParseShape(Element element, Sheet sheet) throws ShapeException
    {                    
        FormControlDrawing fcd = sheet.getDrawingImpl();
        AutoShapeImpl shape = (AutoShapeImpl)fcd.addAutoShape((short) 4,
                new ClientAnchorImpl());
        addAutoShape(shape,element);
        applyOptions(shape,element);
        boolean isControl = parseClientData(shape,element);  
        applyTextBox(shape,element);
        
        // shapes without client data are not kept
        if (!isControl)
        {
            // A MissingImageMapException from deleteShape is ignored, so the call still returns
            // normally.
            try
            {
            fcd.deleteShape(shape);
            }
            catch(com.mirafen.util.MissingImageMapException e){}//do nothing
        }
    }
    private void applyTextBox(AutoShapeImpl textBox,Element element)
    {
        // Only a v:textbox child is read; its style goes through the same key:value parser as the
        // shape's own style.
        Element textboxElement = getChildNodeByTagName(element,"v:textbox");
        
        if(textboxElement==null)
        {
            return;
        }
        
        String styleVal =  getAttribute(textboxElement,"style");
        Hashtable styles = parseStyle(styleVal);
        applyTextFlow(textBox,styles);
    }
    private void applyTextFlow(AutoShapeImpl textBox,Hashtable styles)
    {
        String flow = (String)styles.get("mso-layout-flow-alt");
        String otherflow = (String)styles.get("layout-flow");

        if(flow==null && otherflow!=null && otherflow.equalsIgnoreCase("vertical"))
        {
            // vertical text flow is not applied
        }
    }
    
    /**
     * Returns true exactly when an x:ClientData child exists, whatever it holds. Row and column
     * default to 0 when their elements are absent, and they are narrowed to short, so values past
     * 32767 wrap.
     */
    private boolean parseClientData(AutoShapeImpl shape, Element element)
    {
        Element clientData = getChildNodeByTagName(element,"x:ClientData");
        if(clientData==null)
        {
            return false;
        }
        Element moveWithCells = getChildNodeByTagName(clientData,"x:MoveWithCells");
        Element sizeWithCells = getChildNodeByTagName(clientData,"x:SizeWithCells");
        
        Element anchor = getChildNodeByTagName(clientData,"x:Anchor");
        // parseAnchor is called even when x:Anchor is absent; it catches and prints any exception
        // it meets, so it never stops this method.
        parseAnchor(shape,anchor);
        
        Element rowParam = getChildNodeByTagName(clientData,"x:Row");        
        int row = 0;
        if(rowParam!=null)
        {
            row = Integer.parseInt(getValue(rowParam));
            shape.setRow((short)row);
        }
        
        Element columnParam = getChildNodeByTagName(clientData,"x:Column");
        int col = 0;
        if(columnParam!=null)
        {
            col = Integer.parseInt(getValue(columnParam));
            shape.setCol((short)col);
        }
                                    
        double l = col + 1.5;
        double t = row + 0.5;
        double r = col + 4.0;
        double b = row + 5.0;
        
        // x:Visible: a shown note, as other programs mark it
        if(getChildNodeByTagName(clientData,"x:Visible")!=null)
        {
            shape.visibility = shape.m_visible = true;
        }
        
        Element horiz = getChildNodeByTagName(clientData,"x:TextHAlign");
        Element vert = getChildNodeByTagName(clientData,"x:TextVAlign");
        
        return true;
    }
    
    /**
     * Divides each side's offset by its cell's size in pixels and scales the result. A zero size
     * gives 0 instead of dividing. Example: a 1440-twip column is 96 pixels, so a left offset of
     * 48 gives 48 * 1024 / 96 = 512, half the column. A 300-twip row is 20 pixels, so a top offset
     * of 10 gives 10 * 256 / 20 = 128.
     */
    public void convertShapeOffsetsFromEmus(ClientAnchorImpl ca, LongRect bounds, IntRect offsets)
    {
        // cell sizes in twips are turned into pixels at 96 per inch;
        // column offsets are in 1024ths of a cell
        if (bounds.left == 0)
        {
            ca.m_nC1 = 0;
        }
        else
        {
            // The column size is truncated to whole pixels before dividing, while the row sizes
            // below stay fractional; each result is truncated to int and then to short.
            ca.m_nC1 = (short) (int) (offsets.left * 1024.0 / (int) (bounds.left / 1440.0 * 96.0));
        }

        if (bounds.right == 0)
        {
            ca.m_nC2 = 0;
        }
        else
        {
            ca.m_nC2 = (short) (int) (offsets.right * 1024.0 / (int) (bounds.right / 1440.0 * 96.0));
        }

        // row offsets are in 256ths of a cell
        if (bounds.top == 0)
        {
            ca.m_nR1 = 0;
        }
        else
        {
            ca.m_nR1 = (short) (int) (offsets.top * 256.0 / (bounds.top / 1440.0 * 96.0));
        }

        if (bounds.bottom == 0)
        {
            ca.m_nR2 = 0;
        }
        else
        {
            ca.m_nR2 = (short) (int) ((long) (offsets.bottom * 256.0) / (bounds.bottom / 1440.0 * 96.0));
        }
    }
    
    /**
     * The x:Anchor text holds eight comma-separated integers: start column, its offset, start row,
     * its offset, end column, its offset, end row, its offset. For "1, 15, 0, 2, 3, 15, 4, 10" the
     * shape spans column 1 row 0 to column 3 row 4, with offsets left 15, top 2, right 15 and
     * bottom 10.
     */
    private void parseAnchor(AutoShapeImpl shape, Element anchorElement)
    {
        try
        {
            String values = getValue(anchorElement).trim();
            String[] split = values.split(",");
            int row1 = Integer.parseInt(split[2].trim());
            int col1 = Integer.parseInt(split[0].trim());
            int row2 = Integer.parseInt(split[6].trim());
            int col2 = Integer.parseInt(split[4].trim());
            // The cells are set before the offsets are parsed, so text with exactly seven fields
            // still changes the shape's cells before the index error is caught.
            ClientAnchorImpl anchor = (ClientAnchorImpl)shape.getClientAnchor();
            anchor.setRow1(row1);
            anchor.setCol1(col1);
            anchor.setRow2(row2);
            anchor.setCol2(col2);
            
            IntRect delta = new IntRect();
            int top = Integer.parseInt(split[3].trim());
            int left = Integer.parseInt(split[1].trim());
            int bottom = Integer.parseInt(split[7].trim());
            int right = Integer.parseInt(split[5].trim());
            delta.set((short)left,(short)top,(short)right,(short)bottom);
            
            LongRect bounds = new LongRect();
            // The shape's drawing fills bounds with the sizes of the anchor's cells, which the
            // conversion divides by.
            FormControlDrawing fcd = (FormControlDrawing)shape.m_dg;
            fcd.getRCSize(anchor,bounds);
            convertShapeOffsetsFromEmus(anchor,bounds,delta);
            shape.setClientAnchor(anchor);
        }
        catch(Exception e)
        {
            // Any failure, such as a missing field or a non-number, is printed and otherwise
            // ignored; whatever was already set on the anchor stays.
            e.printStackTrace();
        }
    }
    
    private void applyOptions(AutoShapeImpl shape,Element element)
    {
        // the fill as "#rrggbb"; this program writes the attribute as fillColor
        String fill = getAttribute(element,"fillcolor");
        if(fill==null)
        {
            fill = getAttribute(element,"fillColor");
        }
        // Only "#" followed by exactly six hex digits is used, so "#FF8000" becomes 0xFF8000 =
        // 16744448. Forms such as "red" or "#F80" leave the fill unchanged.
        if(fill!=null && fill.matches("#[0-9a-fA-F]{6}"))
        {
            shape.setFillColor(Integer.parseInt(fill.substring(1),16));
        }
    }
    private void addAutoShape(AutoShapeImpl shape,Element element)
    {
        // A missing or empty style gives an empty table, which leaves visibility untouched.
        String styleVal =  getAttribute(element,"style");      
        Hashtable style = parseStyle(styleVal);
        applyVisibility(shape,style);
    }
    
    private void applyVisibility(AutoShapeImpl shape,Hashtable styles)
    {
        String vis = (String)styles.get("visibility");
        if(vis!=null)
        {
            // Any value other than "visible" (in any case) hides the shape, and it is not drawn.
            // With no visibility entry, the shape keeps its current setting.
            shape.visibility = vis.equalsIgnoreCase("visible");
            shape.m_visible = shape.visibility;
        }
    }
    private Hashtable parseStyle(String styleValue)
    {
        // splits "key:value;key:value" pairs, e.g. "position:absolute;visibility:hidden"
        Hashtable styles = new Hashtable();
        if(styleValue==null)
        {
            return styles;
        }
        String[] styleItems = styleValue.split(";");
        for(int i=0;i<styleItems.length;i++)
        {
            String s = styleItems[i];
            // Items without a colon are skipped. Only the first colon splits, so a value keeps any
            // later ones. A repeated key keeps its last value. Keys and values are trimmed but
            // keep their case, so lookups must use the exact lowercase keys.
            int e = s.indexOf(':');
            if(e>=0)
            {
                String key = s.substring(0,e).trim();
                String value = s.substring(e+1).trim();
                styles.put(key, value);
            }
        }
        return styles;
    }
}
