package com.mirafen.ss;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.ViewSettings;

/**
 * The page setup of a sheet: paper, orientation, scale or fit to pages, margins in inches,
 * centering, page order, header and footer texts, what is printed beside the cells, and the manual
 * row and column page breaks. The printers read the public fields; the file readers set them
 * through the setters.
 */
public class PrintInfo implements Copyable, ViewSettings, com.mirafen.mvc.PrintInfo
{
    /** Paper size codes as the files store them. */
    public static final short kPaperLetter = 1;
    public static final short kPaperA4 = 9;

    /**
     * The header and footer settings beyond the odd-page texts: alignment with the margins, a
     * different first page, different odd and even pages, scaling with the document, and the
     * even-page and first-page texts.
     */
    public static class OOHeaderFooter
    {
        /** alignWithMargins */
        public boolean S = true;
        /** differentFirst */
        public boolean F;
        /** differentOddEven */
        public boolean D;
        /** scaleWithDoc */
        public boolean J = true;
        /** evenHeader */
        public String Z;
        /** evenFooter */
        public String I;
        /** firstHeader */
        public String B;
        /** firstFooter */
        public String C;

        void copy(OOHeaderFooter other)
        {
            S = other.S;
            F = other.F;
            D = other.D;
            J = other.J;
            Z = other.Z;
            I = other.I;
            B = other.B;
            C = other.C;
        }
    }

    private final Sheet sheet;
    private boolean modified;

    public short m_sPaperSize = kPaperLetter;
    /** A custom paper size in twips; 0 when the size follows m_sPaperSize. */
    private int paperWidth;
    private int paperHeight;
    public boolean m_bLandscape;
    /** Percent, used unless m_bFitToPage. */
    public short m_sScale = 100;
    public boolean m_bFitToPage;
    /** Pages across and down when fitting; 0 leaves that direction free. */
    public int m_iFitWidth = 1;
    public int m_iFitHeight = 1;
    public boolean m_bHCenter;
    public boolean m_bVCenter;
    public boolean m_bNoColor;
    /** Pages are numbered across, then down. */
    public boolean m_bLeftToRight;
    public short m_sRes;
    public short m_sVRes;
    public short m_sPrintSize;
    public String headerText;
    public String footerText;

    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;
    private double headerMargin;
    private double footerMargin;
    private int firstPageNumber;
    private boolean autoPageNumbering = true;
    private int numberOfCopies = 1;
    private boolean showGridLines;
    private boolean showRowHeadings;
    private boolean showColHeadings;
    private final OOHeaderFooter headerFooter = new OOHeaderFooter();
    private final PageBreakList rowBreaks = new PageBreakList(this);
    private final PageBreakList colBreaks = new PageBreakList(this);

    public PrintInfo(Sheet sheet)
    {
        this.sheet = sheet;
        setDefaultMargins();
    }

    /**
     * The page setup of a chart, which belongs to no sheet.
     */
    public PrintInfo()
    {
        this(null);
    }

    private void setDefaultMargins()
    {
        leftMargin = rightMargin = 0.7;
        topMargin = bottomMargin = 0.75;
        headerMargin = footerMargin = 0.3;
    }

    /**
     * Starts from the defaults of the locale: A4 paper where the locale measures in metric, letter
     * elsewhere.
     */
    public void init(LocaleInfo locale)
    {
        clear();
        m_sPaperSize = locale != null && locale.m_bMetric ? kPaperA4 : kPaperLetter;
    }

    /**
     * Back to the defaults, with no breaks, header or footer.
     */
    public void clear()
    {
        m_sPaperSize = kPaperLetter;
        paperWidth = paperHeight = 0;
        m_bLandscape = false;
        m_sScale = 100;
        m_bFitToPage = false;
        m_iFitWidth = 1;
        m_iFitHeight = 1;
        m_bHCenter = false;
        m_bVCenter = false;
        m_bNoColor = false;
        m_bLeftToRight = false;
        m_sRes = 0;
        m_sVRes = 0;
        m_sPrintSize = 0;
        headerText = "";
        footerText = "";
        setDefaultMargins();
        firstPageNumber = 0;
        autoPageNumbering = true;
        numberOfCopies = 1;
        showGridLines = false;
        showRowHeadings = false;
        showColHeadings = false;
        headerFooter.copy(new OOHeaderFooter());
        rowBreaks.clear();
        colBreaks.clear();
        setModified(true);
    }

