/*
 * Holds the fill settings of a chart item and turns them into a paint brush on demand: the auto
 * flag, a none or solid type, fore and back colors, transparency, a gradient string and an
 * optional drawing property set. getBrush builds the brush lazily and caches it until a setter,
 * copy or init calls clearCachedBrush. createBrush picks the kind of fill in a fixed order: auto
 * first, then a present property set, then the type. setAuto and setNone both go through setSolid
 * first, which drops the property set and the cache, so each of them leaves one consistent state.
 * RWFillImpl is an inner adapter that exposes the same fields, and the pattern settings kept in
 * the property set, through the RWFill interface.
 */
package app.chart;

import com.mirafen.util.CopyUtil;
import com.mirafen.paint.Brush;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ByteReader;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * Fill formatting of a chart item: type, colors, transparency and an
 * optional drawing property set for pattern fills.
 */
public class FillFormat extends ArrayUtil {
    /**
     * When true, the fill takes the caller's auto color and overrides both the type and the
     * property set in createBrush.
     */
    private boolean auto;
    private boolean invertNegative;
    private int foreColor;
    private int backColor;
    /**
     * 0 means none and 1 means solid (see isNone and isSolid); createBrush draws every non-zero
     * type as a solid brush.
     */
    private short type;
    private double transparency;
    
    private ChartModel chartModel;
    /**
     * Brush last built by getBrush; null means it must be rebuilt. It may point at one of the
     * shared static brushes.
     */
    private com.mirafen.paint.FillStyle cachedBrush;
    /**
     * Non-null makes the fill a gel frame (isGelFrame); pattern fills keep their settings here
     * under numeric property ids.
     */
    private com.mirafen.drawing.PropertySet propertySet;
    
    /**
     * Shared by every instance, so nothing here may change them; getBrush replaces a cached
     * autoBrush instead of recoloring it.
     */
    private static final Brush autoBrush = new Brush();
    private static final Brush noneBrush = new Brush();

    private String gradientString;
    
    static {
        autoBrush.setAuto(true);
        noneBrush.setPattern(0);
    }

    public FillFormat() {
        super();
    }

    public FillFormat(ChartModel chartModel) {
        this.chartModel = chartModel;
    }
    
    protected FillFormat(FillFormat copy, ComputeContext context) {
        super(copy, context);
    }
    
    @Override
    public Copyable newInstance(ComputeContext context) {
        return new FillFormat(this, context);
    }
    
    /**
     * Copies the fields, clones the property set, copies the parent, then maps chartModel to its
     * counterpart in the copy context. The cache is cleared so the copy builds its own brush from
     * the copied fields.
     */
    @Override
    public void copy(CopySource source, ComputeContext context) {
        //get my copy
        FillFormat copy = (FillFormat) source;
        
        //copy all my own primitive fields
        this.auto = copy.auto;
        this.invertNegative = copy.invertNegative;
        this.foreColor = copy.foreColor;
        this.backColor = copy.backColor;
        this.type = copy.type;
        this.transparency = copy.transparency;
        this.gradientString=copy.gradientString;
        
        //copy other compUtil object
        this.propertySet = (com.mirafen.drawing.PropertySet) CopyUtil.clone(copy.propertySet, context);
        
        //copy parent
        super.copy(source, context);
        
        //copy other compUtil object
        this.chartModel = (ChartModel) CopyUtil.getDstCopy(copy.chartModel, context);
        
        //clear transient objects
        clearCachedBrush();
    }
    
    public boolean equals(FillFormat other) {
        return (this.type == other.type && this.auto == other.auto
        && this.invertNegative == other.invertNegative
        && this.foreColor == other.foreColor && this.backColor == other.backColor
        && this.transparency == other.transparency
        && this.isSamePropertyContainer(other.propertySet));
    }
    
    /**
     * Compares only presence: any two non-null sets count as the same without their contents being
     * looked at; otherwise both must be null.
     */
    private boolean isSamePropertyContainer(com.mirafen.drawing.PropertySet other) {
        if (propertySet != null && other != null)
            return true;
        else
            return (propertySet == other);
    }
    
    /** Deletes the fill. */
    public void delete() {
        setNone();
    }
    
    /**
     * Returns internal brush that was created to reflect current fill type
     * settings.
     */
    public com.mirafen.paint.FillStyle getBrush() {
        return getBrush(-1);
    }
    
