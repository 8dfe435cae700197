package C;

import app.chart.ElementFormat;
import chart.ChartLimits;
import app.chart.SeriesMarkerData;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.InvalidArgumentException;
import com.mirafen.util.UndoContext;

/**
 * <p>This class represents the style or marker
 * that appears in various chart types. It encapsulates
 * the style (triangle, square), fill color, border color,
 * and size of this style.</p>
 * 
 */
public class MarkerFormat extends com.mirafen.paint.PaletteHolder {
    /**
     * The Style property
     */
    public static final EProperty eStyle = new EProperty();
    /**
     * The ForeColor property
     */
    public static final EProperty eForeColor = new EProperty();
    /**
     * The BackColor property
     */
    public static final EProperty eBackColor = new EProperty();
    /**
     * The Size property
     */
    public static final EProperty eSize = new EProperty();
    /**
     * The Type property
     */
    public static final EProperty eType = new EProperty();
    /**
     * The Square style
     */
    public static final EStyle eSquare = new EStyle((short)1);
    /**
     * The Diamond style
     */
    public static final EStyle eDiamond = new EStyle((short)2);
    /**
     * The Triangle style
     */
    public static final EStyle eTriangle = new EStyle((short)3);
    /**
     * The X style
     */
    public static final EStyle eX = new EStyle((short)4);
    /**
     * The Star style
     */
    public static final EStyle eStar = new EStyle((short)5);
    /**
     * The DowJonesClose style
     */
    public static final EStyle eDowJonesClose = new EStyle((short)6);
    /**
     * The StdDeviation style
     */
    public static final EStyle eStdDeviation = new EStyle((short)7);
    /**
     * The Circle style
     */
    public static final EStyle eCircle = new EStyle((short)8);
    /**
     * The Plus style
     */
    public static final EStyle ePlus = new EStyle((short)9);
    /**
     * The DownTriangle style
     */
    public static final EStyle eDownTriangle = new EStyle((short)10);
    /**
     * The DowJonesOpen style
     */
    public static final EStyle eDowJonesOpen = new EStyle((short)11);
    /**
     * The Automatic type
     */
    public static final EType eAuto = new EType();
    /**
     * The Custom type
     */
    public static final EType eCustom = new EType();
    /**
     * The None type
     */
    public static final EType eNone = new EType();
    
    private EType markerType;
    private EStyle markerStyle;
    private EStyle autoStyle;
    /**
     * Both color fields hold a palette index, or an RGB value with 0x01000000 set by setBackColor
     * or setForeColor, so that white is not -1. The value -1 marks no color.
     */
    private int backColorIndex;
    private int foreColorIndex;
    private int markerSize;
    private int autoColorIndex;

    /**
     * Starts with no state of its own; init sets the defaults.
     */
    public MarkerFormat(ElementFormat chartFormat){        
        super(chartFormat);
    }

    public CopyableNode newInstance(UndoContext uc) {        
        throw new UnsupportedOperationException();
    }

    public void copy(ArrayValue lnAvOriginal, UndoContext uc) {
        throw new UnsupportedOperationException();
    }


    /**
     * Defaults are automatic type, square style, the auto marker size, back color index 1 and fore
     * color index 0. Index 1 is also the auto color index.
     */
    public void init(){
        super.init();
        
        markerType = eAuto;
        markerStyle = autoStyle = eSquare;        
        markerSize = ChartLimits.getMarkerAutoSize();
        backColorIndex = autoColorIndex = 1;
        foreColorIndex = 0;
    }

    /**
     * Returns the BackColor property
     * @return the background color
     */
    public int getBackColor(){
        // Returns -1 for no color instead of looking it up.
        return isBackColorNone() ? -1 : getRGB(backColorIndex);
    }

    /**
     * Returns the ForeColor property
     * @return the foreground color
     */
    public int getForeColor(){
        return isForeColorNone() ? -1 : getRGB(foreColorIndex);
    }

