/*
 * Static helpers for spreadsheet code: A1-style reference formatting, range checks that throw
 * FormulaParseException, opening URLs with a Basic Authorization header taken from their user
 * info, resolving file paths against a book's working file, mapping form control codes, a
 * sheet-index comparator and a per-view copy hint map. Most methods stand alone; formatColNr and
 * formatRowNr are the shared building blocks of every formatting method.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ShapeUtils;
import com.mirafen.spreadsheet.FormControlType;
import com.mirafen.spreadsheet.FormControlTypes;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CollationWeightTable;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Helpers extends Utilities implements
        ChartAccess, HelperConstants
{
    /**
     * One comparator instance is shared by all callers of getSheetIndexComparator.
     */
    private static Utilities.Comparator sheetIndexComparator = new SheetIndexComparator();

    /** The copy hint set on each drawing view for the copy under way. */
    private static final java.util.Map<com.mirafen.drawing.DrawingView, Integer> copyHints =
            new java.util.WeakHashMap<>();

    /** Sets the drawing view's copy hint and returns the one it had, 0 where none was set. */
    public static synchronized int setCopyHint(com.mirafen.drawing.DrawingView view, int hint)
    {
        // Weak keys let a drawing view that is otherwise unreachable drop out of the map; the
        // method is synchronized because WeakHashMap itself is not.
        Integer old = copyHints.put(view, hint);
        return old != null ? old : 0;
    }

    public static ComputeContext getCopyInfoForDrawing(Sheet src, Sheet dst)
    {
        ComputeContext cc = ShapeUtils.getCopyInfo(
                src.getDrawingImpl(),
                dst.getDrawingImpl());

        // Registers the new context on the source sheet as the copy context for the destination
        // sheet before handing it back.
        src.setDstCopy(dst, cc);
        return cc;
    }

    public static void formatSheetRCNr(Sheet sheet, int row1, int col1, int row2, int col2, boolean colAbs2,
            boolean rowAbs0, boolean colAbs1, boolean rowAbs2, boolean toRowZero, CharBuffer x)
    {
        // The name is quoted when any character is special by checkChar, so "My Sheet" becomes 'My
        // Sheet'! because of the space.
        boolean needsQuotes = checkchar(sheet.getName());
        
        if (needsQuotes) 
        {
            x.append('\'');
        }

        x.append(sheet.getName());
        
        if (needsQuotes) 
        {
            x.append('\'');
        }

        x.append('!');
        
        // The flag named rowAbs0 puts '$' before the first column letters and colAbs2 before the
        // first row number. Example: sheet Data, rows 0 to 4, columns 0 to 1, only rowAbs0 set,
        // gives Data!$A1:B5.
        if (rowAbs0) 
        {
            x.append('$');
        }

        formatColNr(col1, x);
        
        if (colAbs2) 
        {
            x.append('$');
        }

        x.append(row1 + 1);

        // A single cell prints without a second part unless toRowZero forces one.
        if ((row2 != row1) || (col2 != col1) || toRowZero)
        {
            x.append(':');
            
            if (rowAbs2) 
            {
                x.append('$');
            }

            formatColNr(col2, x);
            
            if (colAbs1) 
            {
                x.append('$');
            }

            x.append(row2 + 1);
        }
    }

    public static boolean checkChar(char c)
    {
        // True means the character forces quoting: anything other than a digit, a letter, '_',
        // '.', ':', '[' or ']'.
        return ((c < '0') || (c > '9')) && (!Character.isLetter(c))
                && c != '_' && c != '.'
                && c != ':'
                && c != '['
                && c != ']';
    }

    public static boolean checkchar(String str)
    {
        boolean flag = false;
        
        if (str != null)
        {
            // Scans from the end and stops at the first special character; a null or empty string
            // gives false.
            for (int i = str.length(); !flag && i-- > 0;)
            {
                flag = checkChar(str.charAt(i));
            }

        }
        return flag;
    }

    public static String formatRCNr(int row, int col, boolean flag)
    {
        CharBuffer sb = new CharBuffer();
        // One flag sets both the row and the column absolute: row 2, column 27, true gives $AB$3.
        formatRCNr(row, col, flag, flag, sb);
        return sb.toString();
    }

    public static void formatRCNr(int row, int col, boolean ra, boolean ca, CharBuffer buffer)
    {
        if (ca) 
            buffer.append('$');
        formatColNr(col, buffer);
        if (ra) 
            buffer.append('$');
        formatRowNr(row, buffer);
    }

    private static void formatColRowPart(int row1, int col1, boolean rowAbs, boolean colAbs, 
            boolean entireRows, boolean entireCols, CharBuffer buffer)
    {
        // Whole columns print without letters and whole rows without numbers, so each side omits
        // the part that spans everything.
        if (!entireCols)
        {
            if (colAbs)
                buffer.append('$');
            formatColNr(col1, buffer);
        }

        if (!entireRows)
        {
            if (rowAbs)
                buffer.append('$');
            formatRowNr(row1, buffer);
        }
    }

    public static void formatArea(
    		int row1,
    		int col1,
    		int row2,
    		int col2,
    		boolean rowAbs1,
    		boolean colAbs1,
    		boolean rowAbs2,
    		boolean colAbs2,
    		boolean appendSemicolonForRows,
    		CharBuffer buffer)
    {       
        // Whole rows are rows 0 to 1073741823 and whole columns 0 to 32767. Example: rows 0 to
        // 1073741823 over columns 2 to 3 formats as C:D.
        final boolean entireRows  = row1 == 0 && row2 == 1073741823;
        final boolean entireCols  = col1 == 0 && col2 == 32767;
        
        formatColRowPart(row1, col1, rowAbs1, colAbs1, entireRows, entireCols, buffer);

        // The appendSemicolonForRows flag forces the ':' and second part even for a single cell.
        if (row2 != row1 || col2 != col1 || appendSemicolonForRows)
        {
            buffer.append(':');
            formatColRowPart(row2, col2, rowAbs2, colAbs2, entireRows, entireCols, buffer);
        }
    }

    public static void formatArea(
            Sheet sheet,
            int row1,
            int col1,
            int row2,
            int col2,
            boolean rowAbs1,
            boolean colAbs1,
            boolean rowAbs2,
            boolean colAbs2,
            boolean appendSemicolonForRows,
            CharBuffer buffer)
    {
        final String name = sheet.getName();
        CollationWeightTable table = CollationWeightTable.getWeightTable(sheet.getBook().getGroup());
        // Quoting here follows the collation table of the book's group, not checkchar, and
        // concat3dPart is told whether quotes surround the name.
        boolean needSingleQuote = table.needsQuotes(name);
                
        if(needSingleQuote)
        {
            buffer.append('\'');
        }

        buffer.concat3dPart(table, sheet.getName(), needSingleQuote);
        
        if(needSingleQuote)
        {
            buffer.append('\'');
        }
            
        buffer.append('!');
        
        formatArea(row1, col1, row2, col2, rowAbs1, colAbs1, rowAbs2, colAbs2, appendSemicolonForRows, buffer); 
    }

    public static void formatRowNr(int row, CharBuffer buffer)
    {
        // Rows are zero-based inside, so row 0 prints as 1.
        buffer.append(row + 1);
    }

    public static void formatColNr(int il, CharBuffer sb)
    {
        int len = sb.m_nLength;
        // Writes the column in letters where 0 is A, 25 is Z and 26 is AA, inserting each higher
        // letter at the start position so text already in the buffer stays in front. Example: 702
        // appends A, then 702 / 26 - 1 = 26 inserts A, then 26 / 26 - 1 = 0 inserts A, giving AAA.
        sb.append((char)(65 + il % 26));

        while ((il = il / 26 - 1) >= 0)
        {
            sb.insert((char)(65 + il % 26), len);
        }
    }

    public static void checkCol(int col) throws FormulaParseException
    {
        // Valid columns are 0 to 16383; valid rows elsewhere are 0 to 1048575.
        if ((col < 0) || (col > 16383))
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkCols(int col1, int col2) throws FormulaParseException
    {
        // Checking only col1 from below and col2 from above is enough, since col1 <= col2 then
        // keeps both inside 0 to 16383.
        if ((col1 < 0) || (col2 > 16383) || (col1 > col2))
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkOffOnAuto(short val) throws FormulaParseException
    {
        // Only 0, 1 and 2 are accepted.
        if (val < 0 || val > 2)
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkOutlineLevel(int nOutlineLevel, boolean expandCollapseSymbol) throws FormulaParseException
    {
        // Levels from -7 to 7 pass when the expand/collapse symbol is set, otherwise only 0 to 7.
        if ((nOutlineLevel > 7) || (nOutlineLevel < (expandCollapseSymbol ? -7 : 0)))
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkRowAndCol(int row, int col) throws FormulaParseException
    {
        if ((row < 0) || (row > 1048575) || (col < 0) || (col > 16383))
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkRow(int row) throws FormulaParseException
    {
        if ((row < 0) || (row > 1048575))
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkRowsAndCols(int row1, int col1, int row2, int col2) throws FormulaParseException
    {
        // As in checkCols, the order tests together with one bound per side keep all four values
        // in range.
        if ((row1 < 0)
                || (row2 > 1048575) 
                || (col1 < 0)
                || (col2 > 16383) 
                || (row1 > row2)
                || (col1 > col2))
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkRows(int row1, int row2) throws FormulaParseException
    {
        if ((row1 < 0) || (row2 > 1048575) || (row1 > row2))
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static void checkShiftType(short shiftType) throws FormulaParseException
    {
        // Only shift types 1 to 4 are accepted.
        if (shiftType < 1 || shiftType > 4)
        {
            throw new FormulaParseException(FormulaParseException.eBadRC);
        }
    }

    public static boolean isUrlHttp(URL url)
    {
        String protocol = url.getProtocol();
        return protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https");
    }

    public static InputStream openHttpUrl(URL url) throws IOException
    {
        InputStream in = null;

        if (isUrlHttp(url))
        {
            // For http and https only; the connection is opened before the user info is read.
            URLConnection conn = url.openConnection();

            try
            {
                // Any Throwable from the reflective lookup, the invoke or the encoding is caught
                // and ignored, so the stream is still opened, just without an Authorization
                // header.
                final Method method =
                        url.getClass().getMethod("getUserInfo", null);

                if (method != null
                        && method.getReturnType().getName().equals("java.lang.String"))
                {
                    final Object value= method.invoke(url, null);

                    if (value != null)
                    {
                        final String userinfo = (String)value;

                        if (userinfo.length() > 0)
                        {
                            // User info "a:b" becomes the header value "Basic YTpi".
                            String base64Userinfo = base64Encode(userinfo);
                            conn.setRequestProperty("Authorization", "Basic " + base64Userinfo);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
            }

            in = conn.getInputStream();
        }

        // Returns null for a URL whose protocol is neither http nor https.
        return in;
    }

    /**
     * 
     * @param url - the url.
     * @return - the input stream.
     * @exception java.io.IOException problem opening stream
     */

    public static InputStream getInputStream(URL url) throws IOException
    {
        if (isUrlHttp(url))
        {
            // Only http and https go through openHttpUrl, so only they can receive the Basic
            // header.
            return openHttpUrl(url);
        }

        return url.openStream();
    }

    /**
     * The user information of a URL in the Base64 form that a Basic Authorization header carries.
     */
    private static String base64Encode(String text)
    {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String normalizePathForURL(String path)
    {
        // Only backslashes change: "C:\dir\f" becomes "C:/dir/f".
        return path.replace('\\', '/');
    }

    public static stream.ResourceLocator processFilePath(Book book, String path) throws IOException
    {
        try
        {
            // The normalized path is tried as a URL first; if it has no known protocol, the
            // original path is used as a file and is resolved against the book's working file when
            // one is set.
            URL url = new URL(normalizePathForURL(path));
            return stream.ResourceLocator.getARL(url);
        } catch (MalformedURLException exp) 
        {
            stream.ResourceLocator arl = stream.ResourceLocator.getARL(new File(path));
            // If book.getWorkingFile() is not null we should resolve the relative path
            return (book.getWorkingFile() != null) ? book.getWorkingFile().resolve(arl) : arl;

        }
    }

    public static FormControlType getEFormControl(short nControl) throws MissingImageMapException
    {
        // -1 means no control and gives null; 5 maps to the chart and 20 to the combo box, and any
        // other code throws.
        switch(nControl)
        {
        case -1:
            return null;
        case 5:
            return FormControlTypes.eControlChart;
        case 20:
            return FormControlTypes.eControlComboBox;
        default :
            throw new MissingImageMapException();
        }
    }

	public static Utilities.Comparator getSheetIndexComparator() {
		return sheetIndexComparator;
	}

	private static class SheetIndexComparator implements Utilities.Comparator
	{
		public int compare(Object o1, Object o2)
		{
			// Sheets of different books cannot be ordered, so this throws AssertionError whether
			// or not assertions are enabled; otherwise the subtraction orders sheets by index.
			if (((Sheet)o1).m_book != ((Sheet)o2).m_book)
				throw new AssertionError();
			return ((Sheet)o1).m_sheetIndex - ((Sheet)o2).m_sheetIndex;
		}
	}
}
