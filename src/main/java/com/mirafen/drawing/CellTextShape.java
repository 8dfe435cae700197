/*
 * Holds a shape that also records a row, a column, an author name and an OpenXML string, on top of
 * the general shape state kept by its base class. Both building constructors create the base shape
 * as an autoshape and then set the shape type, which adds a client textbox for types 3 and 4.
 * initProperties then fills in default properties for that type, using colors taken from the
 * palette of the drawing group's client. Copies go through sharedNewInstance and sharedCopy, which
 * carry the four extra fields across.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.paint.Palette;
import com.mirafen.ss.ShapeAnchorImpl;
import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.RecordInput;

public class CellTextShape extends ShapeImpl {
    // Row number
    private short row;
    // Column number
    private short col;
    // Author name
    private String author;
    // OpenXML string buffer
    private String openXMLStringBuffer;

    /**
     * Builds a copy of original but sets none of this class's own fields itself; sharedCopy
     * carries row, col, author and the OpenXML string across.
     */
    protected CellTextShape(CellTextShape original, ComputeContext udc) {
        super(original, udc);
    }

    /**
     * Creates a new shape of type eShape at clientAnchor in dg; the base is built as an autoshape,
     * and setShapeType then records the type.
     */
    public CellTextShape(
            ShapeDrawing dg,
            ShapeRegion clientAnchor,
            short eShape) {
        super(dg, clientAnchor, (short) 1); // autoshape

        setShapeType(eShape);
    }


    /**
     * Creates a shape of type eShape inside group at grpindex, reading the base state from td; an
     * exception from that read is passed on before the type is set.
     */
    public CellTextShape(
            ShapeDrawing dg,
            int grpindex,
            GroupShapeImpl group,
            short eShape,
            RecordInput td)
            throws Exception {
        super(dg, grpindex, group, (short) 1, td); // autoshape

        setShapeType(eShape);
    }

    /**
     * Returns a new instance built by the copy constructor from this shape and udc.
     */
    protected Copyable sharedNewInstance(ComputeContext udc) {
        return new CellTextShape(this, udc);
    }

    protected void sharedCopy(
            CopySource original,
            ComputeContext udc) {
        // Base state is copied first, then the four fields of this class; the two strings are
        // shared as references.
        super.sharedCopy(original, udc);

        CellTextShape cts = (CellTextShape) original;

        row = cts.row;
        col = cts.col;
        author = cts.author;
        openXMLStringBuffer = cts.openXMLStringBuffer;
    }

    /**
     * Picks a string id by shape type and formats it with the shape number; types 0 to 3 each have
     * their own id, and any other type, such as 4, keeps the first id.
     */
    protected String getDefaultName() {
        // string id of the default name, chosen by shape type
        int strnbr = 1073741872;

        switch (m_eShape) {
            case 0:
                strnbr = 1073741873;

                break;

            case 1:
                strnbr = 1073741874;

                break;

            case 2:
                strnbr = 1073741875;

                break;

            case 3:
                strnbr = 1073741876;

                break;
        }

        return ResourceHolder.INSTANCE.getResources(getGroup()).formatString(
                strnbr,
                Integer.toString(getShapeNbr()));
    }

    /**
     * Fills default properties for the current shape type, with colors from getMsoColor on the
     * palette of the drawing group's client; the property ids and values are used as they stand.
     * Type 2 gets a fixed set of flags, one int value and the color for 0, while types 4, 9, 19
     * and every other type set the colors for 1 and 0 with different extras, and only type 9 also
     * adds the default geometry entry.
     */
    public void initProperties() {
        ShapeDrawing dg = m_dg;

        DrawingGroup dgg = dg.m_dgg;

        Palette pal = dgg.m_client.getPalette();

        switch (m_eShape) {
            case 2:
                putBool(
                        (short) 188,
                        true);

                putInt(
                        (short) 324, 4);

                putBool(
                        (short) 383,
                        false);

                putBool(
                        (short) 443,
                        false);

                putInt(
                        (short) 448,
                        DrawingUtil.getMsoColor(pal, 0));

                putBool(
                        (short) 507,
                        true);

                break;

            case 4:
            {
                putInt((short) 385,
                        DrawingUtil.getMsoColor(pal, 1));
                putInt((short) 448,
                        DrawingUtil.getMsoColor(pal, 0));
                putInt((short) 447, 1048592);
                putInt((short) 959, 131074);
                break;
            }

            case 9:
            {
                putBool((short) 188, true);
                putInt((short) 385,
                        DrawingUtil.getMsoColor(pal, 1));
                putInt((short) 448,
                        DrawingUtil.getMsoColor(pal, 0));
                initShapeProperties();
                break;
            }

            case 19:
            {
                putBool((short) 188, true);
                putInt((short) 385,
                        DrawingUtil.getMsoColor(pal, 1));
                putInt((short) 447, 1048576);
                putInt((short) 448,
                        DrawingUtil.getMsoColor(pal, 0));
                break;
            }

            default:
            {
                putBool((short) 188, true);
                putInt((short) 385,
                        DrawingUtil.getMsoColor(pal, 1));
                putInt((short) 448,
                        DrawingUtil.getMsoColor(pal, 0));
                break;

            }
        }
    }

    /**
     * The shared shape property setup: the default path of a polyline.
     */
    private void initShapeProperties() {
        // Adds the first entry of ShapeGeometry.defaultProperties to this shape; initProperties
        // calls it only for type 9.
        add(ShapeGeometry.defaultProperties[0]);
    }

    /**
     * Type 4 is treated as a comment; setShapeType gives it a client textbox, as it does type 3.
     */
    public boolean isComment() {
        return m_eShape == 4;
    }

    /**
     * Text is allowed for types 0, 1, 3 and 4, so type 2 and types such as 9 or 19 take none.
     */
    public boolean isAllowText() {
        return m_eShape == 0 || m_eShape == 1 || m_eShape == 3 || m_eShape == 4;
    }

    private void setShapeType(short eShape) {
        m_eShape = eShape;

        // textbox and comment shapes carry a client textbox
        if ((eShape == 3) || (eShape == 4)) {
            createClientTextbox();
        }
    }

    public void setRow(short r) {
        row = r;
    }

    public short getRow() {
        return row;
    }

    public void setCol(short col) {
        this.col = col;
    }

    public short getCol() {
        return col;
    }

    /**
     * Besides storing the name, this switches the shape's anchor to move-and-size placement
     * through the API object. A CellException from that step is printed and swallowed, so the
     * author stays set either way.
     */
    public void setAuthor(String author) {
        this.author = author;
        try {
            ShapeAnchorImpl newAnchor = (ShapeAnchorImpl) getAPI().getShapeAnchor();
            newAnchor.setPlacementStyle(PlacedShape.eMoveAndSize);
            getAPI().setShapeAnchor(newAnchor);
        } catch (CellException ex) {
            ex.printStackTrace();
        }
    }

    public String getAuthor() {
        return author;
    }

    public String getOpenXMLStringBuffer() {
        return openXMLStringBuffer;
    }

    public void setOpenXMLStringBuffer(String openXMLStringBuffer) {
        this.openXMLStringBuffer = openXMLStringBuffer;
    }
}
