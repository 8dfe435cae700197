/*
 * Defines an abstract base for pivot-table styles that records the display options chosen at
 * construction and gives subclasses factories for PivotAreaFormat objects bound to the pivot range
 * taken from the settings. The font and alignment factories all funnel into one private builder.
 * It turns each non-default option (size, bold, italic, font colour, background, horizontal
 * alignment, rotation) into a value plus its matching "defined" flag and leaves everything else
 * unset. Static helpers add outer and inside borders to a format that has already been built, and
 * a group of getters lazily builds and caches common formats per style instance. Nested constant
 * classes supply the option values; the size and alignment "none" constants are null, and the
 * builder compares against them by reference.
 */
package pivot;

import com.mirafen.paint.BorderData;
import com.mirafen.paint.ColorRef;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.ShortEnum;

/**
 * A style is built only through its constructors, because the shared copy hooks inherited from
 * ArrayItems are overridden to always throw. Subclasses pick a constructor and then call the
 * protected factories and cached getters.
 */
public abstract class PivotStyle extends ArrayItems
{
    /**
     * Read from the settings once at construction. Every PivotAreaFormat created by this style is
     * bound to it.
     */
    private final PivotRangeImpl pivotRange;
    /**
     * Set only through the four-argument constructor; the shorter constructors pass false.
     */
    private final boolean indented;
    /**
     * Same rule as indented: true only when a subclass passes it to the four-argument constructor.
     */
    private final boolean topSubtotals;
    /**
     * Ends up as firstRow when the one-argument constructor is used.
     */
    private final PivotStyle.EBlankLines blankLines;
    /**
     * This field and the seven below are caches for the matching getters. Each stays null until
     * its getter first runs, and the shown code only assigns it while it is still null.
     */
    private PivotAreaFormat automaticFormat;
    private PivotAreaFormat centerFormat;
    /**
     * Despite the field name, this holds a plain format whose only defined attribute is left
     * alignment.
     */
    private PivotAreaFormat noneAlignedFormat;
    private PivotAreaFormat rightFormat;
    private PivotAreaFormat borderFormat;
    private PivotAreaFormat centeredPivotRangeFormat;
    private PivotAreaFormat valueFormat;
    /**
     * Holds a bold format aligned right, as built by getLeftFormat.
     */
    private PivotAreaFormat leftFormat;

    /**
     * The range is read from settings once here and held for the life of the style; settings is
     * not consulted again. A null settings throws NullPointerException on this line.
     */
    protected PivotStyle(PivotSettings settings, boolean indented, boolean topSubtotals, PivotStyle.EBlankLines blankLines) {
        this.pivotRange = settings.getPivotRange();
        this.indented = indented;
        this.topSubtotals = topSubtotals;
        this.blankLines = blankLines;
    }

    /**
     * Defaults indented and topSubtotals to false and keeps the caller's blank-line mode.
     */
    protected PivotStyle(PivotSettings settings, PivotStyle.EBlankLines blankLines) {
        this(settings, false, false, blankLines);
    }

    /**
     * Chains through the two-argument constructor, so the result is not indented, has no top
     * subtotals and uses firstRow blank lines.
     */
    protected PivotStyle(PivotSettings settings) {
        this(settings, PivotStyle.EBlankLines.firstRow);
    }

