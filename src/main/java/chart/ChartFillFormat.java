/*
 * Extends the drawing fill format with chart-specific state: an automatic flag, an invert-negative
 * flag, and a stored fore and back colour index pair that is pushed into the fill only while the
 * fill is automatic. get copies the defined properties out to an app.chart.FillFormat, and set
 * reads them back in, marking each touched property as defined. Pattern and texture images live in
 * the backColorIndex ImageData. createPatternImage and putPatternImageProperties fill it from the
 * drawing cache, and getPatternImageProperties writes it into complex property 390, patching a
 * length field in after the data.
 */
package chart;

import com.mirafen.drawing.PropertySet;
import com.mirafen.drawing.FillFormatImpl;
import com.mirafen.drawing.DrawingGroupProvider;
import com.mirafen.drawing.ImageData;
import com.mirafen.paint.PatternFormat;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.BytesKey;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.PropertyHolder;
import com.mirafen.util.UndoContext;
import com.mirafen.util.MissingImageMapException;

import java.nio.ByteBuffer;

public class ChartFillFormat extends FillFormatImpl {

    public static final PatternFormat.EProperty eInvertNegative = new PatternFormat.EProperty();

    private boolean invertNegative;
    private boolean auto;
    /**
     * The colour pair from setColors; it reaches the fill only through applyColors, and setSolid
     * reuses backColor as the back index.
     */
    private int foreColor;
    private int backColor;
    /**
     * Image for pattern and texture fills, read back by getPatternImageProperties.
     */
    private ImageData backColorIndex;

    public ChartFillFormat(DrawingGroupProvider formatHolder) {
        super(formatHolder);
    }

    /**
     * Resets to an automatic fill with back index 0 and fore index 1 and no invert, then clears
     * every used flag so get returns early until something is marked used again.
     */
    public void init() {
        super.init();
        backColor = 0;
        setBackColorIndex(0);
        foreColor = 1;
        setForeColorIndex(1);
        
        auto = true;

        invertNegative = false;
        
        setAllUsed(false);
    }

    public boolean isAuto() {
        return auto;
    }
    
    public boolean isCustomColorAllowed() {
        return false;
    }

    /**
     * Turning auto on first reapplies the stored colour pair; turning it off leaves the current
     * indexes as they are. eAuto is marked defined in both cases, so get exports the flag.
     */
    public void setAuto(boolean fAuto) {

        if (fAuto) {
            applyColors();
        }

        auto = fAuto;
        setDefineProp(eAuto, true);
    }

    /**
     * <p>Turns off the automatic fill and fills with a single solid color.
     */
    public void setSolid() {
        // Auto is turned off first, so a later setColors only stores its pair and cannot overwrite
        // the solid indexes.
        setAuto(false);
        setBackColorIndex(backColor);
        super.setSolid();
    }

    /**
     * <p>Turns off the automatic fill and fills solid in the given fore and back color indexes.
     */
    public void setSolid(int foreColor, int backColor) {
        // The indexes are set after setSolid() because setSolid() resets the back index to the
        // stored backColor.
        setSolid();
        setForeColorIndex(foreColor);
        setBackColorIndex(backColor);
    }

    /**
     * <p>Sets the visible state of the fill; hiding it also turns off the automatic fill.
     */
    public void setVisible(boolean visible) {

        // Hiding clears auto; showing leaves auto unchanged.
        if (!visible)
            setAuto(false);

        super.setVisible(visible);
    }

    public CopyableNode newInstance(UndoContext si) {
        return new ChartFillFormat(m_formatHolder);
    }

    public void copy(
        ArrayValue node,
        UndoContext returnArray) {
        
        super.copy(node, returnArray);

        // Both copies share the same ImageData object.
        this.backColorIndex = ((ChartFillFormat) node).backColorIndex;
    }
    
    public void validateProperty(PropertyHolder.EProperty prop) throws MissingImageMapException {
        try {
            super.validateProperty(prop);
        } catch (MissingImageMapException e) {
            // Validation errors for PatternFormat.EProperty are ignored. All other errors are
            // rethrown.
            if (!(prop instanceof PatternFormat.EProperty)) throw e;
        }
    }
    
    /**
     * The pair is stored even when not automatic, so a later setAuto(true) applies it.
     */
    void setColors(int foreColor, int backColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;

        if (isAuto())
            applyColors();
    }

    void applyColors() {
        setBackColorIndex(backColor);
        setForeColorIndex(foreColor);
    }

