/*
 * Lays out and paints one worksheet for printing or preview. The constructor fixes the print area,
 * the print titles, the scale and the overlay printers, switching the view to this sheet for the
 * duration. calculatePageCount must run before getPageCount, getNumPages or print, because it
 * builds pageGroups and pageCount: each print area is cut into column spans and row spans, and
 * under fit-to-page the scale is lowered until the spans fit. print then selects the page's spans,
 * draws header and footer text and images, centres the cell block and strokes its edges, and
 * finally lets each overlay printer draw.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.drawing.G_2;
import com.mirafen.drawing.H_2;
import com.mirafen.drawing.JC;
import com.mirafen.drawing.KZ;
import com.mirafen.drawing.P_2;
import com.mirafen.mvc.FI;
import com.mirafen.mvc.ZI_2;
import com.mirafen.paint.DC;
import com.mirafen.paint.Font;
import com.mirafen.paint.HZ;
import com.mirafen.paint.IZ;
import com.mirafen.paint.MI;
import com.mirafen.paint.Palette;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.NZ;
import com.mirafen.util.VJ;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.YI;

import java.awt.Image;
import java.util.ArrayList;

/**
 * Utility class for painting and printing a worksheet.
 */

public class SheetPrinter
    implements H_2, UH
{
    /**
     * Print job that supplies the view, margins, printable size and page range; methods taking a
     * P_2 named job reach this one through this.job.
     */
    private com.mirafen.Z_2 job;
    /**
     * Painter holding the row and column lists, the scale M and the layout rectangle N that every
     * layout step writes to.
     */
    private VA sheetPainter;
    private Sheet sheet;

    /**
     * Areas to print; calculatePageCount makes one page group per area, in this order.
     */
    private Region printArea = new Region();
    /**
     * Title areas; only whole-row or whole-column ones are pushed into the painter, on every
     * layout pass.
     */
    private Region printTitles = new Region();

    /**
     * Page area inside the margins, in device units, recomputed by computeLayout and used for
     * centring and header/footer image clipping.
     */
    private HZ contentRect = new HZ();
    /**
     * Whole printable page from the origin; passed to drawHeaderFooterText as the clip for header
     * and footer text.
     */
    private HZ pageRect = new HZ();
    /**
     * Clip for the cell block, rebuilt per page by printPage and exposed through getPrintClipRect.
     */
    private HZ printClipRect = new HZ();

    private int pageHeight;
    /**
     * One group per print area, holding column spans Z, row spans C and the group's page count I.
     */
    private GE pageGroups[];

    /**
     * 0.75 inch in device x units, trimmed from each side of header and footer rectangles.
     */
    private int inset;
    /**
     * Left, centre and right header/footer text buffers, with segmentFonts holding matching font
     * runs; allocated once and refilled on each call.
     */
    private CharBuffer segments[];
    private MI segmentFonts[];

    /**
     * -1 means calculatePageCount has not run; getPageCount rejects that state.
     */
    private int pageCount = -1;
    /**
     * Font changed by formatting codes but not yet attached to any text; currentFont is the last
     * font attached.
     */
    private Font pendingFont = null;
    private Font currentFont = null;
    /**
     * Printers created by the view's overlays; each is asked to draw on every page after the
     * sheet.
     */
    private ArrayList overlayPrinters = new ArrayList();

    public SheetPrinter( com.mirafen.Z_2 job, Sheet sheet, TArea area )
        throws CellException
    {
        this.job = job;
        this.sheet = sheet;

        sheetPainter = new VA();

        SSView view = job.getView();

        // The view's sheet is swapped for this one while the painter and overlay printers are set
        // up, and put back at the end.
        Sheet savedSheet = view.getSheet();
        view.setSheet(sheet);

        printArea.clear();
        // An explicit area replaces the sheet's own print region; otherwise the job decides
        // whether defined print areas are ignored.
        if( area != null )
        {
            printArea.add(area);
        }
        else
        {
            sheet.getPrintRegion(printArea, job.getIgnorePrintAreas());
        }

        sheet.getPrintTitles(printTitles);

        sheetPainter.I(sheet,
                       view.getBookViewInfo(),
                       view,
                       view.getAdapter(),
                       true,
                       true);
        // Copies the sheet's no-colour flag and percentage scale into the painter.
        sheetPainter.L = sheet.T.m_bNoColor;
        sheetPainter.M = sheet.T.m_sScale;
        // With fit-to-page, a scale of 0 after H() is replaced by 100, giving calculatePageCount a
        // starting point it can shrink.
        if( sheet.T.m_bFitToPage )
        {
            sheetPainter.H();
            if( sheetPainter.M == 0 )
            {
                sheetPainter.M = 100;
            }
        }

        view.createOverlaysForPrinter();
        // overlayIter yields a negative index when done; an overlay whose createPrinter returns
        // null takes no part in printing.
        for( int e = view.overlayIter(); e >= 0; e = view.overlayIter( e ) )
        {
            ZI_2 p = view.getOverlay( e ).createPrinter( sheet.T,
                                                         job.isPreview(),
                                                         job.getJob(),
                                                         this );

            if( p != null )
            {
                overlayPrinters.add( p );
            }
        }

        view.setSheet(savedSheet);
    }

    public Sheet getSheet()
    {
        return sheet;
    }

    /**
     * The job argument is ignored; the count comes from the last calculatePageCount run.
     */
    public int getNumPages( P_2 job )
    {
        return getPageCount();
    }

    public G_2 getClientPainter()
    {
        return sheetPainter;
    }

    public boolean isChartSheet()
    {
        return false;
    }

    /**
     * Returns the painter's rectangle itself, sized to the content area by computeLayout and
     * calculatePageCount.
     */
    public HZ getPrintRect()
    {
        return sheetPainter.N;
    }

    public HZ getPrintClipRect()
    {
        return printClipRect;
    }

    public com.mirafen.mvc.PrintInfo getPrintInfo()
    {
        return sheet.getPrintInfo();
    }

    public int getPageCount()
    {
        if( pageCount < 0 )
        {
            throw new AssertionError( "assertion:page count not initialized" );
        }

        return pageCount;
    }

    /**
     * Sets pageCount to 0 when there is nothing to print or the margins leave no room; otherwise
     * loops, cutting each print area into spans at the current scale, until the fit-to-page limits
     * are met or the scale cannot drop further.
     */
    public void calculatePageCount( com.mirafen.drawing.P_2 job )
    {
        if( sheetPainter == null )
        {
            throw new AssertionError();
        }

        if( printArea.getAreaCount() == 0 )
        {
            pageCount = 0;
            return;
        }

        computeLayout( job );

        if( contentRect.left >= contentRect.right ||
            contentRect.top >= contentRect.bottom )
        {
            pageCount = 0;
            return;
        }

        //assign the content rect as our layout rect
        sheetPainter.N.right = sheetPainter.m_colList.W =
            contentRect.right - contentRect.left;

        sheetPainter.N.bottom = sheetPainter.m_rowList.W =
            contentRect.bottom - contentRect.top;

        // Each pass rebuilds every page group from scratch, because a lower scale changes where
        // spans break.
        for(; ; )
        {
            int maxWidth = 0, maxHeight = 0;
            int totalPageCount = 0;

            pageGroups = new GE[ printArea.getAreaCount() ];

            //override the print titles on every relayout
            for( int i = 0; i < printTitles.getAreaCount(); i++ )
            {
                // Whole-row titles go to the row list and whole-column titles to the column list;
                // other title shapes are skipped.
                TArea area = printTitles.getArea(i);

                if( area.isWholeRows() )
                {
                    sheetPainter.m_rowList.C(area.getRow1(), area.getNrRows());
                }
                else if( area.isWholeCols() )
                {
                    sheetPainter.m_colList.C(area.getCol1(), area.getNrCols());
                }
            }

            for( int i = 0; i < printArea.getAreaCount(); i++ )
            {
                GE g;

                if( pageGroups[i] == null )
                {
                    g = pageGroups[i] = new GE();
                }
                else
                {
                    g = pageGroups[i];
                }

                TArea area = printArea.getArea(i);

                try
                {
                    // Columns of the area become the group's horizontal spans, rows its vertical
                    // spans; a CellException here is turned into an AssertionError.
                    collectSpans( sheetPainter.m_colList,
                                  g.Z, area.getCol1(), area.getCol2() );

                    collectSpans( sheetPainter.m_rowList,
                                  g.C, area.getRow1(), area.getRow2() );
                }
                catch( CellException ce )
                {
                    throw new AssertionError( "error in calculating print page count" );
                }

                // maxHeight and maxWidth track the most row spans and column spans needed by any
                // single area, which the fit limits are checked against.
                if( g.C.getSize() > maxHeight )
                {
                    maxHeight = g.C.getSize();
                }

                if( g.Z.getSize() > maxWidth )
                {
                    maxWidth = g.Z.getSize();
                }

                // Pages in a group are column spans times row spans, e.g. 3 column spans and 4 row
                // spans give 12 pages.
                g.I = g.Z.getSize() * g.C.getSize();
                totalPageCount += g.I;
            }

            // A fit limit below 1 means no limit on that axis. Example: fit width 1 and an area
            // needing 2 column spans at scale 100 lowers the scale to 99, calls F() and repeats;
            // once the scale reaches 10 the current count is accepted even if the limits are still
            // exceeded.
            if( sheetPainter.M > 10 &&
                sheet.T.m_bFitToPage &&
                ( ( sheet.T.m_iFitHeight >= 1 && maxHeight > sheet.T.m_iFitHeight ) ||
                  ( sheet.T.m_iFitWidth >= 1 && maxWidth > sheet.T.m_iFitWidth ) ) )
            {
                sheetPainter.M--;
                sheetPainter.F();
            }
            else
            {
                this.pageCount = totalPageCount;
                return;
            }
        }
    }

    /**
     * Requires 0 <= s <= e <= list.Q. Walks indices from s to e, skipping those for which list.I
     * is false, and for each span start records in entry the value of list.c.I() together with
     * list.X, the span's last index.
     */
    private void collectSpans( JE list, EE entry, int s, int e )
        throws CellException
    {
        if( s < 0 || e > list.Q || s > e )
        {
            throw new AssertionError();
        }

        list.C( e );
        while( s <= e )
        {
            if( !list.I( s ) )
            {
                s++;
                continue;
            }

            list.Z( s );
            list.K();
            entry.I( list.c.I(), list.X );

            // Scanning resumes after list.X; a value below s would mean no progress and an endless
            // loop, so it is rejected.
            if( list.X < s )
            {
                throw new AssertionError();
            }

            s = list.X + 1;
        }
    }

    /**
     * Lays out the view, prints the page and then the overlays with this sheet active, and
     * restores the previous sheet in the finally block even when printing throws.
     */
    public int print( com.mirafen.drawing.P_2 job, int pageNo, int pageId )
    {
        try
        {
            this.job.getView().layoutView();

            Sheet savedSheet = this.job.getView().getSheet();
            this.job.getView().setSheet( sheet );

            try
            {
                int r = printPage( job, pageNo, pageId );
                printOverlays( job, pageNo );
                return r;
            }
            finally
            {
                this.job.getView().setSheet( savedSheet );
            }
        }
        catch( Throwable t )
        {
            // Rethrows the same throwable unchanged.
            throw t;
        }
    }

    private void printOverlays( DC p, int pageNo )
    {
        java.util.Iterator<ZI_2> i = overlayPrinters.iterator();
        while( i.hasNext() )
        {
            ZI_2 op = i.next();
            op.print( p, pageNo );
        }
    }

    private int printPage( com.mirafen.drawing.P_2 job, int pageNo, int pageSN )
    {
        // Layout is recomputed for the given device so contentRect, pageHeight, pageRect and inset
        // match it before anything is drawn.
        computeLayout( job );

        // Depends on pageGroups from calculatePageCount.
        selectPage( pageNo );

        // Header text baseline sits at the header margin, clamped so it never goes above the page
        // top.
        int y = FI.inch2DevY( job, sheet.T.getHeaderMargin() );
        if( y < 0 )
        {
            y = 0;
        }

        // Total used for the &N code is the job's last page plus one.
        int nPages = this.job.getEndPage() + 1;
        drawHeaderFooterText( pageRect, true, y, sheet.T.F, pageSN, nPages );

        // Footer line is measured up from the page bottom and clamped to stay on the page.
        y = pageHeight - FI.inch2DevY( job, sheet.T.getFooterMargin() );

        if( y > pageHeight )
        {
            y = pageHeight;
        }

        drawHeaderFooterText( pageRect, false, y, sheet.T.J, pageSN, nPages );

        sheetPainter.I( 71 );

        // Block of printed cells, from the origin to one past the painter's column and row extents
        // A.
        HZ textRect =
            new HZ(
                0,
                0,
                sheetPainter.m_colList.A + 1,
                sheetPainter.m_rowList.A + 1 );

        int centerX = contentRect.left, centerY = contentRect.top;

        // Centring adds half the unused layout space, e.g. a layout width of 600 and a block width
        // of 400 shifts the block right by 100.
        if( sheet.T.m_bHCenter )
        {
            centerX += ( ( sheetPainter.N.right - textRect.right ) / 2 );
        }

        if( sheet.T.m_bVCenter )
        {
            centerY += ( ( sheetPainter.N.bottom - textRect.bottom ) / 2 );
        }

        // Moves the device origin so the cell block is drawn at the content corner plus any
        // centring offset.
        job.setViewportOrg( centerX, centerY );

        printClipRect.copy( textRect );

        // With headings shown, the clip starts at the lists' P positions instead of 0.
        if( sheet.T.isShowRowHeading() )
        {
            printClipRect.left = sheetPainter.m_colList.P;
        }

        if( sheet.T.isShowColHeading() )
        {
            printClipRect.top = sheetPainter.m_rowList.P;
        }

        sheetPainter.I( sheetPainter.N.left,
                           sheetPainter.N.top,
                           sheetPainter.N.getWidth(),
                           sheetPainter.N.getHeight() );

        // When grid lines or headings are shown, four strips are filled along the top, bottom,
        // left and right edges of the block; the horizontal ones are gridLeft thick and the
        // vertical ones gridRight wide, offset by half that size so they straddle the edge.
        if( sheet.T.isShowGridLines() ||
            sheet.T.isShowRowHeading() ||
            sheet.T.isShowColHeading() )
        {
            int startX = 0;
            int endX = 0;
            int startY = 0;
            int endY = 0;

            int gridRight = sheetPainter.D;
            int gridLeft = sheetPainter.F;
            int gridBottom = sheetPainter.J;
            int gridTop = sheetPainter.S;

            startX = textRect.left - gridRight / 2;
            startY = textRect.top - gridLeft / 2;
            endX = textRect.right - textRect.left + ( gridRight - gridBottom );
            endY = gridLeft;

            job.blackness( startX, startY, endX, endY );

            startX = textRect.left - gridRight / 2;
            startY = textRect.bottom - gridTop;
            endX = textRect.right - textRect.left + ( gridRight - gridBottom );
            endY = gridLeft;

            job.blackness( startX, startY, endX, endY );

            startX = textRect.left - gridRight / 2;
            startY = textRect.top - gridLeft / 2;
            endX = gridRight;
            endY = textRect.bottom - textRect.top + ( gridLeft - gridTop );

            job.blackness( startX, startY, endX, endY );

            startX = textRect.right - gridBottom;
            startY = textRect.top - gridLeft / 2;
            endX = gridRight;
            endY = textRect.bottom - textRect.top + ( gridLeft - gridTop );

            job.blackness( startX, startY, endX, endY );
        }

        return 0;
    }

    /**
     * Maps a page number counted across all groups to one group and one column span and row span.
     * Example: groups of 4 and 6 pages and pageNo 5 give group 1, local page 1.
     */
    private void selectPage( int pageNo )
    {
        if( sheetPainter == null )
        {
            throw new AssertionError();
        }

        int i = 0;
        while( pageNo >= pageGroups[i].I )
        {
            pageNo -= pageGroups[i].I;
            i++;
        }

        GE g = pageGroups[i];

        int copyColIdx, copyRowIdx;

        // Left to right runs across columns first: with 3 column spans, local page 4 gives column
        // 1, row 1; otherwise pages run down rows first, using the row span count.
        if( sheet.T.m_bLeftToRight )
        {
            copyColIdx = pageNo % g.Z.getSize();
            copyRowIdx = pageNo / g.Z.getSize();
        }
        else
        {
            copyColIdx = pageNo / g.C.getSize();
            copyRowIdx = pageNo % g.C.getSize();
        }

        AE s = g.Z.I( copyColIdx );
        sheetPainter.m_colList.Z( s.I );
        sheetPainter.m_colList.C( s.Z );

        s = g.C.I( copyRowIdx );
        sheetPainter.m_rowList.Z( s.I );
        sheetPainter.m_rowList.C( s.Z );
    }

    private void drawHeaderFooter(
        HZ r, boolean bHeader, boolean bCenterVertically, boolean bCenterSeen )
    {
        // Image clip is the given rectangle shrunk by the inset, then cut at the content area:
        // headers end at its top and footers start at its bottom.
        HZ clipRect = new HZ(
            r.left + inset,
            r.top + inset,
            r.right - inset,
            r.bottom - inset );

        // Images are looked up by position keys, L, C and R plus H for header or F for footer.
        QS sc = sheet.getHeaderFooterShapes();

        JC shapes[] = new JC[ 3 ];

        if( bHeader )
        {
            //default clipping for header images
            clipRect.bottom = contentRect.top;

            shapes[ 0 ] = sc.get( "LH" );
            shapes[ 1 ] = sc.get( "CH" );
            shapes[ 2 ] = sc.get( "RH" );

            drawHeaderFooterImage( clipRect, shapes, 0, bCenterSeen );
            drawHeaderFooterImage( clipRect, shapes, 1, bCenterSeen );
            drawHeaderFooterImage( clipRect, shapes, 2, bCenterSeen );
        }
        else
        {
            //default clipping for footer images
            clipRect.top = contentRect.bottom;

            shapes[ 0 ] = sc.get( "LF" );
            shapes[ 1 ] = sc.get( "CF" );
            shapes[ 2 ] = sc.get( "RF" );

            drawHeaderFooterImage( clipRect, shapes, 0, bCenterSeen );
            drawHeaderFooterImage( clipRect, shapes, 1, bCenterSeen );
            drawHeaderFooterImage( clipRect, shapes, 2, bCenterSeen );
        }
    }

    /**
     * Does nothing when the slot has no shape, the shape has no image or there is no image buffer.
     * The image's pixel size is treated as points and converted to device units.
     */
    private void drawHeaderFooterImage(
        HZ r, JC shapes[], int shapeIdx, boolean bCenterSeen )
    {
        JC s = shapes[ shapeIdx ];
        if( s == null || !s.hasImage() )
        {
            return;
        }

        DC p = sheetPainter.getDC();

        KZ buffer = s.getImageObj();
        if( buffer == null )
        {
            return;
        }

        T.GI img = new T.GI(buffer.getImageBuf(), buffer.getFormat());
        Image javaImg = img.getAWTImage();

        int imgWidth = FI.pts2DevX( p, javaImg.getWidth( null ) );
        int imgHeight = FI.pts2DevY( p, javaImg.getHeight( null ) );

        // A centre image is used only after an &C code; it is centred on the rectangle's midpoint
        // and kept inside it, e.g. edges 100 and 500 with width 100 give 250 to 350.
        if( shapeIdx == 1 && bCenterSeen )
        {
            int x = ( r.right + r.left ) / 2;

            int start = x - imgWidth / 2;
            int end = x + imgWidth / 2;

            if( start > r.left )
            {
                r.left = start;
            }

            if( end < r.right )
            {
                r.right = end;
            }
        }
        else if( shapeIdx == 0 )
        {
            int width = imgWidth, height = imgHeight;

            if( r.left + width < r.right )
            {
                r.right = r.left + width;
            }

            if( r.top + height < r.bottom )
            {
                r.bottom = r.top + height;
            }
        }
        else if( shapeIdx == 2 )
        {
            int x = r.right - imgWidth;
            int y = r.bottom - imgHeight;

            if( y > r.top )
            {
                r.top = y;
            }

            if( x > r.left )
            {
                r.left = x;
            }
        }

        ((T.U_2)p).drawImage(img, r);
    }

    /**
     * Parses an &-coded header or footer string into left, centre and right runs with their fonts,
     * draws each non-empty run aligned at y, then draws the matching images.
     */
    private void drawHeaderFooterText(
        HZ clipRect, boolean bHeader, int y, String s, int pageNo, int nPages )
    {
        // Page numbers count from the job's start page: auto numbering begins at 1, otherwise at
        // the sheet's start number, e.g. start page 2 and page 3 give 2 with auto numbering, or 11
        // with a start number of 10.
        pageNo -= ( job.getStartPage() );

        if( sheet.T.isAutoPageNumbering() )
        {
            pageNo++;
        }
        else
        {
            pageNo += sheet.T.getStartPageNumber();
        }

        // Parser comes from the book's group and is handed back by release at the end.
        VJ parser =
            sheet.getBook().getGroup().getStringParser( s );


        if( segments == null )
        {
            segments = new CharBuffer[ 3 ];
            segmentFonts = new MI[ 3 ];
        }

        // Each call starts every segment empty and set to a clone of the book's default font.
        for( int i = 0; i < 3; i++ )
        {
            segments[ i ] = new CharBuffer();
            segmentFonts[ i ] = new MI();
            segmentFonts[ i ].setFont(
                (Font)sheet.getBook().getDefaultFont().clone(
                    sheet.getBook().getNullCopyInfo()));
        }

        // bAppend stays true until a field or a literal & is emitted, after which formatting codes
        // are ignored until the next &L, &C or &R. Text goes to the centre segment until a section
        // code appears.
        char c;
        boolean bAppend = true;
        boolean bCenterSeen = false;
        int segment = 1;
        boolean bCenterVertically = false;

        // Fonts from an earlier header or footer must not carry over.
        pendingFont = null;
        currentFont = null;

        // A '\0' character marks the end of the string.
        while( ( c = parser.getNextChar() ) != '\0' )
        {
            switch( c )
            {
            default:
                appendText( segment, Character.toString( c ) );
                break;
            case '&':
                c = Character.toUpperCase( parser.getNextChar() );

                switch( c )
                {
                // An unknown code is re-read as a number giving the font size, stored as the
                // number times 20, e.g. &12 gives 240.
                default:
                    parser.backup();

                    if( parser.clipInt() && bAppend )
                    {
                        editableFont().m_nHeight = parser.m_nInt * 20;
                    }
                    break;
                // A trailing & is backed up so the outer loop sees the end marker.
                case '\0':
                    parser.backup();
                    break;
                case '&':
                    bAppend = false;
                    appendText( segment, "&" );
                    break;
                // &"name,style": text before a comma is the font name and text before the closing
                // quote is the style; the length passed to getString drops the delimiter. Only
                // Regular, Bold, Italic and Bold Italic change the font, in any letter case.
                case '"':
                    int startIdx = parser.m_nNext;
                    
                    while( ( c = parser.getNextChar() ) != '\0' )
                    {
                        if( c == ',' )
                        {
                            if( bAppend )
                            {
                                String fontName = parser.getString(startIdx, parser.m_nNext - startIdx - 1);
                                setFontName( fontName );
                            }
                            
                            startIdx = parser.m_nNext;
                        }
                        else if( c == '"' )
                        {
                            if( bAppend )
                            {
                                String fontStyle = parser.getString(startIdx, parser.m_nNext - startIdx - 1);
    
                                if( fontStyle.equalsIgnoreCase( "Regular" ) )
                                {
                                    setBold( false );
                                    setItalic( false );
                                }
                                else if( fontStyle.equalsIgnoreCase( "Bold" ) )
                                {
                                    setBold( true );
                                    setItalic( false );
                                }
                                else if( fontStyle.equalsIgnoreCase( "Italic" ) )
                                {
                                    setBold( false );
                                    setItalic( true );
                                }
                                else if( fontStyle.equalsIgnoreCase( "Bold Italic" ) )
                                {
                                    setBold( true );
                                    setItalic( true );
                                }
                            }
    
                            break;
                        }
                    }
                    break;
                // These codes are accepted and have no effect.
                case '+':
                case '-':
                    break;
                case 'E':
                case 'H':
                case 'O':
                case 'X':
                case 'Y':
                case 'Z':
                    break;
                // Left and right sections clear currentFont so toggles there start from the
                // default; the centre section keeps it and records bCenterSeen, which governs
                // image centring.
                case 'L':
                    bAppend = true;
                    segment = 0; //left
                    currentFont = null;
                    break;
                case 'C':
                    bAppend = true;
                    segment = 1;
                    bCenterSeen = true;
                    break;
                case 'R':
                    bAppend = true;
                    segment = 2;
                    currentFont = null;
                    break;
                // Toggle codes flip the last attached font's flag, or turn it on if no font has
                // been attached yet.
                case 'B':
                    if( bAppend )
                    {
                        setBold( currentFont != null ? !currentFont.m_bBold : true ) ;
                    }
                    break;
                case 'I':
                    if( bAppend )
                    {
                        setItalic( currentFont != null ? !currentFont.m_bItalic : true ) ;
                    }
                    break;
                case 'U':
                    if( bAppend )
                    {
                        setUnderline( currentFont != null ? !currentFont.m_bUnderline : true ) ;
                    }
                    break;
                case 'S':
                    if( bAppend )
                    {
                        setStrikeout( currentFont != null ? !currentFont.m_bStrikeout : true ) ;
                    }
                    break;
                // An optional signed offset follows, e.g. page 3 with &P+2 prints 5.
                case 'P':
                    int pageNumber = pageNo;

                    c = parser.getNextCharWithoutAdvance();
                    if( c == '+' || c == '-' )
                    {
                        if( parser.clipInt() )
                        {
                            pageNumber += parser.m_nInt;
                        }
                    }

                    appendText( segment, Integer.toString( pageNumber ) );
                    bAppend = false;
                    break;
                case 'N':
                    appendText( segment, Integer.toString( nPages ) );
                    break;
                // Current date is formatted with value format 14; the current time uses the
                // locale's preferred time format.
                case 'D':
                case 'T':
                    {
                        YI dateTime = new YI();
                        ValueFormat f;

                        if( c == 'D' )
                        {
                            dateTime.getDate( sheet.getBook().getGroup() );

                            dateTime.dateToNumber();
                            f = sheet.getBook().getValueFormat( 14 );
                        }
                        else
                        {
                            dateTime.getTime( sheet.getBook().getGroup() );

                            dateTime.timeToNumber( true );
                            f = sheet.getBook().getValueFormat(
                                    sheet.getBook().getGroup().getExtendedLocaleInfo()
                                    .getPreferredTimeFormatIndex( false ) );
                        }

                        DS value = new DS();
                        value.setValue( dateTime.m_nNumber );

                        NZ buffer = new NZ();
                        f.format( sheet.getBook().getGroup(),
                                      value, buffer );

                        appendText( segment, buffer.toString() );
                        bAppend = false;
                    }
                    break;
                // &F inserts the book name and &A the sheet name.
                case 'F':
                    appendText( segment, sheet.getBook().getName() );
                    bAppend = false;
                    break;
                case 'A':
                    appendText( segment, sheet.getName() );
                    bAppend = false;
                    break;
                case 'G':
                    bCenterVertically = true;
                    break;
                // Colour is read only when more than 6 characters remain: a sign two characters
                // ahead starts a tint value, then the colour is read from the code start as hex or
                // else as an integer, and the parser moves 6 characters past the start. Otherwise
                // the colour stays 0.
                case 'K':
                    int savedIdx = parser.m_nNext;
                    int tint = -1;
                    int color = 0;

                    if( parser.getNrCharsLeft() > 6 )
                    {
                        parser.m_nNext += 2;

                        char tmpChar = parser.getNextCharWithoutAdvance();
                        if( ( tmpChar == '-' || tmpChar == '+' ) &&
                            parser.clipInt() )
                        {
                            tint = parser.m_nInt;
                        }

                        parser.m_nNext = savedIdx;

                        //allow both hex and ints
                        if( parser.clipHex() )
                        {
                            color = parser.m_nInt;
                        }
                        else if( parser.clipInt() )
                        {
                            color = parser.m_nInt;
                        }

                        parser.m_nNext = savedIdx + 6;
                    }

                    if( tint != -1 )
                    {
                        int rgb = color;

                        K.H_2 colorshades = new K.H_2();
                        if( tint > 0 )
                        {
                            colorshades.add( K.W_2.TINT,
                                    tint / (double)( 0x00000000FF ) );
                        }
                        else if( tint < 0 )
                        {
                            tint = Math.abs( tint );
                            colorshades.add( K.W_2.SHADE,
                                    tint / (double)( 0x00000000FF ) );
                        }

                    }

                    // Font gets the colour paired with the palette's nearest index.
                    Palette palette = sheet.getBook().getPalette();

                    IZ paletteColor =
                        new IZ(
                            color,
                            palette.getNearestPaletteIndex( color, 0 ) );

                    Font font = editableFont();
                    font.setColor( paletteColor );
                    break;
                }

                break;
            }
        }

        // Each non-empty segment is drawn in the page rectangle less the inset; headers put the
        // top edge at y and add 0x10, footers put the bottom edge at y and add 0x40, and 0x100 is
        // always added.
        for( int i = 0; i < 3; i++ )
        {
            if( segments[ i ].getLength() != 0 )
            {
                HZ r = new HZ(
                    clipRect.left + inset,
                    clipRect.top + inset,
                    clipRect.right - inset,
                    clipRect.bottom - inset );

                long align = 0;
                switch( i )
                {
                default:
                case 0:
                    align = 1L; //left
                    break;
                case 1:
                    align = 2L; //center
                    break;
                case 2:
                    align = 4L; //right
                    break;
                }

                if( bHeader )
                {
                    r.top = y;
                    align |= 0x10L;
                }
                else
                {
                    r.bottom = y;
                    align |= 0x40L;
                }

                align |= 0x100L;

                sheetPainter.Q.drawText(
                    segments[ i ], r, align, segmentFonts[ i ] );
            }
        }

        // Images are drawn after the text, and need to know whether a centre section was seen.
        drawHeaderFooter(
            clipRect, bHeader, bCenterVertically, bCenterSeen );

        sheet.getBook().getGroup().release( parser );
    }

    /**
     * Lazily clones the current font, or the default when none is attached, so several codes in a
     * row edit one copy; the copy stays pending until appendText attaches it.
     */
    private Font editableFont()
    {
        if( pendingFont == null )
        {
            if( currentFont == null )
            {
                pendingFont = (Font)sheet.getBook().
                    getDefaultFont().clone( null );
            }
            else
            {
                pendingFont = (Font)
                    currentFont.clone( null );
            }
        }

        return pendingFont;
    }

    private void setBold( boolean b )
    {
        Font font = editableFont();
        font.setBold( b );
    }

    private void setItalic( boolean b )
    {
        Font font = editableFont();
        font.setItalic( b );
    }

    private void setUnderline( boolean b )
    {
        Font font = editableFont();
        font.m_bUnderline = b;
    }

    private void setStrikeout( boolean b )
    {
        Font font = editableFont();
        font.setStrikeout( b );
    }

    private void setFontName( String s )
    {
        // A name of "-" keeps the current font name.
        if( s == null || s.equals( "-" ) )
        {
            return;
        }

        Font font = editableFont();
        font.setName( s );
    }
    
    /**
     * When a font is pending it covers just the appended text, e.g. 5 existing characters plus
     * "abc" gives start 5 and length 3, and then becomes the current font.
     */
    private void appendText( int segment, String s )
    {
        if( s != null )
        {
            segments[ segment ].append( s );
            if( pendingFont != null )
            {
                int end = segments[ segment ].length();
                int start = end - s.length();
                segmentFonts[ segment ].setFont( pendingFont, start, end - start, end );
                currentFont = pendingFont;
                pendingFont = null;
            }
        }
    }

    /**
     * Converts printable size and margins from points to device units, clamps the content
     * rectangle to the page and sizes the painter's layout rectangle and list widths to it.
     * Example: printable width 800 with left and right margins of 50 gives a content width of 700.
     */
    private void computeLayout( com.mirafen.drawing.P_2 job )
    {
        inset = FI.inch2DevX( job, 0.75 );

        int printableWidth = FI.pts2DevX( job, this.job.getPrintableWidth() );
        pageHeight = FI.pts2DevY( job, this.job.getPrintableHeight() );

        pageRect.set( 0, 0, printableWidth, pageHeight );

        contentRect.left = FI.pts2DevX( job, this.job.getLeftMargin() );
        contentRect.top = FI.pts2DevY( job, this.job.getTopMargin() );
        contentRect.right =
            printableWidth - FI.pts2DevX( job, this.job.getRightMargin() );
        contentRect.bottom =
            pageHeight - FI.pts2DevY( job, this.job.getBottomMargin() );

        if( contentRect.left < 0 )
        {
            contentRect.left = 0;
        }

        if( contentRect.top < 0 )
        {
            contentRect.top = 0;
        }

        if( contentRect.right > printableWidth )
        {
            contentRect.right = printableWidth;
        }

        if( contentRect.bottom > pageHeight )
        {
            contentRect.bottom = pageHeight;
        }

        sheetPainter.I( job );
        sheetPainter.N.right = sheetPainter.m_colList.W =
            contentRect.right - contentRect.left;
        sheetPainter.N.bottom = sheetPainter.m_rowList.W =
            contentRect.bottom - contentRect.top;
    }

    /**
     * The DC must also be a P_2, or the cast throws ClassCastException.
     */
    public int getNumPages( DC dc )
    {
        return getNumPages( (P_2)dc );
    }
}