    /**
     * Returns the Size property
     * @return the size
     */
    public int getSizeTwips(){
        return markerSize;
    }

    /**
     * Returns the Type property
     * @return the type
     */
    public EType getType(){
        return markerType;
    }

    /**
     * Determines whether the auto property is set
     * @return true if the auto property is set
     */
    public boolean isAuto(){
        return markerType == eAuto;
    }

    /**
     * Determines whether the None property is set
     * @return true if the None property is set
     */
    public boolean isNone(){
        return markerType == eNone;
    }

    /**
     * Determines if the BackColor index is none
     * @return true if the BackColor index is none
     */
    public boolean isBackColorNone(){
        return backColorIndex == -1;
    }

    /**
     * Determines if the ForeColor index is none
     * @return true if the ForeColor index is none
     */
    public boolean isForeColorNone(){
        return foreColorIndex == -1;
    }

    /**
     * Sets the Type property
     */
    public void setAuto(){
        // The type is set first; applyAutoValues then resets style, colors and size from the
        // stored auto values. The define flags stay set.
        setType(eAuto);
        applyAutoValues();
    }

    /**
     * Sets the BackColor property
     * @param v new BackColor property value
     */
    public void setBackColor(int v){
        // OR-ing in 0x01000000 keeps the stored color apart from the palette indices. Every
        // property setter also switches the type to custom, so the value is honoured on export.
        backColorIndex = (0x01000000 | v);
        setCustom();
        setDefineProp(eBackColor, true);
    }

    public void setBackColorIndex(int i){
        backColorIndex = i;
        setCustom();
        setDefineProp(eBackColor, true);
    }

    /**
     * Sets the ForeColor property
     * @param v new ForeColor property value
     */
    public void setForeColor(int v){
        foreColorIndex = (0x01000000 | v);
        setCustom();
        setDefineProp(eForeColor, true);
    }

    public void setForeColorIndex(int i){
        foreColorIndex = i;
        setCustom();
        setDefineProp(eForeColor, true);
    }

    /**
     * Sets the None property
     */
    public void setNone(){
        setType(eNone);
    }

    /**
     * Sets the Marker Size property
     * @param v new size
     */
    public void setSizeTwips(int v) throws InvalidArgumentException{
        // The size is checked before anything is changed, so a rejected value leaves the format as
        // it was.
        if(!ChartLimits.checkMarkerSize(v)){
            throw new InvalidArgumentException();
        }
        markerSize = v;
        setCustom();
        setDefineProp(eSize, true);
    }

    /**
     * Sets the Marker Style property
     * @param v the new style
     */
    public void setStyle(EStyle v){
        markerStyle = v;
        setCustom();
        setDefineProp(eStyle, true);
    }

    public void setCustom(){
        setType(eCustom);
    }

    public void setType(EType v){
        markerType = v;
        setDefineProp(eType, true);
    }

    public void validateProperty(com.mirafen.util.PropertyContainer.EProperty property) throws InvalidArgumentException{
        if(!(property instanceof EProperty)){
            throw new InvalidArgumentException();
        }            
    }

    /**
     * Maps the codes 1 to 11 onto the style constants. Any other code throws, including 0, which
     * setStyleValue handles as None before calling here.
     */
    public EStyle getEStyle(short nStyle) throws InvalidArgumentException{
        switch(nStyle){
            case 1:
                return eSquare;
            case 2:
                return eDiamond;
            case 3:
                return eTriangle;
            case 4:
                return eX;
            case 5:
                return eStar;
            case 6:
                return eDowJonesClose;
            case 7:
                return eStdDeviation;
            case 8:
                return eCircle;
            case 9:
                return ePlus;
            case 10:
                return eDownTriangle;
            case 11:
                return eDowJonesOpen;
        }
        throw new InvalidArgumentException();
    }

