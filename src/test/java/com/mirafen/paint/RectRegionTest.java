/*
 * Checks a region kept as a list of rectangles: adding one that touches an existing rectangle
 * merges them, and intersecting clips each rectangle. Subtracting a hole splits the area into
 * pieces around it. assertBox compares the region's bounding box with the expected edges.
 */
package com.mirafen.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RectRegionTest
{
    private static void assertBox(RectRegion region, int left, int top, int right, int bottom)
    {
        RegionRect box = new RegionRect();
        region.getRgnBox(box);
        assertEquals(new RegionRect(left, top, right, bottom), box);
    }

    @Test
    void touchingRectsMergeAndIntersectionKeepsCommonArea()
    {
        RectRegion region = new RectRegion();
        region.add(0, 0, 10, 10);
        region.add(10, 0, 20, 10);
        assertEquals(1, region.getNrRects());
        // 0..10 and 10..20 share an edge, so they merge into one rectangle spanning 0..20.
        assertBox(region, 0, 0, 20, 10);

        region.add(30, 0, 40, 10);
        region.intersect(5, 2, 35, 8);
        // Clipping to 5..35 cuts 0..20 to 5..20 and 30..40 to 30..35; the gap between them leaves
        // two rectangles, whose box is 5,2 to 35,8.
        assertEquals(2, region.getNrRects());
        assertBox(region, 5, 2, 35, 8);

        region.intersect(50, 50, 60, 60);
        // A clip with no overlap leaves nothing.
        assertTrue(region.isEmpty());
    }

    @Test
    void subtractingTheMiddleLeavesTheFrame()
    {
        RectRegion region = new RectRegion();
        region.add(new RegionRect(0, 0, 30, 30));
        region.subtract(10, 10, 20, 20);
        assertBox(region, 0, 0, 30, 30);
        // The box still spans the whole square, the frame needs at least four rectangles around
        // the hole, and none of them may overlap it.
        assertTrue(region.getNrRects() >= 4);
        for (int i = 0; i < region.getNrRects(); i++)
        {
            RegionRect r = region.getRect(i);
            assertTrue(!r.intersects(10, 10, 20, 20), "rect " + r + " overlaps the hole");
        }
    }
}
