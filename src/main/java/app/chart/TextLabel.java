package app.chart;

import com.mirafen.util.CellValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatOutput;

/**
 * Chart label whose text comes from a title value.
 */
public class TextLabel extends ChartLabel {
    boolean formula = false;

    /** Text collected by appendText */
    private final StringBuffer buffer = new StringBuffer();

    CellValue titleValue;

    public Boolean bOverLay = null;

    TextLabel( ChartModel model ) {
        super( model );
    }

    protected TextLabel( TextLabel copy, ComputeContext context ) {
        super( copy, context );
    }

    @Override
    public Copyable sharedNewInstance( ComputeContext context ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sharedCopy( CopySource source, ComputeContext context ) {
        //copy parent
        super.sharedCopy( source, context );
    }

    /**
     * Gets text of the display
     **/
    @Override
    public String getText() {
        // Null until loadTitleValue has found a title value. The buffer filled by appendText is
        // not read here.
        return (titleValue != null ? valueToBuffer(model.createBuffer()).toString() : null);
    }

    /**
     * Hidden when there is no title value or when it formats to empty text.
     */
    public boolean isVisible() {
        if ( titleValue == null ) return false;
        return valueToBuffer(model.createBuffer()).getLength() > 0;
    }

    @Override
    public FormatOutput valueToBuffer( FormatOutput strBuffer ) {
        return model.formatValue( titleValue, null, strBuffer );
    }

    @Override
    ChartLabel getParentLabel() {
        return model.m_label;
    }

    @Override
    void applyDefaultFlags() {
        int flags = 1536;
        model.setFlags( flags );
    }

    /**
     * Must run before getText or isVisible can report any text.
     */
    void loadTitleValue() {
        titleValue = getSource().getTitleValue();
    }

    /** As loadTitleValue, for the title of an axis: the axis' title value (dimension 0 X, 1 Y, 2 Z). */
    void loadAxisTitleValue( short axisType, int axesIndex ) {
        titleValue = getSource().getAxisTitleValue( axisType, axesIndex );
    }

    /** Removes the title's text: it shows nothing until a title value is loaded again. */
    public void delete() {
        titleValue = null;
        formula = false;
        buffer.setLength( 0 );
    }

    public void setFormula( boolean bFormula ) {
        formula = bFormula;
    }

    public boolean isFormula() {
        return formula;
    }

    @Override
    public void appendText( String str ) {
        buffer.append( str );
    }

    public StringBuffer getBuffer() {
        return buffer;
    }
}