    /**
     * Both copy hooks are final and always throw UnsupportedOperationException, so no subclass can
     * make a style copyable through this mechanism.
     */
    @Override
    protected final Copyable sharedNewInstance(ComputeContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Mirrors sharedNewInstance: copying state into an existing style is refused in the same way.
     */
    @Override
    protected final void sharedCopy(CopySource source, ComputeContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Final, so every format built by this class and by any subclass shares the same range object
     * returned here.
     */
    public final PivotRangeImpl getPivotRange() {
        return this.pivotRange;
    }

    /**
     * These three getters are not final, so a subclass may report a value other than the one
     * stored at construction.
     */
    public boolean isIndented() {
        return this.indented;
    }

    public boolean wantTopSubtotals() {
        return this.topSubtotals;
    }

    public PivotStyle.EBlankLines getBlankLines() {
        return this.blankLines;
    }

    /**
     * Each outer-side helper sets both the general border flag and its own side flag. It then
     * writes style and colour into the format's border data. A second call on the same side
     * overwrites the first.
     */
    protected static void applyTopBorder(PivotAreaFormat format, PivotStyle.EBorderStyle borderStyle, PivotStyle.EBorderColor borderColor) {
        // The defined flags are set even when borderStyle is EBorderStyle.none. Passing none
        // therefore records an explicit "no border" value rather than leaving the side undefined.
        format.setIsBorderDefined(true);
        format.setIsTopBorderDefined(true);
        BorderData border = format.getBorder();
        // toCode narrows the constant's value to a byte; for thin that gives 1.
        border.m_nTopStyle = borderStyle.toCode();
        border.m_nTopColor = borderColor.toCode();
    }

    /**
     * Flags are only ever set to true, so calls on different sides accumulate: applying top and
     * then left leaves both side flags set.
     */
    protected static void applyLeftBorder(PivotAreaFormat format, PivotStyle.EBorderStyle borderStyle, PivotStyle.EBorderColor borderColor) {
        format.setIsBorderDefined(true);
        format.setIsLeftBorderDefined(true);
        BorderData border = format.getBorder();
        border.m_nLeftStyle = borderStyle.toCode();
        border.m_nLeftColor = borderColor.toCode();
    }

    /**
     * Same pattern as the top helper; the colour code is written without any special case for
     * automatic.
     */
    protected static void applyBottomBorder(PivotAreaFormat format, PivotStyle.EBorderStyle borderStyle, PivotStyle.EBorderColor borderColor) {
        format.setIsBorderDefined(true);
        format.setIsBottomBorderDefined(true);
        BorderData border = format.getBorder();
        border.m_nBottomStyle = borderStyle.toCode();
        border.m_nBottomColor = borderColor.toCode();
    }

    /**
     * Completes the four outer sides; calling all four gives a full box, each side with its own
     * style and colour.
     */
    protected static void applyRightBorder(PivotAreaFormat format, PivotStyle.EBorderStyle borderStyle, PivotStyle.EBorderColor borderColor) {
        format.setIsBorderDefined(true);
        format.setIsRightBorderDefined(true);
        BorderData border = format.getBorder();
        border.m_nRightStyle = borderStyle.toCode();
        border.m_nRightColor = borderColor.toCode();
    }

    /**
     * Inside borders are written through setters on the format, not through the border data fields
     * used for the outer sides.
     */
    protected static void applyInsideHorizontalBorder(PivotAreaFormat format, PivotStyle.EBorderStyle borderStyle, PivotStyle.EBorderColor borderColor) {
        // Like the outer helpers, this sets the general border flag too, so a format with only
        // inside borders still reports a border as defined.
        format.setIsBorderDefined(true);
        format.setIsHorizontalInsideBorderDefined(true);
        format.setHorizontalInsideBorderStyle(borderStyle.toCode());
        format.setHorizontalInsideBorderColor(borderColor.toCode());
    }

    /**
     * Vertical counterpart of the horizontal inside helper, with its own defined flag and setters.
     */
    protected static void applyInsideVerticalBorder(PivotAreaFormat format, PivotStyle.EBorderStyle borderStyle, PivotStyle.EBorderColor borderColor) {
        format.setIsBorderDefined(true);
        format.setIsVerticalInsideBorderDefined(true);
        format.setVerticalInsideBorderStyle(borderStyle.toCode());
        format.setVerticalInsideBorderColor(borderColor.toCode());
    }

    /**
     * Central builder behind every font and alignment factory. Each option is checked against its
     * default constant by reference, and only non-default options write a value together with
     * their flags. Example: size big, bold, everything else at its default sets font, size (11.0
     * points), style and bold, and nothing else.
     */
    private PivotAreaFormat createFormat(PivotStyle.EFontSize fontSize, boolean bBold, boolean bItalic, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign, com.mirafen.paint.CellAlignment.EOrientation orientation) {
        // A new format is created on every call, so the factories never share instances; only the
        // cached getters do.
        PivotAreaFormat format = new PivotAreaFormat(this.pivotRange);
        // EFontSize.none is null, so this is a null test; any other size sets the general font
        // flag, the size flag and the size's point value.
        if(fontSize != PivotStyle.EFontSize.none) {
            format.setIsFontDefined(true);
            format.setIsFontSizeDefined(true);
            format.setFontSizePoints(fontSize.getPoints());
        }

        // When neither style is requested, the style flag stays unset, so a plain format leaves
        // bold and italic undefined instead of forcing them off. Bold alone never writes italic
        // false.
        if(bBold || bItalic) {
            format.setIsFontDefined(true);
            format.setIsFontStyleDefined(true);
            if(bBold) {
                format.setIsFontBold(true);
            }

            if(bItalic) {
                format.setIsFontItalic(true);
            }
        }

        // Font colour sets only its own flag, not the general font flag that size and style set.
        if(fontColor != PivotStyle.EFontColor.automatic) {
            format.setIsFontColorDefined(true);
            format.setFontColor(new ColorRef(fontColor.getValue()));
        }

        // Any background other than automatic writes fill pattern value 1 and the colour's code as
        // the pattern foreground, each with its defined flag.
        if(backgroundColor != PivotStyle.EBackgroundColor.automatic) {
            format.setIsFillPatternDefined(true);
            format.setFillPattern((byte)1);
            format.setIsPatternFGDefined(true);
            format.setFGColor(new ColorRef(backgroundColor.toCode()));
        }

        // EHorzAlign.none is null too, so a null alignment is skipped; normal is a real constant
        // and is written.
        if(hAlign != PivotStyle.EHorzAlign.none) {
            format.setIsAlignDefined(true);
            format.setIsHAlignDefined(true);
            format.setHAlignment(hAlign.getValue());
        }

        // Rotation shares the general alignment flag with horizontal alignment, so a format with
        // only rotation still reports alignment as defined.
        if(orientation != com.mirafen.paint.CellAlignment.eOrientationNone) {
            format.setIsAlignDefined(true);
            format.setIsRotateDefined(true);
            format.setRotation(orientation.getValue());
        }

        // With every option at its default, none of the flags above are set;
        // createPlainDefaultFormat gives exactly that case.
        return format;
    }

    /**
     * Bypasses createFormat: only the button flag is written, false as well as true, and no font,
     * fill or alignment flags are touched.
     */
    protected final PivotAreaFormat createPivotRangeButtonFormat(boolean visible) {
        PivotAreaFormat format = new PivotAreaFormat(this.pivotRange);
        format.setIsPivotRangeButton(visible);
        return format;
    }

    /**
     * The plain, bold, italic and bold-italic families differ only in the two style booleans
     * passed to createFormat. Each narrower overload fills in a default (no rotation, automatic
     * colours, no alignment, no size) and forwards to the next wider one.
     */
    protected final PivotAreaFormat createPlainFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign, com.mirafen.paint.CellAlignment.EOrientation orientation) {
        return this.createFormat(fontSize, false, false, fontColor, backgroundColor, hAlign, orientation);
    }

    /**
     * Fixes rotation to eOrientationNone, so only size, colours and horizontal alignment remain
     * open.
     */
    protected final PivotAreaFormat createPlainAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign) {
        return this.createPlainFormat(fontSize, fontColor, backgroundColor, hAlign, com.mirafen.paint.CellAlignment.eOrientationNone);
    }

