/*
 * Resolves structured table references in formula text into plain cell areas. The tables of every
 * sheet are gathered into a name list and a name-to-Table map, which each lookup reads and clear()
 * empties. cvtNams2Range rewrites a whole formula string, replacing each table name plus its
 * bracketed argument with an area on the table's sheet, then tries one leftover bracketed column
 * name. cvtNams33Range instead parses a single argument list into the public fields, and
 * getListArea combines them with the table's location into a TArea.
 */
package com.mirafen.ss;

import com.mirafen.RangeRef;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.StringParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TableReferenceResolver
{
    /**
     * Table names in the order cvtNams2Range and resolveColumnRef try them; resolveColumnRef
     * assumes each name is a key of tableMap.
     */
    private ArrayList     tableList;
    /**
     * Maps each table name to its Table; when tables overlap, the cell searches return whichever
     * the map's iteration meets first.
     */
    private HashMap       tableMap;

    /**
     * Outputs of cvtNams33Range: the table's index, the column mode (0 all columns, 1 one or none
     * named, 2 a range), the summed row flags, and 0-based first and last column offsets where -1
     * means unset.
     */
    public int            listIndex;
    public int            columns;
    public int            rowType;
    public int            colFirst;
    public int            colLast;

    public TableReferenceResolver( Book book )
    {
        // Each sheet's list objects append their names and tables to the same temporary
        // collections, so all sheets end up in one list and one map.
        int n = book.getSheetCount();
        ArrayList tmpTableList = new ArrayList();
        HashMap tmpTableMap = new HashMap();
        for ( int i = 0; i < n; i++ )
        {
            book.getSheetImpl( i ).getListObjects().getNameMaps( tmpTableList, tmpTableMap );
        }
        this.tableList = tmpTableList;
        this.tableMap = tmpTableMap;
    }

    public TableReferenceResolver( ArrayList range2TableList, HashMap range2TableMap )
    {
        // Keeps the caller's own collections, so clear() empties them for the caller as well.
        this.tableList = range2TableList;
        this.tableMap = range2TableMap;
    }

    public void clear()
    {
        // Both fields are nulled after emptying, so hasTables then returns false and the methods
        // that read tableMap must not be called again.
        if ( this.tableList != null )
        {
            this.tableList.clear();
            this.tableList = null;
        }
        if ( this.tableMap != null )
        {
            this.tableMap.clear();
            this.tableMap = null;
        }
    }

    /**
     * True when a table on this same sheet object covers the cell, all bounds inclusive; a null
     * sheet never matches. For a table on rows 2..9 and columns 1..4, cell (9,4) is inside and
     * (10,4) is not.
     */
    public boolean isContainCell( Sheet sheet, int row, int col )
    {
        Iterator<Table> iterator = tableMap.values().iterator();
        while ( iterator.hasNext() )
        {
            Table table = iterator.next();
            RangeRef location = table.getLocation();
            Sheet ws = table.getWorksheet();
            if ( ( location.getRow1() <= row )
                && ( location.getCol1() <= col )
                && ( location.getRow2() >= row )
                && ( location.getCol2() >= col ) )
            {
                if ( ws != null && sheet != null && sheet == ws )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isContainCell, but returns the covering table, or null when none covers the
     * cell.
     */
    public Table getTable( Sheet sheet, int row, int col )
    {
        Iterator<Table> iterator = tableMap.values().iterator();
        while ( iterator.hasNext() )
        {
            Table table = iterator.next();
            RangeRef location = table.getLocation();
            Sheet ws = table.getWorksheet();
            if ( ( location.getRow1() <= row )
                && ( location.getCol1() <= col )
                && ( location.getRow2() >= row )
                && ( location.getCol2() >= col ) )
            {
                if ( ws != null && sheet != null && sheet == ws )
                {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Linear search over all tables for the one whose getIndex equals index; null if none does.
     */
    public Table getTable( int index )
    {
        Iterator<Table> iterator = tableMap.values().iterator();
        while ( iterator.hasNext() )
        {
            Table table = iterator.next();
            if ( table.getIndex() == index )
            {
                return table;
            }
        }
        return null;
    }

    public boolean hasTables()
    {
        // Reads the name list, not the map.
        return ( this.tableList != null && this.tableList.size() > 0 );
    }

    public Table getTable( String name )
    {
        return (Table) this.tableMap.get( name );
    }

    /**
     * Rewrites formula text so structured references become area text. Each occurrence of a table
     * name for which the parser finds a later '[' is replaced, together with its bracketed
     * argument, by an area on the table's sheet, and the parser is reinitialized on every
     * rewritten string so positions stay valid. An occurrence without a bracket is kept. row is
     * the current row, used by #This Row and @.
     */
    public String cvtNams2Range( StringParser cParser, int row, int col )
    {
        CharBuffer sbOut = new CharBuffer();
        String strIn = cParser.toString();
        String cTableName;
        String cTableArgument;
        String cColumnName;
        Sheet sheet;
        RangeRef rangeRef;
        int iNameFound;
        // Replace any tablename with its rng equivalent
        Iterator<String> it;
        for ( it = tableList.iterator(); it.hasNext(); /* inc statement */)
        {
            cTableName = it.next();
            int iNext = 0;
            // Replace all occurrences of the table name
            while ( ( iNext = strIn.indexOf( cTableName, iNext ) ) != -1 )
            {
                // Clear the sb, so it is ready to receive the new string
                sbOut.clear();
                // indexOf resumes from the last match, so a name with no bracketed argument is
                // stepped over.
                Table table = ( Table ) tableMap.get( cTableName );
                if ( table != null )
                {
                    sheet = table.getWorksheet();
                    rangeRef = table.getLocation();
                }
                else
                {
                    // A listed name with no map entry ends all conversion and returns the text as
                    // rewritten so far.
                    return strIn;
                }
                // move to where the table name starts
                cParser.advanceTo( iNext );
                // match the table name, then look for its bracketed argument
                cParser.clipString( cTableName );
                // iNameFound serves as the length of the prefix kept in front of the replacement.
                iNameFound = cParser.m_nFound;
                cParser.advanceTo( cParser.m_nNext );
                int iArgStart, iArgEnd, iSemiColon;
                iArgStart = cParser.findChar( ( short ) '[' );
                // See if found
                if ( iArgStart >= 0 )
                {
                	// findClosingBracket moves the parser, so its position is saved here and
                	// restored before the comma search.
                	int ii = cParser.m_nNext;
                	// find where the argument-string ends
                    iArgEnd = findClosingBracket( cParser, iArgStart, iArgStart, 1 );
                    // reset to where we started
                    cParser.advanceTo( ii );
                    iSemiColon = cParser.findChar( ( short ) ',' );
                    // A comma past the closing bracket belongs to later formula text, not to this
                    // argument.
                    if ( iSemiColon > iArgEnd )
                    {
                        iSemiColon = -1;
                    }

                    sbOut.append( cParser.getString( 0, iNameFound ) );
                    if ( iSemiColon != -1 ) // row specifier and column
                    {
                        // The offsets assume the compact form Name[[arg],[column]] with no spaces:
                        // for Tbl[[#This Row],[Amt]] they yield #This Row and Amt, the texts
                        // inside the two inner bracket pairs.
                        cTableArgument = cParser.getString( iArgStart + 2, iSemiColon - 3 - iArgStart );
                        cColumnName = cParser.getString( iSemiColon + 2, iArgEnd - 3 - iSemiColon );
                        int iRow = 0, iCol=0;
                        int iRows, iCols;
                        if ( cTableArgument.equalsIgnoreCase( "#This Row" )
                            || cTableArgument.equalsIgnoreCase( "@" ) )
                        {
                            // #This Row and @ take the caller's row; the result is one cell, the
                            // named column on that row.
                            iRow = row;
                        }
                        // columnIndex gives an offset inside the table, so the table's first
                        // column is added to get a sheet column.
                        iCol = columnIndex( table, cColumnName ) + rangeRef.getCol1();
                        iRows = iRow;
                        iCols = iCol;
                        String r1_c1 = formatSheetArea( sheet, iRow, iCol, iRows, iCols );
                        sbOut.append( r1_c1 );
                    }
                    else // row specifier only
                    {
                        int iRow = 0, iRows = 0;
                        int iCol = 0, iCols = 0;
                        boolean totals = table.isTotalRowShown();
                        String s = cParser.getString( iArgStart + 1, iArgEnd-1 - iArgStart );
                        if ( s.equalsIgnoreCase( "#This Row" ) || s.equalsIgnoreCase( "@" ) )
                        {
                            iRows = row;
                            iRow = row;
                            iCol = rangeRef.getCol1();
                            iCols = rangeRef.getCol2();
                        }
                        else if ( s.equalsIgnoreCase( "#All" ) )
                        {
                            iRow = rangeRef.getRow1();
                            iRows = rangeRef.getRow2();
                            iCol = rangeRef.getCol1();
                            iCols = rangeRef.getCol2();
                        }
                        else if ( s.equalsIgnoreCase( "#Data" ) )
                        {
                            // #Data skips the header row and, only when isTotalRowShown is set,
                            // the last row: a table on rows 2..10 with totals gives rows 3..9.
                            iRow = rangeRef.getRow1() + 1;
                            iCol = rangeRef.getCol1();
                            iCols = rangeRef.getCol2();
                            if ( totals )
                            {
                                iRows = rangeRef.getRow2() - 1;
                            }
                            else
                            {
                                iRows = rangeRef.getRow2();
                            }
                        }
                        else if ( s.equalsIgnoreCase( "#Headers" ) )
                        {
                            iRow = rangeRef.getRow1();
                            iRows = rangeRef.getRow1();
                            iCol = rangeRef.getCol1();
                            iCols = rangeRef.getCol2();
                        }
                        else if ( s.equalsIgnoreCase( "#Totals" ) )
                        {
                            iRow = rangeRef.getRow2();
                            iRows = rangeRef.getRow2();
                            iCol = rangeRef.getCol1();
                            iCols = rangeRef.getCol2();
                        }
                        String r1_c1 = formatSheetArea( sheet, iRow, iCol, iRows, iCols );
                        sbOut.append( r1_c1 );
                    }
                    // Appends the text after the closing bracket; iNext is left unchanged, so the
                    // next search starts where this name began in the new string.
                    sbOut.append( cParser.getString( iArgEnd + 1, cParser.m_nLength-iArgEnd -1  ) );
                    strIn = sbOut.toString();
                    cParser.init( strIn );
                }
                else
                {
                    iNext += cTableName.length();
                }
            }
        }
        // Check if there is addition resolution needed
        int iTempArgStart;
        // A second pass tries only the first '[' the parser finds, resolving its text as a column
        // name through resolveColumnRef.
        iTempArgStart = cParser.findChar( ( short ) '[' );
        // See if found
        if ( iTempArgStart >= 0 )
        {            
        	int ii = cParser.m_nNext;
            // find where the argument-string ends
            int iArgEnd = findClosingBracket( cParser, iTempArgStart, iTempArgStart, 1 );
            if ( iArgEnd != -1 )
            {
                String cTableColumn = cParser.getString( iTempArgStart + 1, iArgEnd - 1 - iTempArgStart );
                String s = resolveColumnRef( cTableColumn, row );
                // Null means no table has that column, and the text stays as it was.
                if ( s != null )
                {
                    sbOut.clear();
                    sbOut.append( cParser.getString( 0, iTempArgStart ) );
                    sbOut.append( s );
                    sbOut.append( cParser.getString( iArgEnd + 1, cParser.m_nLength  - iArgEnd - 1  ) );
                    strIn = sbOut.toString();
                    cParser.init( strIn );
                }
            }
        }
        return strIn;
    }

    /**
     * Finds the first table in list order with a column of this name, ignoring case and without
     * unescaping, whichever table actually holds row. From a table's last row, when totals exist,
     * it returns that column's data span with no sheet; otherwise the single cell on row. For a
     * table on rows 2..10 with totals, row 10 gives rows 3..9 of the column.
     */
    private String resolveColumnRef( String s, int row )
    {
        Iterator it;
        for ( it = tableList.iterator(); it.hasNext(); /* inc statement */)
        {
            String cTableName = ( String ) it.next();
            Table table = (Table) tableMap.get( cTableName );
            RangeRef location = table.getLocation();
            String name = table.getName();
            boolean totalRowShown = table.isTotalRowShown() || table.getTotalRowCount() > 0;
            Sheet ws = table.getWorksheet();
            ArrayList tableColumnList = table.getColumns();
            for ( int i=0; i<tableColumnList.size();i++ )
            {
                TableColumn tableColumn = (TableColumn) tableColumnList.get( i );
                if ( tableColumn.getName().equalsIgnoreCase( s ) )
                {
                    int column = i + location.getCol1();
                    if ( totalRowShown && row == location.getRow2() )
                    {
                        return formatArea( location.getRow1() + 1, column, location.getRow2() - 1, column );
                    }
                    return formatSheetArea( ws, row, column, row, column );
                }
            }
        }
        return null;
    }

    /**
     * Returns the 0-based position of the column whose name equals the unescaped name, ignoring
     * case; a name with no match gives 0, the same as the first column.
     */
    private int columnIndex(Table table, String tableColumnName )
    {
        RangeRef location = table.getLocation();
        String name = unescapeName( tableColumnName );
        String tableName = table.getName();
        boolean totalRowShown = table.isTotalRowShown();
        Sheet ws = table.getWorksheet();
        ArrayList tableColumnList = table.getColumns();
        int columnStartIndex = location.getCol1();
        for ( int i=0; i<tableColumnList.size();i++ )
        {
            TableColumn tableColumn = (TableColumn) tableColumnList.get( i );
            String s2 = tableColumn.getName();
            if ( s2.equalsIgnoreCase( name ) )
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Drops each quote that escapes the next character and keeps that character literally, so Q'#1
     * becomes Q#1 and '' becomes '; a quote in last position is kept.
     */
    private static String unescapeName( String str )
    {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < str.length(); i++ )
        {
            char ch = str.charAt( i );
            if ( ch == '\'' && i + 1 < str.length() )
            {
                ch = str.charAt( ++i );
                if ( ch == '[' || ch == ']' || ch == '#' || ch == '\'' )
                {
                    sb.append( ch );
                }
                else
                {
                    sb.append( ch );
                }
            }
            else
            {
                sb.append( ch );
            }
        }
        return sb.toString();
    }

    /**
     * Returns the escaped name of the column at 0-based index col; col must be below the column
     * count, or ArrayList.get throws.
     */
    public String getColName( Table table, int col )
    {
        ArrayList col2 = table.getColumns();
        if (col >= col2.size() )
        {
            col = col+0;
        }
        TableColumn tableColumn = (TableColumn) col2.get( col );
        String name = tableColumn.getName();
        return escapeName( name );
    }

    /**
     * Puts a quote before each [, ], # and ', the inverse of unescapeName: Q#1 becomes Q'#1.
     */
    private static String escapeName( String str )
    {
        StringBuilder sb = new StringBuilder();
        for ( char ch : str.toCharArray() )
        {
            if ( ch == '[' || ch == ']' || ch == '#' || ch == '\'' )
            {
                sb.append( '\'' );
            }
            sb.append( ch );
        }
        return sb.toString();
    }

    /**
     * Returns the position of the ']' closing the '[' at iArgStart. It finds the next '[' after
     * iArgStart and the next ']' after iArgEnd; when that '[' comes first, the nested pair is
     * skipped by recursing from it. For [[#All],[Amt]] both inner pairs are skipped in turn and
     * the outer ']' is returned. The parser is left moved.
     */
    private int findClosingBracket( StringParser cParser, int iArgStart, int iArgEnd, int nest )
    {
        ++iArgStart;
        cParser.advanceTo( iArgStart );
        short x = ( short ) '[';
        int iNextStart = cParser.findChar( x );
        ++iArgEnd;
        cParser.advanceTo( iArgEnd );
        int iNextEnd = cParser.findChar( ( short ) ']' );
        if ( iNextStart < iNextEnd && iNextStart != -1 )
        {
            iNextEnd = findClosingBracket( cParser, iNextStart, iNextEnd, nest++ );
        }
        return iNextEnd;
    }

    /** Formats an area reference without a sheet. */
    private static String formatArea( int r1, int c1, int r2, int c2 )
    {
        CharBuffer sb = new CharBuffer();
        Helpers.formatArea( 
                r1, c1, r2, c2, 
                false, false, false,
                false, false, sb);
        return sb.toString();
    }

    /** Formats an area reference on the given sheet. */
    private static String formatSheetArea( Sheet sheet, int r1, int c1, int r2, int c2 )
    {
        CharBuffer sb = new CharBuffer();
        Helpers.formatArea( sheet, r1, c1, r2, c2, 
                false,
                true, false, 
                true, false, sb );
        return sb.toString();
    }

    /**
     * Trims and removes one enclosing pair of brackets, so [Amt] gives Amt; trimmed text of two
     * characters or fewer, such as [], is returned as is.
     */
    private String clipString( String value )
    {
        String text = value.trim();
        int n = text.length();
        if ( ( n > 2 ) && ( text.charAt( 0 ) == '[' ) && ( text.charAt( n - 1 ) == ']' ) )
        {
            text = text.substring( 1, n - 1 );
        }
        return text;
    }

    /**
     * Parses one comma-separated argument list from the parser's start, records the result in the
     * public fields, then delegates to getListArea. Row keywords add flags, #All 1, #Headers 2,
     * #Data 4, #Totals 8, #This Row and @ 16, so [#Data],[#Totals] gives 12. A name:name argument
     * sets a column range, any other non-empty name one column, and an empty argument selects all
     * columns.
     */
    public TArea cvtNams33Range( Table table, StringParser cParser, int iRow, int iCol )
    {
        String  sIn = cParser.toString();
        String  s = null;
        CharBuffer sb = new CharBuffer();
        int     iNext = 0;
        int     iLast = 0;
        int     iNum = 0;
        //  get list number
        listIndex = table.getIndex();
        //  for each argument
        rowType = 0;
        columns = 1;
        colFirst = -1;
        colLast = -1;
        sb.clear();
        cParser.advanceTo( iNext );
        do
        {
            ++iNum;
            // Find name until delimeter
            iNext = cParser.findChar( ( short ) ',' );
            // iLast, the characters left, is the length used when no further comma exists.
            iLast = cParser.m_nLength - cParser.m_nNext;
            if ( iNext != -1 )
            {
                s = cParser.getString( iNext - cParser.m_nNext );
            }
            else
            {
                s = cParser.getString(iLast);
            }
            int n = s.indexOf( ':' );
            // n > 0 needs text before the colon, so a leading colon is read as part of a single
            // name.
            if ( n > 0 ) 
            {
                columns = 2;
                String s1 = clipString( s.substring( 0, n ) );
                int counter1 = columnIndex( table, s1  );
                colFirst = counter1;
                s1 = clipString( s.substring( n + 1 ) );
                int counter2 = columnIndex( table, s1 );
                colLast = counter2;                
            }
            else
            {
                String value2 = clipString( s );
                if ( value2.equalsIgnoreCase( "#This Row" ) == true )
                {
                    rowType += 16;
                }
                else if ( value2.equalsIgnoreCase( "@" ) == true )
                {
                    rowType += 16;
                }
                else if ( value2.equalsIgnoreCase( "#All" ) == true )
                {
                    ++rowType;
                }
                else if ( value2.equalsIgnoreCase( "#Data" ) == true )
                {
                    rowType += 4;
                }
                else if ( value2.equalsIgnoreCase( "#Headers" ) == true )
                {
                    rowType += 2;
                }
                else if ( value2.equalsIgnoreCase( "#Totals" ) == true )
                {
                    rowType += 8;
                }
                else if ( value2.length() > 0 )
                {
                    int counter3 = columnIndex( table, value2  );
                    colFirst = counter3;
                    colLast = colFirst;
                }
                else
                {
                    rowType += 0;
                    columns = 0;
                }
            }
            cParser.skip( 1 );
        } while ( cParser.atEnd() == false );
        // A lone #Headers or #Totals argument takes the full table width.
        if ( iNum == 1 )
        {
            if ( ( rowType == 2 ) || ( rowType == 8 ) )
            {
                columns = 0;
            }
        }
        return getListArea( table, columns, rowType, iRow );
    }

    /**
     * Turns the table location, the column mode and the summed row flags into an area. columns and
     * rowType are arguments, but colFirst and colLast come from the fields, so a direct call uses
     * whatever the last cvtNams33Range left there.
     */
    public TArea getListArea( Table table, int columns, int rowType, int iRow )
    {
        Sheet sheet = table.getWorksheet();
        RangeRef rangeRef = table.getLocation();
        boolean rowStripes  = table.isRowStripes();
        boolean colStripes  = table.isColumnStripes();
        boolean totalRowShown = table.isTotalRowShown() || table.getTotalRowCount() > 0;
        
        TArea area = new TArea();
        int iRow1 = 0;
        int iCol1 = -1;
        int iRow2 = 0;
        int iCol2 = -1;
        iCol1 = rangeRef.getCol1();
        iCol2 = rangeRef.getCol2();
        if ( rowType == 0 || rowType == 4 )
        {
            // The header row is always skipped. The last row is dropped
            // when totals are shown, with getTotalRowCount counted too.
            iRow1 = rangeRef.getRow1() + 1;
            iRow2 = totalRowShown ? rangeRef.getRow2() - 1 : rangeRef.getRow2();
        }
        else if ( rowType == 1 )
        {
            iRow1 = rangeRef.getRow1();
            iRow2 = rangeRef.getRow2();
        }
        else if ( rowType == 2 )
        {
            iRow1 = rangeRef.getRow1();
            iRow2 = rangeRef.getRow1();
        }
        else if ( rowType == 6 )
        {
            // 6 is #Headers plus #Data: from the header row down to the last data row.
            iRow1 = rangeRef.getRow1();
            iRow2 = totalRowShown ? rangeRef.getRow2() - 1 : rangeRef.getRow2();
        }
        else if ( rowType == 8 )
        {
            iRow1 = rangeRef.getRow2();
            iRow2 = rangeRef.getRow2();
        }
        else if ( rowType == 12 )
        {
            // 12 is #Data plus #Totals: from below the header row to the last row.
            iRow1 = rangeRef.getRow1() + 1;
            iRow2 = rangeRef.getRow2();
        }
        else if ( rowType == 16 )
        {
            // 16, #This Row, is the only case that reads iRow.
            iRow1 = iRow;
            iRow2 = iRow;
        }
        else
        {
            System.out.println( "rowTypeN0" );
        }
        // columns 0 forces the full width, and an unset colFirst or colLast falls back to the
        // table's first or last column.
        if ( columns == 0 )
        {
            colFirst = 0;
            colLast = rangeRef.getCol2() - rangeRef.getCol1();
        }
        if ( colFirst == -1 )
        {
            colFirst = 0;
        }
        if ( colLast == -1 )
        {
            colLast = rangeRef.getCol2() - rangeRef.getCol1();
        }
        //Account for the listcolumn
        iCol1 = rangeRef.getCol1() + colFirst;
        iCol2 = rangeRef.getCol1() + colLast;
        area.set( iRow1, iCol1, iRow2, iCol2 );
        return area;
    }

}