    /**
     * The auto color and style are always recorded. They are only applied now when the marker is
     * automatic or none, so custom settings survive.
     */
    void applyStyle(int colorIndex, short nStyle) throws InvalidArgumentException{
        autoColorIndex = colorIndex;
        autoStyle = getEStyle(nStyle);
        // If nStyle is invalid, getEStyle throws after autoColorIndex has already changed.
        if(isAuto() || isNone()){
            applyAutoValues();
        }
    }

    /**
     * X, Star and Plus get no fill (back color -1). Every other style is filled with the auto
     * color.
     */
    void applyAutoValues(){
        // line-only styles have no fill
        if(autoStyle == eX || autoStyle == eStar || autoStyle == ePlus){
            backColorIndex = -1;
        }
        else{
            backColorIndex = autoColorIndex;
        }
        foreColorIndex = autoColorIndex;
        markerSize = ChartLimits.getMarkerAutoSize();
        markerStyle = autoStyle;
    }

    short getStyleValue(){
        // Code 0 stands for None. Any other type reports the code of its current style.
        return isNone() ? (short) 0 : markerStyle.getValue();
    }

    void setStyleValue(short nStyle) throws InvalidArgumentException{
        // Zero sets the type to none and leaves the style as it was.
        if(nStyle == 0){
            setNone();
        }
        else{
            setStyle(getEStyle(nStyle));
        }
    }

    /**
     * Nothing is written unless the format is used and its type is defined. Automatic writes only
     * the auto flag. Otherwise only the properties flagged as defined are exported.
     */
    void exportTo(SeriesMarkerData markerSpec){
        if(!isUsed() || !isDefineProp(eType)){
            return;
        }
        if(isAuto()){
            markerSpec.setAuto();
            return;
        }
        if(isNone()){
            markerSpec.setNone();
        }
        else{
            markerSpec.m_bAuto = false;            
            if(isDefineProp(eStyle)){
                markerSpec.setStyle(markerStyle.getValue());
            }
            if(isDefineProp(eBackColor)){
                // A no-color value of -1 is passed through as -1 rather than converted to a
                // palette index.
                markerSpec.setBackground(isBackColorNone() ? -1 : getPalette().asPaletteIndex(backColorIndex, 1));
            }
            if(isDefineProp(eForeColor)){
                markerSpec.setForeground(isForeColorNone() ? -1 : getPalette().asPaletteIndex(foreColorIndex, 0));
            }
            if(isDefineProp(eSize)){
                markerSpec.setSize(markerSize);
            }            
        }
    }

    void importFrom(SeriesMarkerData markerSpec) throws InvalidArgumentException{
        // All properties are flagged as defined first, even when the spec is automatic or none.
        setDefineProp(eType, true);
        setDefineProp(eStyle, true);
        setDefineProp(eBackColor, true);
        setDefineProp(eForeColor, true);
        setDefineProp(eSize, true);
        // For automatic and none, the stored colors, size and style keep their previous values.
        if(markerSpec.m_bAuto){
            markerType = eAuto;
            return;
        }
        if(markerSpec.isNone()){
            markerType = eNone;
            return;
        }
        markerType = eCustom;
        backColorIndex = markerSpec.m_iBackground;
        foreColorIndex = markerSpec.m_iForeground;
        markerSize = markerSpec.m_iSize;
        // The style is converted last. An invalid style code throws after the type, colors and
        // size have already been overwritten.
        markerStyle = getEStyle(markerSpec.m_sStyle);            
    }
    
    public static final class EProperty extends com.mirafen.util.PropertyContainer.EProperty {        
        /**
         * The counter is static, so positions are handed out in one sequence starting at 0 across
         * all instances.
         */
        public int getNextPosition(){
            return counter++;
        }
        
        private static int counter = 0;                
        
    }
    
    public static final class EStyle extends com.mirafen.util.ErrorTypeBase {
        public EStyle(short nStyle){
            super(nStyle);
        }
    }
    
    /**
     * Types are told apart by identity against eAuto, eCustom and eNone.
     */
    public static final class EType extends com.mirafen.util.ErrorTypeBase {}

}