    public Sheet getSheet()
    {
        return sheet;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public boolean isModified()
    {
        return modified;
    }

    // ---- paper and scale

    public short getPaperSize()
    {
        return m_sPaperSize;
    }

    public void setPaperSize(short paperSize)
    {
        m_sPaperSize = paperSize;
        paperWidth = paperHeight = 0;
        setModified(true);
    }

    /**
     * A custom paper size, portrait, in twips.
     */
    public void setPaperSize(int width, int height)
    {
        paperWidth = width;
        paperHeight = height;
        setModified(true);
    }

    /**
     * The paper width in twips, portrait: the custom size, else that of the paper size code.
     */
    public int getWidth()
    {
        return paperWidth > 0 ? paperWidth : m_sPaperSize == kPaperA4 ? 11906 : 12240;
    }

    /**
     * The paper height in twips, portrait: the custom size, else that of the paper size code.
     */
    public int getHeight()
    {
        return paperHeight > 0 ? paperHeight : m_sPaperSize == kPaperA4 ? 16838 : 15840;
    }

    public boolean isLandscape()
    {
        return m_bLandscape;
    }

    public void setLandscape(boolean landscape)
    {
        m_bLandscape = landscape;
        setModified(true);
    }

    public void setScale(int scale)
    {
        m_sScale = (short) scale;
        setModified(true);
    }

    /**
     * Pages across when m_bFitToPage is set; 0 leaves that direction free.
     */
    public void setFitToWidth(int pages)
    {
        m_iFitWidth = pages;
        setModified(true);
    }

    public void setFitToHeight(int pages)
    {
        m_iFitHeight = pages;
        setModified(true);
    }

    public void setHorizontalCentered(boolean center)
    {
        m_bHCenter = center;
        setModified(true);
    }

    public void setVerticalCentered(boolean center)
    {
        m_bVCenter = center;
        setModified(true);
    }

    public boolean isFitToPage()
    {
        return m_bFitToPage;
    }

    /**
     * Fit to m_iFitWidth pages across and m_iFitHeight down instead of printing at the scale.
     */
    public void setFitToPage(boolean fit)
    {
        m_bFitToPage = fit;
        setModified(true);
    }

    public int getFitWidth()
    {
        return m_iFitWidth;
    }

    public int getFitHeight()
    {
        return m_iFitHeight;
    }

    public void setFitWidth(int pages)
    {
        setFitToWidth(pages);
    }

    public void setFitHeight(int pages)
    {
        setFitToHeight(pages);
    }

    public void setHCenter(boolean center)
    {
        setHorizontalCentered(center);
    }

    public void setVCenter(boolean center)
    {
        setVerticalCentered(center);
    }

    public boolean isLeftToRight()
    {
        return m_bLeftToRight;
    }

    public short getScale()
    {
        return m_sScale;
    }

    public boolean isHCenter()
    {
        return m_bHCenter;
    }

    public boolean isVCenter()
    {
        return m_bVCenter;
    }

    public boolean isNoColor()
    {
        return m_bNoColor;
    }

    public void setNoColor(boolean noColor)
    {
        m_bNoColor = noColor;
        setModified(true);
    }

    public void setLeftToRight(boolean leftToRight)
    {
        m_bLeftToRight = leftToRight;
        setModified(true);
    }

    public int getNumCopies()
    {
        return numberOfCopies;
    }

    public void setNumberOfCopies(int copies)
    {
        numberOfCopies = copies;
        setModified(true);
    }

    /** setNumberOfCopies under the name that pairs with getNumCopies. */
    public void setNumCopies(int copies)
    {
        setNumberOfCopies(copies);
    }

    // ---- page numbers

    /**
     * A first page number that is set turns automatic numbering off.
     */
    public void setFirstPageNumber(int number)
    {
        firstPageNumber = number;
        autoPageNumbering = false;
        setModified(true);
    }

    public int getStartPageNumber()
    {
        return firstPageNumber;
    }

    public void setStartPageNumber(int number)
    {
        setFirstPageNumber(number);
    }

    /**
     * Automatic numbering starts at 1; off, the first page takes the set first page number.
     */
    public void setAutoPageNumbering(boolean auto)
    {
        autoPageNumbering = auto;
        setModified(true);
    }

    public boolean isAutoPageNumbering()
    {
        return autoPageNumbering;
    }

    // ---- margins, in inches

    public double getLeftMargin()
    {
        return leftMargin;
    }

    public double getRightMargin()
    {
        return rightMargin;
    }

    public double getTopMargin()
    {
        return topMargin;
    }

    public double getBottomMargin()
    {
        return bottomMargin;
    }

    public double getHeaderMargin()
    {
        return headerMargin;
    }

    public double getFooterMargin()
    {
        return footerMargin;
    }

    public void setLeftPageMargin(double inches)
    {
        leftMargin = inches;
        setModified(true);
    }

    public void setRightPageMargin(double inches)
    {
        rightMargin = inches;
        setModified(true);
    }

    public void setTopPageMargin(double inches)
    {
        topMargin = inches;
        setModified(true);
    }

    public void setBottomPageMargin(double inches)
    {
        bottomMargin = inches;
        setModified(true);
    }

    public void setHeaderPageMargin(double inches)
    {
        headerMargin = inches;
        setModified(true);
    }

    public void setFooterPageMargin(double inches)
    {
        footerMargin = inches;
        setModified(true);
    }

    public void setLeftMargin(double inches)
    {
        setLeftPageMargin(inches);
    }

    public void setRightMargin(double inches)
    {
        setRightPageMargin(inches);
    }

    public void setTopMargin(double inches)
    {
        setTopPageMargin(inches);
    }

    public void setBottomMargin(double inches)
    {
        setBottomPageMargin(inches);
    }

    public void setHeaderMargin(double inches)
    {
        setHeaderPageMargin(inches);
    }

    public void setFooterMargin(double inches)
    {
        setFooterPageMargin(inches);
    }

    // ---- header and footer

    public String getHeader()
    {
        return headerText;
    }

    public String getFooter()
    {
        return footerText;
    }

    /** A null text stores the empty header, which the printer parses as no sections. */
    public void setHeader(String text)
    {
        headerText = text != null ? text : "";
        setModified(true);
    }

    public void setFooter(String text)
    {
        footerText = text != null ? text : "";
        setModified(true);
    }

    /**
     * The whole odd-page header as the file stores it, with its section codes.
     */
    public void setFullHeaderString(String text)
    {
        setHeader(text);
    }

    public void setFullFooterString(String text)
    {
        setFooter(text);
    }

    public OOHeaderFooter getHeaderFooter()
    {
        return headerFooter;
    }

    // ---- what is printed beside the cells

    public boolean isShowGridLines()
    {
        return showGridLines;
    }

    public void setShowGridLines(boolean show)
    {
        showGridLines = show;
        setModified(true);
    }

    public boolean isShowRowHeading()
    {
        return showRowHeadings;
    }

    public boolean isShowColHeading()
    {
        return showColHeadings;
    }

    /**
     * A printed page has no panes, so the pane does not matter.
     */
    public boolean isShowRowHeading(int paneIndex)
    {
        return showRowHeadings;
    }

    public boolean isShowColHeading(int paneIndex)
    {
        return showColHeadings;
    }

    public void setShowRowHeading(boolean show)
    {
        setShowRowHeadings(show);
    }

    public void setShowColHeading(boolean show)
    {
        setShowColHeadings(show);
    }

    public void setShowRowHeadings(boolean show)
    {
        showRowHeadings = show;
        setModified(true);
    }

    public void setShowColHeadings(boolean show)
    {
        showColHeadings = show;
        setModified(true);
    }

    // ---- page breaks

    public PageBreakList getRowBreaks()
    {
        return rowBreaks;
    }

    public PageBreakList getColBreaks()
    {
        return colBreaks;
    }

    // ---- copying

    public Copyable newInstance(ComputeContext context)
    {
        Object dst = context != null ? context.getDstCopy(sheet) : null;
        return new PrintInfo(dst instanceof Sheet ? (Sheet) dst : sheet);
    }

    public void copy(CopySource source, ComputeContext context)
    {
        PrintInfo other = (PrintInfo) source;
        m_sPaperSize = other.m_sPaperSize;
        paperWidth = other.paperWidth;
        paperHeight = other.paperHeight;
        m_bLandscape = other.m_bLandscape;
        m_sScale = other.m_sScale;
        m_bFitToPage = other.m_bFitToPage;
        m_iFitWidth = other.m_iFitWidth;
        m_iFitHeight = other.m_iFitHeight;
        m_bHCenter = other.m_bHCenter;
        m_bVCenter = other.m_bVCenter;
        m_bNoColor = other.m_bNoColor;
        m_bLeftToRight = other.m_bLeftToRight;
        m_sRes = other.m_sRes;
        m_sVRes = other.m_sVRes;
        m_sPrintSize = other.m_sPrintSize;
        headerText = other.headerText;
        footerText = other.footerText;
        leftMargin = other.leftMargin;
        rightMargin = other.rightMargin;
        topMargin = other.topMargin;
        bottomMargin = other.bottomMargin;
        headerMargin = other.headerMargin;
        footerMargin = other.footerMargin;
        firstPageNumber = other.firstPageNumber;
        autoPageNumbering = other.autoPageNumbering;
        numberOfCopies = other.numberOfCopies;
        showGridLines = other.showGridLines;
        showRowHeadings = other.showRowHeadings;
        showColHeadings = other.showColHeadings;
        headerFooter.copy(other.headerFooter);
        rowBreaks.copy(other.rowBreaks);
        colBreaks.copy(other.colBreaks);
        modified = other.modified;
    }
}
