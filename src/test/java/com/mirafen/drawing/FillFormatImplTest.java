/*
 * Checks that a drawing fill set to a pattern is written into a shape's property set as a picture
 * reference plus the pattern's name, and that reading those properties back restores the pattern.
 * An anonymous provider hands every fill the same drawing group and palette, so the fills in the
 * test share the group's cache.
 */
package com.mirafen.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mirafen.paint.Palette;
import com.mirafen.paint.PatternFormat;
import com.mirafen.util.PropertyHolder;

import org.junit.jupiter.api.Test;

class FillFormatImplTest
{
    /**
     * Group shared by every fill made through holder; the test sets its cache before creating any
     * fill.
     */
    private final DrawingGroup group = new DrawingGroup(null);

    private final DrawingGroupProvider holder = new DrawingGroupProvider()
    {
        private final Palette palette = new Palette();

        public DrawingGroup getDrawingGroup()
        {
            return group;
        }

        public Palette getPalette()
        {
            return palette;
        }

        // Validation does nothing here, so property changes are not checked.
        public void validateProperty(PropertyHolder.EProperty property)
        {
        }
    };

    @Test
    void patternFillIsStoredAsItsPictureAndReadBackFromIt()
    {
        // A fresh DrawingCache goes on the shared group before any fill is created from holder.
        group.m_cache = new DrawingCache();
        FillFormatImpl fill = new FillFormatImpl(holder);
        fill.setPattern(PatternFormat.ePatternTrellis);
        PropertySet shape = new PropertySet();
        fill.getProperties(shape);
        // For a Trellis fill, property 384 reads 1 and property 391 holds the pattern's name.
        assertEquals(1, shape.getInt((short) 384));
        assertEquals("Trellis", shape.getString((short) 391));

        FillFormatImpl other = new FillFormatImpl(holder);
        other.setPattern(PatternFormat.ePatternWave);
        PropertySet otherShape = new PropertySet();
        other.getProperties(otherShape);
        // Different patterns must get different values in property 390, so each names its own
        // picture.
        assertNotEquals(shape.getInt((short) 390), otherShape.getInt((short) 390));

        // the pattern comes back from the picture that the blip id names
        FillFormatImpl read = new FillFormatImpl(holder);
        read.putProperties(otherShape);
        assertSame(PatternFormat.ePatternWave, read.getPattern());
        // Reading Trellis after Wave shows that putProperties replaces the pattern instead of
        // keeping the first one read.
        read.putProperties(shape);
        assertSame(PatternFormat.ePatternTrellis, read.getPattern());
        assertEquals("Trellis", read.getPatternName());
    }
}
