/*
 * Moves a shape's placement style and print flag between a property set and ShapeImpl objects. put
 * reads one shape and marks both properties defined. add then clears a property's defined flag
 * when a further shape differs. get writes only the still-defined values back into a shape.
 * Placement maps to two anchor flags: move-and-size clears both, move sets only dont-size, and
 * free-floating sets both.
 */
package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.drawing.ShapePropertyAccessor;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**********************************************************
 * Placement and print-object properties of a shape,
 * read from and written to the shape's client anchor.
 **********************************************************/
public class ShapeAnchorProperty extends com.mirafen.util.PropertyContainer implements PlaceableObject, ShapePropertyAccessor {
    /**
     * Meaningful only while ePlacement is marked defined.
     */
    protected PlacedShape.EPlacement placement;
    protected boolean printObject;

    public ShapeAnchorProperty(com.mirafen.paint.CacheInfo drawing) {
        super(drawing);
    }

    public CopyableNode newInstance(UndoContext context) {
        throw new UnsupportedOperationException();
    }

    public void copy(ArrayValue src, UndoContext context) {
        throw new UnsupportedOperationException();
    }

    public PlacedShape.EPlacement getPlacementStyle() {
        return placement;
    }

    public boolean isPrintObject() {
        return printObject;
    }

    public void setPlacementStyle(PlacedShape.EPlacement val) {
        placement = val;
        // Setting a value also marks it defined, so get will write it.
        setDefineProp(ePlacement, true);
    }

    public void setPrintObject(boolean b) {
        printObject = b;
        setDefineProp(ePrintObject, true);
    }

    public void validateProperty(com.mirafen.util.PropertySet.EProperty property) throws com.mirafen.util.InvalidPropertyException {
        // Accepts only PlaceableObject properties; any other kind throws.
        if (property instanceof PlaceableObject.EProperty)
            return;

        throw new com.mirafen.util.InvalidPropertyException();
    }

    /**
     * Writes these settings into the shape. A placement other than the three known styles leaves
     * the anchor flags unchanged. Each property is written only when it is marked defined.
     */
    public void get(ShapeImpl fc) {
        ClientAnchorImpl anchor = ( ClientAnchorImpl )fc.getClientAnchor();

        if (isDefineProp(ePlacement)) {
            if (placement == PlacedShape.eMoveAndSize) {
                anchor.m_bDontSize = false;
                anchor.m_bDontMove = false;
            } else if (placement == PlacedShape.eMove) {
                anchor.m_bDontSize = true;
                anchor.m_bDontMove = false;
            } else if (placement == PlacedShape.eFreeFloating) {
                anchor.m_bDontMove = true;
                anchor.m_bDontSize = true;
            }
        }

        // Released whether or not placement was written, matching the getClientAnchor call above.
        fc.releaseClientAnchor();

        if (isDefineProp(ePrintObject)) {
            fc.m_cd.setPrint(printObject);
        }
    }

    public void put(ShapeImpl fc) {
        // ePlacement is marked defined only for top-level shapes; a child shape's placement is
        // still set to move-and-size below.
        if (fc.isTopLevel())
            setDefineProp(ePlacement, true);
        
        setDefineProp(ePrintObject, true);

        ClientAnchorImpl anchor = ( ClientAnchorImpl )fc.getClientAnchorReadOnly();

        // dont-move without dont-size still reads as move-and-size.
        if (fc.isTopLevel() && anchor.m_bDontSize) {
            if (anchor.m_bDontMove) {
                placement = PlacedShape.eFreeFloating;
            } else {
                placement = PlacedShape.eMove;
            }
        } else {
            placement = PlacedShape.eMoveAndSize;
        }

        printObject = fc.m_cd.isPrint();
    }

    public void add(ShapeImpl fc) {
        if (isDefineProp(ePlacement)) {
            ClientAnchorImpl anchor = ( ClientAnchorImpl )fc.getClientAnchorReadOnly();
            // Derives this shape's placement the same way put does; for example, dont-size plus
            // dont-move gives free-floating.
            PlacedShape.EPlacement tmp = anchor.m_bDontSize ? (anchor.m_bDontMove ? PlacedShape.eFreeFloating : PlacedShape.eMove) : PlacedShape.eMoveAndSize;

            if (!fc.isTopLevel()) {
                tmp = PlacedShape.eMoveAndSize;
            }

            // Stays defined only if this shape matches; once cleared, later calls skip the check
            // and the flag stays cleared.
            setDefineProp(ePlacement, placement == tmp);
        }

        if (isDefineProp(ePrintObject)) {
            setDefineProp(ePrintObject, printObject == fc.m_cd.isPrint());
        }
    }
}
