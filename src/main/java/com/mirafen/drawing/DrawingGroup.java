package com.mirafen.drawing;

import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.Copyable;

import java.util.ArrayList;

/**
 * The drawings of a book and what they share: the picture table, the fill texture cache, the
 * most recently used colors and the lock of the book's group.
 */
public class DrawingGroup implements CopyTarget, com.mirafen.util.GroupObject, ShapeFormatOwner
{
    /** The copy subset that copies drawings with their cells. */
    public static final Object COPY_SUBSET = new Object();

    public ClientStore m_client;
    public BlipStore m_imageTable = new BlipStore();
    public DrawingCache m_cache;
    /** The most recently used colors, as a ring of eight. */
    public final int[] m_mruColors = new int[8];
    public int m_nMruColors;
    public int m_nMruPos;
    /** The shape ID clusters read from a file. */
    public final ArrayList<int[]> idClusters = new ArrayList<int[]>();
    /** Whether the drawings are those of headers and footers. */
    public boolean bHeaderFooter;
    /** Whether client anchors are written in the old form. */
    public boolean legacyAnchors;

    private final ArrayList<ShapeDrawing> drawings = new ArrayList<ShapeDrawing>();
    private int layoutVersion;

    public DrawingGroup(ClientStore client)
    {
        m_client = client;
        if (client != null)
            m_cache = DrawingCache.getInstance(client.getGroup());
    }

    public CellGroup getGroup()
    {
        return m_client.getGroup();
    }

    public void getLock()
    {
        getGroup().getLock();
    }

    public void releaseLock()
    {
        getGroup().releaseLock();
    }

    /** A copy context that maps nothing, for copies that share no sources. */
    public ComputeContext getNullCopyInfo()
    {
        return new ComputeContext();
    }

    public int getDrawingCount()
    {
        return drawings.size();
    }

    public ShapeDrawing getDrawing(int index)
    {
        return drawings.get(index);
    }

    public void addDrawing(ShapeDrawing drawing)
    {
        if (!drawings.contains(drawing))
            drawings.add(drawing);
    }

    /** Adds a drawing read from a file, whose drawing ID is its position in the group. */
    public void addDrawing(ShapeDrawing drawing, int id, EscherDrawingReader reader)
    {
        if (drawings.contains(drawing))
            return;
        int at = Math.max(0, Math.min(id - 1, drawings.size()));
        drawings.add(at, drawing);
    }

    public boolean containsDrawing(ShapeDrawing drawing)
    {
        return drawings.contains(drawing);
    }

    public void removeDrawing(ShapeDrawing drawing)
    {
        drawings.remove(drawing);
    }

    /** Marks the layout of the drawings' shapes as out of date: a new layout version. */
    public void invalidateLayout()
    {
        layoutVersion++;
    }

    /** The version of the layout, which each change of the drawings' shapes moves on. */
    public int getLayoutVersion()
    {
        return layoutVersion;
    }

    /** A drawing group is transient when every drawing of it is. */
    public boolean isTransient()
    {
        for (ShapeDrawing drawing : drawings)
            if (!drawing.isTransient())
                return false;
        return true;
    }

    /** Counts again how many shapes use each picture, before the group is written. */
    public void prepareForWrite()
    {
        for (int i = 0; i < m_imageTable.getSize(); i++)
            m_imageTable.getImage(i).size = 0;
        for (ShapeDrawing drawing : drawings)
            drawing.setRefCounts();
    }

    /** The number a shape is named by. */
    public int getShapeNumber(ShapeImpl shape)
    {
        return shape.getID();
    }

    /** Records dst as the copy of this group, so the drawings copied with it join it. */
    public void setDstCopy(DrawingGroup dst, ComputeContext context)
    {
        context.setDstCopy(this, dst);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new DrawingGroup(m_client);
    }

    /** Copies the pictures and colors; the drawings join the copy as they are copied. */
    public void copy(CopySource source, ComputeContext context)
    {
        DrawingGroup src = (DrawingGroup) source;
        for (int i = 0; i < src.m_imageTable.getSize(); i++)
            m_imageTable.add(src.m_imageTable.getImage(i));
        System.arraycopy(src.m_mruColors, 0, m_mruColors, 0, m_mruColors.length);
        m_nMruColors = src.m_nMruColors;
        m_nMruPos = src.m_nMruPos;
        bHeaderFooter = src.bHeaderFooter;
        legacyAnchors = src.legacyAnchors;
    }

    public DrawingGroup getDrawingGroup()
    {
        return this;
    }

    /** The palette of the book that holds the drawings. */
    public com.mirafen.paint.Palette getPalette()
    {
        return m_client.getPalette();
    }

    /** The group owns the formats of its shapes and accepts any property they hold. */
    public void validateProperty(com.mirafen.util.PropertyHolder.EProperty property) throws com.mirafen.CellException
    {
        if (property == null)
            throw new com.mirafen.util.InvalidArgumentException();
    }
}