    public void get(app.chart.FillFormat fill) {
    
        if (!isUsed())
            return;

        // Only one fill kind is exported, in priority order: auto, then hidden, then the defined
        // fill type. Invert negative is exported independently of that choice.
        if (isAuto() && isDefineProp(eAuto)) {
            fill.setAuto();
        } else if (!isVisible() && isDefineProp(eVisible)) {
            fill.setNone();
        } else if (isDefineProp(eFillType)) {

                // Solid fills pass the resolved index pair. Any other fill type is exported as a
                // gel frame through its property container.
                if (isSolid())
                    fill.setSolid(
                    	getForeColorIndex().getIndex(),
                    	getBackColorIndex().getIndex());
                else {
                    fill.setGelFrame();
                    getProperties(fill.getPropertyContainer());
                }
        }
    
        if (isDefineProp(eInvertNegative))
            fill.setInvertNegative(invertNegative);
    }
    
    public void set(app.chart.FillFormat z) {
    
        // A gel frame input brings its own properties. Otherwise the fill type and both colours
        // are marked defined, and only a solid, non-automatic input changes the indexes.
        if (z.isGelFrame()) {
            super.putProperties(z.getPropertyContainer());
        } else {
            setDefineProp(eFillType, true);
            setDefineProp(eBackColor, true);
            setDefineProp(eForeColor, true);
            if (z.isSolid() && !z.isAuto())
                setSolid(z.getForeColor(), z.getBackColor());
        }
    
        setDefineProp(eAuto, true);
        setDefineProp(eInvertNegative, true);
        setDefineProp(eVisible, true);

        // These fields are assigned directly, not through setAuto or setVisible, so the stored
        // colour pair is not reapplied and auto is not cleared by a hidden input.
        auto = z.isAuto();
        visible = !z.isNone();
        invertNegative = z.isInvertNegative();
    }
    
    protected void createPatternImage(PatternFormat.EPattern pattern) {
        
        // Patterns are matched by identity, and the matching position is used as the cache pattern
        // index. If nothing matches, backColorIndex keeps its old image.
        for(int i = 0; i < m_patterns.length; ++i ) {
            if( pattern == m_patterns[i] ) {
                backColorIndex = new ImageData(getDrawingCache().getPattern(i));
                break;
            }
        }
    }
    
    protected void putPatternImageProperties(PropertySet props) {

        // A complex value for 390 is turned into a key with BytesKey(buff, 8), and both the
        // texture image and the pattern entry are looked up in the drawing cache by that key.
        // Other values go to the superclass.
        if (props.isComplexValue((short)390)) {
        
            byte[] buff = props.getByteBufferDirect((short)390).array();
            BytesKey key = new BytesKey(buff, 8);
            
            backColorIndex = new ImageData(getDrawingCache().getTexture(key));
            pattern = m_patterns[getDrawingCache().getPatternIndex(key)];
    
        } else
            super.putPatternImageProperties(props);
    
    }

    protected void getPatternImageProperties(PropertySet props) {

        int imgFormat = backColorIndex.getEscherFormat();
    
        short insidePattern = backColorIndex.getEscherRec(imgFormat);
        short complexTag = backColorIndex.getEscherInst(imgFormat);
        
        // The 8 bytes cover the two shorts and the int length written below. The secondary GUID is
        // always added, the primary GUID only when isUIDPrimaryWithBlip, one byte for non-metafile
        // formats, then the image. Example: a 16-byte GUID, no primary GUID, a bitmap and 100
        // image bytes give 8 + 16 + 1 + 100 = 125.
        int size = 8;
        
        size += backColorIndex.getSecondaryGUID().m_bytes.length;
        
        if (backColorIndex.isUIDPrimaryWithBlip())
            size += backColorIndex.getPrimaryGUID().m_bytes.length;

        if (!backColorIndex.isFormatMetafile()) {
            size += 1;
        }

        size += backColorIndex.getImageArray().length;
        
        ByteBuffer buff = props.initByteBuffer(
            (short)390, size);

        // The instance value goes into the upper 12 bits of the first short, leaving the low 4
        // bits zero.
        buff.putShort((short)(complexTag << 4));
        buff.putShort(insidePattern);
    
        // Reserve the length field and fill it in after the image data is written.
        int beforeSize = buff.position();
        Buffers.BufferUtil.skip(buff, 4);
        
        backColorIndex.writeImageData(imgFormat, buff);
    
        // The stored length counts only the bytes after the length field, so it excludes those 4
        // bytes. For example, 100 bytes of image data store 100.
        buff.putInt(beforeSize, buff.position() - beforeSize - 4);
        
        props.putByteBufferDirect((short)390, buff);
    
    }

}