    /**
     * Adds automatic font and background colours, which createFormat skips.
     */
    protected final PivotAreaFormat createPlainSizedAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EHorzAlign hAlign) {
        return this.createPlainAlignedFormat(fontSize, PivotStyle.EFontColor.automatic, PivotStyle.EBackgroundColor.automatic, hAlign);
    }

    /**
     * Leaves alignment undefined by passing EHorzAlign.none.
     */
    protected final PivotAreaFormat createPlainSizedFormat(PivotStyle.EFontSize fontSize) {
        return this.createPlainSizedAlignedFormat(fontSize, PivotStyle.EHorzAlign.none);
    }

    /**
     * Sets no attribute flags at all, since every option reaches createFormat at its default.
     */
    protected final PivotAreaFormat createPlainDefaultFormat() {
        return this.createPlainSizedFormat(PivotStyle.EFontSize.none);
    }

    /**
     * Bold is forced on and italic left unset; the other arguments pass straight through.
     */
    protected final PivotAreaFormat createBoldFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign, com.mirafen.paint.CellAlignment.EOrientation orientation) {
        return this.createFormat(fontSize, true, false, fontColor, backgroundColor, hAlign, orientation);
    }

    /**
     * The only family with a rotated variant that keeps automatic colours while letting the caller
     * choose rotation.
     */
    protected final PivotAreaFormat createBoldRotatedAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EHorzAlign hAlign, com.mirafen.paint.CellAlignment.EOrientation orientation) {
        return this.createBoldFormat(fontSize, PivotStyle.EFontColor.automatic, PivotStyle.EBackgroundColor.automatic, hAlign, orientation);
    }

    protected final PivotAreaFormat createBoldAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign) {
        return this.createBoldFormat(fontSize, fontColor, backgroundColor, hAlign, com.mirafen.paint.CellAlignment.eOrientationNone);
    }

    /**
     * Routes through the rotated variant rather than the colour-taking one; the result equals
     * createBoldFormat(size, automatic, automatic, hAlign, eOrientationNone).
     */
    protected final PivotAreaFormat createBoldSizedAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EHorzAlign hAlign) {
        return this.createBoldRotatedAlignedFormat(fontSize, hAlign, com.mirafen.paint.CellAlignment.eOrientationNone);
    }

    /**
     * Example: EFontSize.big passes through the sized-aligned and rotated-aligned variants to
     * createFormat(big, true, false, automatic, automatic, none, eOrientationNone), which sets
     * font, size 11.0, style and bold.
     */
    protected final PivotAreaFormat createBoldSizedFormat(PivotStyle.EFontSize fontSize) {
        return this.createBoldSizedAlignedFormat(fontSize, PivotStyle.EHorzAlign.none);
    }

    /**
     * Defines only the font, font-style and bold flags.
     */
    protected final PivotAreaFormat createBoldDefaultFormat() {
        return this.createBoldSizedFormat(PivotStyle.EFontSize.none);
    }

    /**
     * Italic is forced on and bold left unset, so the style flag is set with italic only.
     */
    protected final PivotAreaFormat createItalicFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign, com.mirafen.paint.CellAlignment.EOrientation orientation) {
        return this.createFormat(fontSize, false, true, fontColor, backgroundColor, hAlign, orientation);
    }

    protected final PivotAreaFormat createItalicAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign) {
        return this.createItalicFormat(fontSize, fontColor, backgroundColor, hAlign, com.mirafen.paint.CellAlignment.eOrientationNone);
    }

    protected final PivotAreaFormat createItalicSizedAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EHorzAlign hAlign) {
        return this.createItalicAlignedFormat(fontSize, PivotStyle.EFontColor.automatic, PivotStyle.EBackgroundColor.automatic, hAlign);
    }

    protected final PivotAreaFormat createItalicSizedFormat(PivotStyle.EFontSize fontSize) {
        return this.createItalicSizedAlignedFormat(fontSize, PivotStyle.EHorzAlign.none);
    }

    protected final PivotAreaFormat createItalicDefaultFormat() {
        return this.createItalicSizedFormat(PivotStyle.EFontSize.none);
    }

    /**
     * Both style booleans are true, so createFormat sets bold and italic under one style flag.
     */
    protected final PivotAreaFormat createBoldItalicFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign, com.mirafen.paint.CellAlignment.EOrientation orientation) {
        return this.createFormat(fontSize, true, true, fontColor, backgroundColor, hAlign, orientation);
    }

    protected final PivotAreaFormat createBoldItalicAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EFontColor fontColor, PivotStyle.EBackgroundColor backgroundColor, PivotStyle.EHorzAlign hAlign) {
        return this.createBoldItalicFormat(fontSize, fontColor, backgroundColor, hAlign, com.mirafen.paint.CellAlignment.eOrientationNone);
    }

    protected final PivotAreaFormat createBoldItalicSizedAlignedFormat(PivotStyle.EFontSize fontSize, PivotStyle.EHorzAlign hAlign) {
        return this.createBoldItalicAlignedFormat(fontSize, PivotStyle.EFontColor.automatic, PivotStyle.EBackgroundColor.automatic, hAlign);
    }

    protected final PivotAreaFormat createBoldItalicSizedFormat(PivotStyle.EFontSize fontSize) {
        return this.createBoldItalicSizedAlignedFormat(fontSize, PivotStyle.EHorzAlign.none);
    }

    /**
     * Defines only the font, font-style, bold and italic flags.
     */
    protected final PivotAreaFormat createBoldItalicDefaultFormat() {
        return this.createBoldItalicSizedFormat(PivotStyle.EFontSize.none);
    }

    /**
     * Each of these getters builds its format on the first call and caches it per style. Every
     * later call returns the same PivotAreaFormat, so a change made through one caller is seen by all
     * callers.
     */
    protected PivotAreaFormat getAutomaticFormat() {
        // Lazy build on first use; later calls return the cached object. The getter is not final,
        // so a subclass override replaces both the format and its caching.
        if(this.automaticFormat == null) {
            this.automaticFormat = this.createPlainSizedFormat(PivotStyle.EFontSize.none);
        }

        return this.automaticFormat;
    }

    /**
     * Caches a plain format whose only defined attribute is centre alignment.
     */
    protected PivotAreaFormat getCenterFormat() {
        if(this.centerFormat == null) {
            this.centerFormat = this.createPlainSizedAlignedFormat(PivotStyle.EFontSize.none, PivotStyle.EHorzAlign.center);
        }

        return this.centerFormat;
    }

    /**
     * Caches a plain format defined only by left alignment.
     */
    protected PivotAreaFormat getNoneAlignedFormat() {
        if(this.noneAlignedFormat == null) {
            this.noneAlignedFormat = this.createPlainSizedAlignedFormat(PivotStyle.EFontSize.none, PivotStyle.EHorzAlign.left);
        }

        return this.noneAlignedFormat;
    }

    /**
     * Passes null for the size, the same value as EFontSize.none, so only right alignment is
     * defined.
     */
    protected PivotAreaFormat getRightFormat() {
        if(this.rightFormat == null) {
            this.rightFormat = this.createPlainSizedAlignedFormat(null, PivotStyle.EHorzAlign.right);
        }

        return this.rightFormat;
    }

    /**
     * Bold with no size or alignment; no border is applied here, whatever the field name suggests.
     */
    protected PivotAreaFormat getBorderFormat() {
        if(this.borderFormat == null) {
            this.borderFormat = this.createBoldSizedFormat(PivotStyle.EFontSize.none);
        }

        return this.borderFormat;
    }

    /**
     * Caches a bold, centre-aligned format.
     */
    protected PivotAreaFormat getCenteredPivotRangeFormat() {
        if(this.centeredPivotRangeFormat == null) {
            this.centeredPivotRangeFormat = this.createBoldSizedAlignedFormat(PivotStyle.EFontSize.none, PivotStyle.EHorzAlign.center);
        }

        return this.centeredPivotRangeFormat;
    }

    /**
     * Caches a bold, left-aligned format.
     */
    protected PivotAreaFormat getValueFormat() {
        if(this.valueFormat == null) {
            this.valueFormat = this.createBoldSizedAlignedFormat(PivotStyle.EFontSize.none, PivotStyle.EHorzAlign.left);
        }

        return this.valueFormat;
    }

    /**
     * Caches a bold format aligned right.
     */
    protected PivotAreaFormat getLeftFormat() {
        if(this.leftFormat == null) {
            this.leftFormat = this.createBoldSizedAlignedFormat(PivotStyle.EFontSize.none, PivotStyle.EHorzAlign.right);
        }

        return this.leftFormat;
    }

    /**
     * Three stateless marker instances that can be told apart only by reference.
     */
    public static class EBlankLines
    {
        public static final PivotStyle.EBlankLines none = new PivotStyle.EBlankLines();
        public static final PivotStyle.EBlankLines firstRow = new PivotStyle.EBlankLines();
        public static final PivotStyle.EBlankLines all = new PivotStyle.EBlankLines();
    }

    /**
     * Not a ShortEnum: each size carries its point value as a double. createFormat reads it
     * through the private getPoints, which the enclosing class may call because it is a
     * nested-class member.
     */
    protected static class EFontSize
    {
        final double points;
        // null means the font size is left undefined
        public static final PivotStyle.EFontSize none = null;
        /**
         * The sizes run 9, 10, 11, 12 and 16 points; the package-private constructor lets code in
         * this package create others.
         */
        public static final PivotStyle.EFontSize small = new PivotStyle.EFontSize(9.0D);
        public static final PivotStyle.EFontSize normal = new PivotStyle.EFontSize(10.0D);
        public static final PivotStyle.EFontSize big = new PivotStyle.EFontSize(11.0D);
        public static final PivotStyle.EFontSize huge = new PivotStyle.EFontSize(12.0D);
        public static final PivotStyle.EFontSize gigantic = new PivotStyle.EFontSize(16.0D);

        private double getPoints() {
            return this.points;
        }

        EFontSize(double points) {
            this.points = points;
        }
    }

    /**
     * Has no toCode; createFormat passes getValue straight to ColorRef. Its automatic constant
     * holds 0, while the background and border automatic constants hold 1. Because createFormat
     * tests automatic by reference, that code never reaches a format.
     */
    protected static class EFontColor extends ShortEnum
    {
        public static final PivotStyle.EFontColor automatic = new PivotStyle.EFontColor((byte)0);
        public static final PivotStyle.EFontColor black = new PivotStyle.EFontColor((byte)4);
        public static final PivotStyle.EFontColor blue = new PivotStyle.EFontColor((byte)64);
        public static final PivotStyle.EFontColor white = new PivotStyle.EFontColor((byte)5);
        public static final PivotStyle.EFontColor red = new PivotStyle.EFontColor((byte)6);
        public static final PivotStyle.EFontColor green = new PivotStyle.EFontColor((byte)7);
        public static final PivotStyle.EFontColor gray = new PivotStyle.EFontColor((byte)65);
        public static final PivotStyle.EFontColor lightGray = new PivotStyle.EFontColor((byte)66);
        public static final PivotStyle.EFontColor darkRed = new PivotStyle.EFontColor((byte)16);
        public static final PivotStyle.EFontColor darkBlue = new PivotStyle.EFontColor((byte)18);
        public static final PivotStyle.EFontColor darkYellow = new PivotStyle.EFontColor((byte)19);
        public static final PivotStyle.EFontColor ivory = new PivotStyle.EFontColor((byte)26);
        public static final PivotStyle.EFontColor iceBlue = new PivotStyle.EFontColor((byte)31);
        public static final PivotStyle.EFontColor gold = new PivotStyle.EFontColor((byte)51);
        public static final PivotStyle.EFontColor blueGray = new PivotStyle.EFontColor((byte)54);
        public static final PivotStyle.EFontColor gray40 = new PivotStyle.EFontColor((byte)55);
        public static final PivotStyle.EFontColor darkTeal = new PivotStyle.EFontColor((byte)56);
        public static final PivotStyle.EFontColor darkGreen = new PivotStyle.EFontColor((byte)58);
        public static final PivotStyle.EFontColor oliveGreen = new PivotStyle.EFontColor((byte)59);
        public static final PivotStyle.EFontColor brown = new PivotStyle.EFontColor((byte)60);
        public static final PivotStyle.EFontColor indigo = new PivotStyle.EFontColor((byte)62);
        public static final PivotStyle.EFontColor darkGray = new PivotStyle.EFontColor((byte)63);

        EFontColor(byte code) {
            super((short)code);
        }
    }

    /**
     * Uses the same colour codes as EFontColor apart from automatic. toCode narrows getValue to a
     * byte before it reaches ColorRef.
     */
    protected static class EBackgroundColor extends ShortEnum
    {
        /**
         * createFormat skips this constant by reference, leaving the fill undefined.
         */
        public static final PivotStyle.EBackgroundColor automatic = new PivotStyle.EBackgroundColor((byte)1);
        public static final PivotStyle.EBackgroundColor black = new PivotStyle.EBackgroundColor((byte)4);
        public static final PivotStyle.EBackgroundColor white = new PivotStyle.EBackgroundColor((byte)5);
        public static final PivotStyle.EBackgroundColor red = new PivotStyle.EBackgroundColor((byte)6);
        public static final PivotStyle.EBackgroundColor green = new PivotStyle.EBackgroundColor((byte)7);
        public static final PivotStyle.EBackgroundColor gray = new PivotStyle.EBackgroundColor((byte)65);
        public static final PivotStyle.EBackgroundColor lightGray = new PivotStyle.EBackgroundColor((byte)66);
        public static final PivotStyle.EBackgroundColor darkRed = new PivotStyle.EBackgroundColor((byte)16);
        public static final PivotStyle.EBackgroundColor darkBlue = new PivotStyle.EBackgroundColor((byte)18);
        public static final PivotStyle.EBackgroundColor darkYellow = new PivotStyle.EBackgroundColor((byte)19);
        public static final PivotStyle.EBackgroundColor ivory = new PivotStyle.EBackgroundColor((byte)26);
        public static final PivotStyle.EBackgroundColor iceBlue = new PivotStyle.EBackgroundColor((byte)31);
        public static final PivotStyle.EBackgroundColor gold = new PivotStyle.EBackgroundColor((byte)51);
        public static final PivotStyle.EBackgroundColor blueGray = new PivotStyle.EBackgroundColor((byte)54);
        public static final PivotStyle.EBackgroundColor gray40 = new PivotStyle.EBackgroundColor((byte)55);
        public static final PivotStyle.EBackgroundColor darkTeal = new PivotStyle.EBackgroundColor((byte)56);
        public static final PivotStyle.EBackgroundColor darkGreen = new PivotStyle.EBackgroundColor((byte)58);
        public static final PivotStyle.EBackgroundColor oliveGreen = new PivotStyle.EBackgroundColor((byte)59);
        public static final PivotStyle.EBackgroundColor brown = new PivotStyle.EBackgroundColor((byte)60);
        public static final PivotStyle.EBackgroundColor indigo = new PivotStyle.EBackgroundColor((byte)62);
        public static final PivotStyle.EBackgroundColor darkGray = new PivotStyle.EBackgroundColor((byte)63);

        protected byte toCode() {
            return (byte)this.getValue();
        }

        EBackgroundColor(byte code) {
            super((short)code);
        }
    }

    /**
     * Used only by the border helpers, which write toCode into the border data or the
     * inside-border setters. automatic is not special-cased there, so it is written like any other
     * colour.
     */
    protected static class EBorderColor extends ShortEnum
    {
        public static final PivotStyle.EBorderColor automatic = new PivotStyle.EBorderColor((byte)1);
        public static final PivotStyle.EBorderColor black = new PivotStyle.EBorderColor((byte)4);
        public static final PivotStyle.EBorderColor white = new PivotStyle.EBorderColor((byte)5);
        public static final PivotStyle.EBorderColor red = new PivotStyle.EBorderColor((byte)6);
        public static final PivotStyle.EBorderColor green = new PivotStyle.EBorderColor((byte)7);
        public static final PivotStyle.EBorderColor gray = new PivotStyle.EBorderColor((byte)65);
        public static final PivotStyle.EBorderColor lightGray = new PivotStyle.EBorderColor((byte)66);
        public static final PivotStyle.EBorderColor darkRed = new PivotStyle.EBorderColor((byte)16);
        public static final PivotStyle.EBorderColor darkBlue = new PivotStyle.EBorderColor((byte)18);
        public static final PivotStyle.EBorderColor darkYellow = new PivotStyle.EBorderColor((byte)19);
        public static final PivotStyle.EBorderColor ivory = new PivotStyle.EBorderColor((byte)26);
        public static final PivotStyle.EBorderColor iceBlue = new PivotStyle.EBorderColor((byte)31);
        public static final PivotStyle.EBorderColor gold = new PivotStyle.EBorderColor((byte)51);
        public static final PivotStyle.EBorderColor blueGray = new PivotStyle.EBorderColor((byte)54);
        public static final PivotStyle.EBorderColor gray40 = new PivotStyle.EBorderColor((byte)55);
        public static final PivotStyle.EBorderColor darkTeal = new PivotStyle.EBorderColor((byte)56);
        public static final PivotStyle.EBorderColor darkGreen = new PivotStyle.EBorderColor((byte)58);
        public static final PivotStyle.EBorderColor oliveGreen = new PivotStyle.EBorderColor((byte)59);
        public static final PivotStyle.EBorderColor brown = new PivotStyle.EBorderColor((byte)60);
        public static final PivotStyle.EBorderColor indigo = new PivotStyle.EBorderColor((byte)62);
        public static final PivotStyle.EBorderColor darkGray = new PivotStyle.EBorderColor((byte)63);

        protected byte toCode() {
            return (byte)this.getValue();
        }

        EBorderColor(byte code) {
            super((short)code);
        }
    }

    /**
     * Codes run 0 to 13 in declaration order, and the helpers write them unchanged, including
     * none.
     */
    protected static class EBorderStyle extends ShortEnum
    {
        public static final PivotStyle.EBorderStyle none = new PivotStyle.EBorderStyle((byte)0);
        public static final PivotStyle.EBorderStyle thin = new PivotStyle.EBorderStyle((byte)1);
        public static final PivotStyle.EBorderStyle medium = new PivotStyle.EBorderStyle((byte)2);
        public static final PivotStyle.EBorderStyle dashed = new PivotStyle.EBorderStyle((byte)3);
        public static final PivotStyle.EBorderStyle dotted = new PivotStyle.EBorderStyle((byte)4);
        public static final PivotStyle.EBorderStyle thick = new PivotStyle.EBorderStyle((byte)5);
        public static final PivotStyle.EBorderStyle doubleThick = new PivotStyle.EBorderStyle((byte)6);
        public static final PivotStyle.EBorderStyle hair = new PivotStyle.EBorderStyle((byte)7);
        public static final PivotStyle.EBorderStyle mediumDashed = new PivotStyle.EBorderStyle((byte)8);
        public static final PivotStyle.EBorderStyle dashDot = new PivotStyle.EBorderStyle((byte)9);
        public static final PivotStyle.EBorderStyle mediumDashDot = new PivotStyle.EBorderStyle((byte)10);
        public static final PivotStyle.EBorderStyle dashDotDot = new PivotStyle.EBorderStyle((byte)11);
        public static final PivotStyle.EBorderStyle mediumDashDotDot = new PivotStyle.EBorderStyle((byte)12);
        public static final PivotStyle.EBorderStyle slantedDashDot = new PivotStyle.EBorderStyle((byte)13);

        /**
         * Private, yet reachable from PivotStyle's static border helpers because it belongs to a
         * nested class of the same top-level class.
         */
        private byte toCode() {
            return (byte)this.getValue();
        }

        EBorderStyle(byte code) {
            super((short)code);
        }
    }

    /**
     * createFormat writes getValue into setHAlignment for any constant other than the null none.
     */
    protected static class EHorzAlign extends ShortEnum
    {
        // null means the horizontal alignment is left undefined
        public static final PivotStyle.EHorzAlign none = null;
        /**
         * Distinct from none: normal defines alignment with 0 instead of leaving it undefined.
         */
        public static final PivotStyle.EHorzAlign normal = new PivotStyle.EHorzAlign(0);
        public static final PivotStyle.EHorzAlign left = new PivotStyle.EHorzAlign(1);
        public static final PivotStyle.EHorzAlign center = new PivotStyle.EHorzAlign(2);
        public static final PivotStyle.EHorzAlign right = new PivotStyle.EHorzAlign(3);

        /**
         * Takes an int and casts it to short, so values outside the short range would wrap; only 0
         * to 3 are used here.
         */
        EHorzAlign(int hAlignEnum) {
            super((short)hAlignEnum);
        }
    }
}