    /**
     * -1 means no auto color. The brush is built once and reused until clearCachedBrush; a later
     * auto color recolors the cached brush in place, or replaces the shared auto brush.
     */
    public com.mirafen.paint.FillStyle getBrush(int autoColor) {
        // Example: an auto fill first asked through getBrush() caches the shared autoBrush. A
        // later getBrush(5) replaces it with a new solid brush built from 5 and 9, and a still
        // later getBrush(7) recolors that private brush in place.
        if (cachedBrush == null) {
            cachedBrush = createBrush(autoColor);
        } else if (autoColor != -1 && isAuto()) {
            //apply the auto color to the cached brush
            if (cachedBrush == autoBrush) {
                cachedBrush = createBrush(autoColor);
            } else {
                cachedBrush.setFillColor(autoColor);
            }
        }
        
        return cachedBrush;
    }
    
    /**
     * The gel-frame branch needs chartModel, which the no-argument constructor leaves null.
     */
    private com.mirafen.paint.FillStyle createBrush(int autoColor) {
        com.mirafen.paint.FillStyle brush;
        
        if (isAuto()) {
            // The shared autoBrush is used only when no auto color is known.
            brush = (autoColor != -1 ? newSolidBrush(autoColor, 9)
            : autoBrush);
        } else if (isGelFrame()) {
            com.mirafen.drawing.FillFormatData fd = new com.mirafen.drawing.FillFormatData();
            fd.set(chartModel.getModelSource().getDrawingGroupImpl(), propertySet);
            brush = fd;
        } else {
            switch (type) {
                case 0:
                // Type 0 shares the static noneBrush; every other type becomes a new solid brush
                // from foreColor and backColor.
                brush = noneBrush;
                break;
                
                default:
                brush = newSolidBrush(foreColor, backColor);
                break;
            }
        }
        
        return brush;
    }
    
    private Brush newSolidBrush(int foreColor, int backColor) {
        Brush b = new Brush();
        b.set(1, foreColor, backColor, false);
        return b;
    }
    
    public int getBackColor() {
        return backColor;
    }
    
    public int getForeColor() {
        return foreColor;
    }
    
    public com.mirafen.drawing.PropertySet getPropertyContainer() {
        return propertySet;
    }
    
    /**
     * Returns type of the fill formatting.
     *
     * @return type of formatting for fill
     */
    public short getType() {
        return type;
    }
    
    /** Returns true if fill is auto */
    public boolean isAuto() {
        return auto;
    }
    
    public boolean isGelFrame() {
        return (propertySet != null);
    }
    
    public boolean isInvertNegative() {
        return invertNegative;
    }
    
    /** true, if the fill style formatting is set to none. */
    public boolean isNone() {
        return type == 0;
    }
    
    /** true, if the fill style formatting is set to solid. */
    public boolean isSolid() {
        return type == 1;
    }
    
    public void setInvertNegative(boolean invertNegative) {
        this.invertNegative = invertNegative;
    }
    
    /**
     * Resets to solid first, which also drops the property set and the cache, and only then marks
     * the fill auto.
     */
    public void setAuto() {
        resetToSolid();
        auto = true;
    }
    
    /**
     * Keeps an existing property set and the auto flag; while auto stays set, createBrush goes on
     * returning the auto brush.
     */
    public void setGelFrame() {
        ensurePropertySet();
        clearCachedBrush();
    }
    
    /** Sets the fill style formatting to none. */
    public void setNone() {
        // Going through setSolid clears auto and sets the colors to 1 and 0 before the type
        // becomes none.
        resetToSolid();
        type = 0;
    }
    
    public void setSolid(int foreColor, int backColor) {
        type = 1;
        this.foreColor = foreColor;
        this.backColor = backColor;
        auto = false;
        // Dropping the property set ends a gel-frame or pattern fill.
        propertySet = null;
        
        clearCachedBrush();
    }
    
    private void resetToSolid() {
        setSolid(1, 0);
    }
    
    void clearCachedBrush() {
        cachedBrush = null;
    }
    
    /**
     * Trace for none = true: setAuto sets auto, then setNone resets to solid, which clears auto,
     * and sets type 0. The result is a non-auto none fill with colors 1 and 0, and invertNegative
     * is cleared either way.
     */
    void resetTo(boolean none) {
        setAuto();
        if (none) {
            setNone();
        }
        invertNegative = false;
    }
    
    /**
     * The source's property set is copied into this object's own set, created if needed, rather
     * than cloned through a copy context; chartModel is left as it is.
     */
    public void init(FillFormat src) {
        this.auto = src.auto;
        this.invertNegative = src.invertNegative;
        this.foreColor = src.foreColor;
        this.backColor = src.backColor;
        this.type = src.type;
        
        if (src.propertySet == null) {
            this.propertySet = null;
        } else {
            ensurePropertySet();
            this.propertySet.copy(src.propertySet);
        }
        
        clearCachedBrush();
    }
    
    private void ensurePropertySet() {
        if (propertySet == null) {
            propertySet = new com.mirafen.drawing.PropertySet();
        }
    }
    
    public double getTransparency() {
        return transparency;
    }
    
    public void setTransparency(double d) {
        transparency=d;
    }
    
    public void setGradientString(String gradientString) {
        this.gradientString=gradientString;
    }

    public String getGradientString() {
        return gradientString;
    }
    
    /**
     * Returns a new adapter on each call; it reads and writes this object's fields directly and
     * holds no state of its own.
     */
    public com.mirafen.paint.RWFill getRWFill() {
        return new RWFillImpl();
    }
    
    public class RWFillImpl implements com.mirafen.paint.RWFill {
        
        public void setGradientString(String s) {
            FillFormat.this.setGradientString(s);
        }

        public String getGradientString() {
            return FillFormat.this.getGradientString();
        }
        
        /**
         * Pattern fills keep the color in property 385 in converted form, so it is turned back
         * through the palette. The call passes 0x41, the value setPattern stores in place of a
         * zero foreground color.
         */
        public int getForegroundColor() {
            return isPattern() ?
                    com.mirafen.drawing.ShapeUtils.getRGB(chartModel.getPalette(), propertySet.getInt((short) 385), 0x41) :
                    foreColor;
        }
        
        public int getBackgroundColor() {
            return isPattern() ?
                    com.mirafen.drawing.ShapeUtils.getRGB(chartModel.getPalette(), propertySet.getInt((short) 387), 0x40) :
                    backColor;
        }
        
        public void setSolid(int color) {
            FillFormat.this.setSolid(color, 0x40);
        }
        
        public boolean isSolid() {
            // A gel frame never counts as solid here, even when type is 1.
            return !isGelFrame() && FillFormat.this.isSolid();
        }
        
        public boolean isPattern() {
            return isGelFrame() && propertySet.getInt((short) 384) == 1;
        }
        
        /**
         * Sets property 384 to 1, which is what isPattern checks. Takes the pattern texture from
         * the drawing group's cache, registers it and writes its image into the property set. Then
         * stores both colors converted through the palette, with a zero foreground replaced by
         * 0x41 and a zero background by 0x40. Requires chartModel.
         */
        public void setPattern(final int patternIndex, int foregroundColor, int backgroundColor) {
            setGelFrame();
            com.mirafen.drawing.PropertySet bag = getPropertyContainer();
            bag.putInt((short) 384, 1);
            
            com.mirafen.drawing.FillBlip texture = chartModel.getModelSource().getDrawingGroupImpl().m_cache.
                    getPattern(patternIndex);
            chartModel.getModelSource().getDrawingGroupImpl().m_cache.addTexture(texture);
            
            new com.mirafen.drawing.ImageData(
                    texture).writePatternImage(bag);
            
            bag.putBool((short) 443, true);
            
            bag.putInt((short) 385,
                    com.mirafen.drawing.ShapeUtils.getMsoColor(chartModel.getPalette(),
                    (foregroundColor != 0 ? foregroundColor : 0x41)));
            
            bag.putInt((short) 387,
                    com.mirafen.drawing.ShapeUtils.getMsoColor(chartModel.getPalette(),
                    (backgroundColor != 0 ? backgroundColor : 0x40)));
        }
        
        /**
         * Looks the pattern index up from the image bytes stored under property 390; requires a
         * property set, as setPattern creates.
         */
        public int getPattern() {
            com.mirafen.drawing.PropertySet bag = propertySet;
            byte[] bits = propertySet.getByteBufferDirect((short) 390).array();
            
            ByteReader reader = new ByteReader(bits, 8);
            return chartModel.getModelSource().getDrawingGroupImpl().m_cache.getPatternIndex(reader);
        }
        
        /**
         * Transparent in this interface means a none fill; the transparency amount is read and
         * written through getTransparent and setTransparent with a double.
         */
        public boolean isTransparent() {
            return FillFormat.this.isNone();
        }
        
        public void setTransparent() {
            FillFormat.this.setNone();
        }
        
        public boolean isAuto() {
            return FillFormat.this.isAuto();
        }
        
        public double getTransparent() {
            return FillFormat.this.transparency;
        }
        
        public void setTransparent(double d) {
            FillFormat.this.transparency = d;
        }
    }
}
