/*
 * Stores a link target (a type code, a link string and an optional tool tip) and ties it to one or
 * more rectangular sheet areas, each kept as an Anchor inside an AnchorRegion. New areas are
 * merged with this link's anchors that overlap or touch them: those anchors are deleted, coalesced
 * with the new rectangle and reinserted, while removing an area either drops an exact match or
 * subtracts it and reinserts what is left. Static string helpers split fragments and bracketed
 * names, normalise separators, and resolve relative file paths and URLs against the book's
 * hyperlink base or the book's own folder; getQualifiedLink uses them. The inner classes handle
 * copy and delete callbacks for anchors, walk the sheet's anchor index filtered to this link,
 * expose lock-wrapped getters, and map type names to codes.
 */
package sheet.hyperlink;

import com.mirafen.CellException;
import com.mirafen.paint.RectangleIndex;
import com.mirafen.ss.AreaAnchor;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.CopyInfo;
import com.mirafen.spreadsheet.Helpers;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.StringHelper;
import com.mirafen.util.UndoContext;
import com.mirafen.util.SortableList;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 *  Hyperlink represents a target associated with a Sheet area. A hyperlink can
 *  be active for a set of sheet areas, each represented by an
 *  {@link Anchor Anchor}. We refer to the Anchor as the "active area".
 *
 *  <p> Copying active areas enables links to be propagated through copy
 *  paste.</p>
 */
public class Hyperlink extends ObjectBase implements hyperlink.Hyperlink {
    /**
     * Reusable work rectangle shared by Anchor.cloneAtOffset and getParentAnchor; each use
     * overwrites it before reading, so it carries nothing between calls.
     */
    private final TArea scratchArea = new TArea();
    private final Sheet sheet;
    /**
     * The set of active areas; callers cast its areas to Anchor because createNewArea below builds
     * Anchor instances.
     */
    private final AnchorRegion anchorRegion;

    /**
     * Type code 0 to 5, as listed in HyperlinkTypeMap; getQualifiedType folds these into four
     * categories.
     */
    private int type;
    private String linkString;
    private String toolTip;
    /**
     * Built lazily by getAPI and not serialised.
     */
    private transient API api;

    /**
     * Leaves the area set empty, the type 0 and both strings null; newInstance and the anchor
     * clones fill it afterwards through copy.
     */
    protected Hyperlink(Sheet sheet) {
        this.sheet = sheet;
        this.anchorRegion = new AnchorRegion();
    }

    /**
     * The area is set before the strings, and initCellText runs last because it writes linkString
     * into the top-left cell of the bounds.
     */
    public Hyperlink(Sheet sheet, int row1, int col1, int row2, int col2, int type, String linkString, String toolTip) {
        this(sheet);
        setArea(row1, col1, row2, col2);
        this.type = type;
        this.linkString = linkString;
        this.toolTip = toolTip;
        initCellText();
    }

    /**
     * Uses the destination sheet when undoing or copying between sheets, otherwise this link's
     * sheet; the result is empty until copy is called on it.
     */
    public CopyableNode newInstance(UndoContext undoContext) {
        CopyInfo copyContext = (CopyInfo) undoContext;
        Sheet sheet = copyContext.isUndo() || copyContext.isCopyBetweenSheets()? copyContext.getDstSheet() : getSheet();
        return new Hyperlink(sheet);
    }

    /**
     * Takes the strings and type from the other link and copies its anchor region through the
     * region's own copy.
     */
    public void copy(ArrayValue object, UndoContext si) {
        Hyperlink other = (Hyperlink) object;
        type = other.type;
        linkString = other.linkString;
        toolTip = other.toolTip;
        anchorRegion.copy(other.anchorRegion, si);
        super.copy(object, si);
    }

    /**
     * Only type, link string and tool tip are compared, so two links over different areas are
     * equal.
     */
    public boolean equals(ArrayValue object) {
        Hyperlink other = (Hyperlink) object;
        return type == other.type && StringHelper.equals(linkString, other.linkString) && StringHelper.equals(toolTip, other.toolTip);
    }

    public Sheet getSheet() {
        return sheet;
    }

    private final int areaCount() {
        return anchorRegion.getAreaCount();
    }

    private TArea getArea(int index) {
        return anchorRegion.getArea(index);
    }

    protected boolean intersectsArea(int row1, int col1, int row2, int col2) {
        return anchorRegion.intersects(row1, col1, row2, col2);
    }

    /**
     * Returns only the first stored area; other areas of a multi-area link are reached through the
     * region.
     */
    public Anchor getAnchor() {
        return (Anchor) getArea(0);
    }

    public TAreaConst getBounds() {
        return anchorRegion.getBounds();
    }

    /**
     * The old bounds are removed before the new bounds are added, so the new rectangle merges only
     * with anchors that survive the removal; the link is then registered with the sheet again.
     */
    protected void replaceBounds(TAreaConst bounds) {
        remove(getBounds());
        add(bounds);
        getSheet().addHyperlink(this);
    }

    /**
     * Returns the text after the last '#', or null when there is no '#' or nothing follows it:
     * "a.xls#Sheet1!A1" gives "Sheet1!A1", "a.xls#" gives null.
     */
    protected static String getFragment(String s) {
        String ret;
        int i = s.lastIndexOf("#");
        if (i < 0) return null;

        ret = s.substring(i + 1);
        return ret.length() < 1 ? null : ret;
    }

    /**
     * Text between the first '[' and the first ']'; null when either is missing, the brackets are
     * empty, or ']' comes first (j - i is then negative). "[b.xls]Sheet1!A1" gives "b.xls", "[]A1"
     * gives null.
     */
    protected static String getBracketedName(String s) {
        int i = s.indexOf("[");
        if (i < 0) return null;

        int j = s.indexOf("]");
        if (j < 0 || (j - i) <= 1) return null;

        return s.substring(i + 1, j);
    }

    /**
     * "[b.xls]Sheet1!A1" becomes "Sheet1!A1"; strings without a valid bracketed name are returned
     * as they are.
     */
    private static String stripBracketName(String s) {
        return getBracketedName(s) == null ? s : s.substring(s.indexOf("]") + 1);
    }

    /**
     * Text before the last '#', the whole string when there is none, and null when '#' is the
     * first character: "a.xls#A1" gives "a.xls", "#A1" gives null.
     */
    public static String getFileName(String s) {
        int i = s.lastIndexOf("#");
        if (i < 0) return s;
        String ret = s.substring(0, i);
        return ret.length() < 1 ? null : ret;
    }

    /**
     * Rescans from the start after each replacement; equal old and new strings return the input at
     * once. Example: "a\b\c" with "\" to "/" gives "a/b/c".
     */
    protected static String replaceAll(String str, String oldStr, String newStr) {
        if (!oldStr.equals(newStr)) {
            int i = str.indexOf(oldStr);
            int len = oldStr.length();
            while (i >= 0) {
                str = new StringBuffer().append(str.substring(0, i)).append(
                        newStr).append(str.substring(i + len)).toString();
                i = str.indexOf(oldStr);
            }
        }
        return str;
    }

    /**
     * Ensures exactly one separator at the join: ("dir/", "/f") drops one, giving "dir/f"; ("dir",
     * "f") inserts one; ("dir/", "f") simply concatenates. An empty s1 counts as ending with the
     * separator, since both sides of the test are -1.
     */
    private static String joinPaths(String s1, String s2, String slash) {
        int i = slash.length();
        boolean s1EndsWithSlash = s1.length() - i == s1.lastIndexOf(slash);
        boolean s2StartsWithSlash = s2.indexOf(slash) == 0;
        if (s1EndsWithSlash != s2StartsWithSlash)
            return new StringBuffer().append(s1).append(s2).toString();
        if (!s1EndsWithSlash)
            return new StringBuffer().append(s1).append(slash).append(s2).toString();
        return new StringBuffer().append(s1).append(s2.substring(i)).toString();
    }

    /**
     * Tries the book's hyperlink base first, then the folder of the book's name, returning an
     * absolute path with any '#' fragment put back, or null. Example on a '/' system with no base:
     * book "/data/r.xls" and link "sub\t.xls#A1" give "/data/sub/t.xls#A1".
     */
    private static String resolveFilePath(Sheet sheet, String s) {
        String fragment = getFragment(s);
        // The fragment keeps its '#' so it can be appended unchanged after resolution.
        String frag = (fragment == null) ? "" : "#" + fragment;
        String lstr = (fragment == null) ? s : getFileName(s);
        String str = replaceAll(replaceAll(lstr, "\\", File.separator), "/", File.separator);
        String base = sheet.getBook().getHyperlinkBase();
        if (base != null)
        {
            base = replaceAll(replaceAll(base, "\\", File.separator), "/", File.separator);
            try {
                File f = new File(joinPaths(base, str, File.separator));
                // An unnamed book has no folder to fall back on, so the base-joined path is
                // returned even when the file is absent.
                if (f.exists() || sheet.getBook().getName() == null)
                    return new StringBuffer().append(f.getAbsolutePath()).append(frag).toString();
            } catch (Exception ex) {
            }
        }
        // Reached when there is no base, the base file is missing, or building the file failed.
        base = sheet.getBook().getName();
        if (base == null) return null;
        base = replaceAll(replaceAll(base, "\\", File.separator), "/", File.separator);

        // A name without any separator gives no folder, so resolution fails.
        int i = base.lastIndexOf(File.separator);
        if (i < 0) return null;
        base = base.substring(0, i);
        try {
            File f = new File(joinPaths(base, str, File.separator));
            return new StringBuffer().append(f.getAbsolutePath()).append(frag).toString();

        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * True only when the path resolves and a file exists there; any exception counts as absent.
     */
    protected static boolean fileExists(Sheet sheet, String s) {
        String absFile;
        absFile = resolveFilePath(sheet, s);
        if (absFile == null) return false;
        try {
            File f = new File(absFile);
            if (f == null || !f.exists()) return false;
        } catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Same search order as resolveFilePath but with '/' separators; a base-joined URL is kept only
     * if its stream opens, or the book is unnamed. If nothing resolves, the normalised link with
     * its fragment is returned rather than null.
     */
    private static String resolveUrl(Sheet sheet, String s) {

        String fragment = Hyperlink.getFragment(s);
        String frag = (fragment == null) ? "" : "#" + fragment;
        String lstr = (fragment == null) ? s : Hyperlink.getFileName(s);

        // Backslashes are converted first; where File.separator is "/" the second call returns its
        // input unchanged.
        String str = replaceAll(replaceAll(lstr, "\\", "/"), File.separator, "/");
        {
            String base = sheet.getBook().getHyperlinkBase();
            if (base != null)
            {
                base = replaceAll(replaceAll(base, "\\", "/"), File.separator, "/");
                String resolved = joinPaths(base, str, "/");
                if (sheet.getBook().getName() == null)
                    return new StringBuffer().append(resolved).append(frag).toString();
                try {
                    // Opening the stream is the existence test and may reach the network; every
                    // failure falls through to the book-folder attempt.
                    URL url = new URL(resolved);
                    InputStream is = url.openStream();
                    if (is != null) {
                        is.close();
                        return new StringBuffer().append(resolved).append(frag).toString();
                    }
                } catch (Exception ex) {
                }
            }
            base = sheet.getBook().getName();
            if (base != null)
            {
                base = replaceAll(replaceAll(base, "\\", "/"), File.separator, "/");
                // The book name is cut at its last '/' to get its folder, e.g. "/data/r.xls" gives
                // "/data".
                int i = base.lastIndexOf("/");
                if (i >= 0) {
                    base = base.substring(0, i);
                    return new StringBuffer().append(joinPaths(base, str, "/")).append(frag).toString();
                }
            }
        }
        return new StringBuffer().append(str).append(frag).toString();
    }

    /**
     *
     *@return    the category of the Hyperlink target: 0 for a link within this
     *      Book, 1 for a URL, 2 for a file path, 3 for a network file path and
     *      -1 for any other type.
     */
    public int getQualifiedType() {
        switch (type) {
        case 0: // intra-document
            return 0;

        case 1: // absolute URL
        case 2: // relative URL
            return 1;

        case 3: // absolute file path
        case 4: // relative file path
            return 2;

        case 5: // network file path
            return 3;
        }
        return -1;
    }

    /**
     *
     *@return    the link string, with separators adjusted and relative
     *      targets resolved according to the link type
     */

    public String getQualifiedLink() {
        String ret;

        // Type 0 with a bracketed file name that exists gets that name replaced by its absolute
        // path, e.g. "[b.xls]Sheet1!A1" to "[/data/b.xls]Sheet1!A1"; type 0 without brackets
        // breaks out and returns linkString unchanged.
        switch (type) {
        case 0: // intra-document
            String s = Hyperlink.getBracketedName(linkString);
            if (s != null) {
                if (Hyperlink.fileExists(getSheet(), s)) {
                    String rest = Hyperlink.stripBracketName(linkString);
                    String abs = Hyperlink.resolveFilePath(getSheet(), s);
                    return new StringBuffer().append("[").append(
                            abs).append("]").append(rest).toString();
                }
                // The file was not found, so the whole link, including the part after ']', only
                // has its separators normalised.
                ret = linkString;
                ret = Hyperlink.replaceAll(ret, "\\", File.separator);
                ret = Hyperlink.replaceAll(ret, "/", File.separator);
                return ret;
            }
            break;

        case 2: // relative URL
            return Hyperlink.resolveUrl(getSheet(), linkString);

        case 3: // absolute file path
            ret = linkString;
            ret = Hyperlink.replaceAll(ret, "\\", File.separator);
            ret = Hyperlink.replaceAll(ret, "/", File.separator);
            return ret;

        case 1: // absolute URL
            ret = linkString;
            // Where File.separator is "/" this call returns the string unchanged and only
            // backslashes are converted.
            ret = Hyperlink.replaceAll(ret, File.separator, "/");
            ret = Hyperlink.replaceAll(ret, "\\", "/");
            return ret;

        // A relative path that cannot be resolved falls through to the raw link string; type 5 and
        // unknown types also return it as stored.
        case 4: // relative file path
            String abs = Hyperlink.resolveFilePath(getSheet(), linkString);
            if (abs != null) return abs;
            break;
        }
        return linkString;
    }

    /**
     * Without a stored tool tip this computes the qualified link, which may check files or open a
     * URL.
     */
    public String getToolTipText() {
        return (toolTip != null) ? toolTip : getQualifiedLink();
    }

    /**
     *
     *@param  toolTip  the tool tip text.
     */
    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    /**
     *@param  type  the new logical type, indicating the semantic of its link
     *      string.
     *@see    Hyperlink#getQualifiedLink getQualifiedLink
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     *
     *@param  linkString  the Sheet link string.
     */
    public void setLinkString(String linkString) {
        this.linkString = linkString;
    }

    /**
     * Writes the link string into the top-left cell of the bounds only when that cell is empty;
     * any exception while reading or writing is ignored and the cell is left as it was.
     */
    private void initCellText() {
        try {
            Sheet s = getSheet();
            if (s != null) {
                TAreaConst r = getBounds();
                String str = s.getText(r.getRow1(), r.getCol1());
                if (str == null || str.length() < 1)
                    s.setText(r.getRow1(), r.getCol1(), linkString);
            }
        } catch (Exception re)
        {
        }
    }

    public String toString() {
        return super.toString();
    }


    /**
     * Callers cast the returned area to Anchor.
     */
    private TArea addArea(int row1, int col1, int row2, int col2) {
        return anchorRegion.add(row1, col1, row2, col2);
    }

    /**
     * Walks every hyperlink anchor on the sheet and keeps those owned by this link that meet the
     * rectangle; the new region holds the same Anchor objects, and the sheet iterator is released
     * once the walk ends.
     */
    private Region collectRegion(int row1, int col1, int row2, int col2) {
        AnchorRegion tmp = new AnchorRegion();
        AnchorIterator it = new AnchorIterator();
        while (it.hasNext()) {
            Anchor a = it.next();
            if (a.intersects(row1, col1, row2, col2)) {
                tmp.addDirect(a);
            }
        }
        it.release();
        return tmp;
    }

    /**
     * With bExtend the search rectangle grows by one cell on each side, clamped to 0 and to
     * 1073741823 rows and 32767 columns, so touching anchors merge too: rows 5-7, cols 2-3 search
     * rows 4-8, cols 1-4.
     */
    private void insertBounds(int row1, int col1, int row2, int col2, boolean bExtend) {
        Region region = null;
        if (bExtend && areaCount() > 0) {
            // anchors that overlap or touch the new area get merged with it
            region = collectRegion((row1 != 0) ? row1 - 1 : 0,
                    (col1 != 0) ? col1 - 1 : 0,
                    (row2 != 1073741823) ? row2 + 1 : 1073741823,
                    (col2 != 32767) ? col2 + 1 : 32767);
        }
        // No neighbours: a single new Anchor is created and placed on the sheet.
        if (region == null || region.getAreaCount() == 0) {
            Anchor anchor = (Anchor) addArea(row1, col1, row2, col2);
            anchor.insertAnchor(sheet, true);
        } else {
            // The collected anchors come off the sheet and the region first; the coalesced areas
            // are then reinserted with bExtend false, so no second merge round starts.
            deleteAll(region);
            region.add(row1, col1, row2, col2, Region.Coalesce.YES);
            copyRegion(region, false);
        }
    }

    protected void setArea(int row1, int col1, int row2, int col2) {
        insertBounds(row1, col1, row2, col2, true);
    }

    public void add(TAreaConst r) {
        setArea(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
    }

    /**
     * Removal does not pass the clear flag, so anchors are taken off without clearing.
     */
    public void remove(TAreaConst r) {
        deleteAnchor(r, false);
    }

    private void copyRegion(Region region, boolean bExtend) {
        java.util.Iterator it = region.getAreas().iterator();
        while (it.hasNext()) {
            TArea a = (TArea) it.next();
            insertBounds(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), bExtend);
        }
    }

    /**
     * An exact match is cleared from the sheet only when bClear is set and it is on the sheet,
     * then dropped from the region. Otherwise every intersecting anchor is deleted and whatever
     * the subtraction leaves is reinserted, which can split one anchor into several.
     */
    protected void deleteAnchor(TAreaConst anchor, boolean bClear) {
        Anchor a = findExact(anchor);
        if (a != null) {
            if (a.isOnSheet() && bClear) {
                a.deleteAnchor(getSheet(), bClear);
            }
            anchorRegion.removeArea(a);
        } else {
            Region region = collectRegion(anchor.getRow1(),
                    anchor.getCol1(),
                    anchor.getRow2(),
                    anchor.getCol2());
            deleteAll(region);
            region.subtract(anchor);
            copyRegion(region, false);
        }
    }

    /**
     * Each area here is one of this link's own anchors, so the recursive deleteAnchor finds it
     * exactly and does not subtract again.
     */
    private void deleteAll(Region region) {
        java.util.Iterator it = region.getAreas().iterator();
        while (it.hasNext()) {
            TAreaConst area = (TAreaConst) it.next();
            deleteAnchor(area, true);
        }
    }


    public int getType() {
        return type;
    }

    public String getLinkString() {
        return linkString;
    }

    public String getToolTipString() {
        return toolTip;

    }

    /**
     * Formats the bounding rectangle of all areas, not each area separately.
     */
    public String getRange() {
        CharBuffer cb = new CharBuffer();
        cb.clear();
        TAreaConst bounds = getBounds();
        Helpers.formatArea(getSheet(), bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2(),
                true, true, true, true, false, cb);
        return cb.toString();
    }

    /**
     * Linear scan; returns the first anchor whose range equals r, or null.
     */
    private Anchor findExact(TAreaConst r) {
        int n = areaCount();
        for (int i = 0; i < n; ++i) {
            Anchor anchor = (Anchor) getArea(i);
            if (anchor.getRangeDirect().equals(r))
                return anchor;
        }
        return null;
    }

    /**
     * Linear scan; returns the first anchor whose range contains r, or null.
     */
    private Anchor findContaining(TAreaConst r) {
        int n = areaCount();
        for (int i = 0; i < n; ++i) {
            Anchor anchor = (Anchor) getArea(i);
            if (anchor.getRangeDirect().contains(r))
                return anchor;
        }
        return null;
    }

    private Anchor newAnchor(int row1, int col1, int row2, int col2) {
        return new Anchor(getSheet(), row1, col1, row2, col2);
    }

    /**
     * Used by AnchorRegion.createNewArea; the zero rectangle is the starting value of a new area.
     */
    private Anchor newEmptyAnchor() {
        return newAnchor(0, 0, 0, 0);
    }

    /**
     * Makes the region's areas Anchors and takes an anchor off the sheet, without clearing, when
     * it leaves the region.
     */
    private class AnchorRegion extends Region {

        protected TArea createNewArea() {
            return Hyperlink.this.newEmptyAnchor();
        }

        protected void removeArea(TArea area) {
            super.removeArea(area);
            Anchor a = (Anchor) area;
            if (a.isOnSheet()) {
                a.deleteAnchor(Hyperlink.this.getSheet(), false);
            }
        }
    }


    /**
     * Area anchor registered on the sheet under the eHyperlink kind; outer ties each anchor to the
     * link that owns it.
     */
    public class Anchor extends AreaAnchor {
        private final Hyperlink outer = Hyperlink.this;

        private Hyperlink getHyperlink() {
            return outer;
        }

        /**
         * Within the same sheet a full copy of the owning link is registered and its first anchor
         * returned; a copy to another sheet returns null.
         */
        protected ArrayValue _clone(UndoContext si) {
            CopyInfo copyContext = (CopyInfo) si;
            Sheet sheet = copyContext.isUndo() || copyContext.isCopyBetweenSheets()? copyContext.getDstSheet() : getHyperlink().getSheet();
            Sheet dstSheet = sheet;
            if (dstSheet == getHyperlink().getSheet()) {
                Hyperlink hyperlink = new Hyperlink(dstSheet);
                hyperlink.copy(getHyperlink(), si);
                dstSheet.addHyperlink(hyperlink);
                return hyperlink.getAnchor();
            }
            return null;
        }

        /**
         * Same-sheet copies duplicate the owning link and shift only its first anchor. For another
         * sheet the shifted rectangle is built in scratchArea, the destination sheet creates the
         * link, and the new anchor is deleted from that sheet with clearing before being returned;
         * a CellException gives null.
         */
        public CellAnchor cloneAtOffset(ComputeContext si, int row, int col) {
            CopyInfo copyContext = (CopyInfo) si;
            Sheet sheet = copyContext.isUndo() || copyContext.isCopyBetweenSheets()? copyContext.getDstSheet() : getHyperlink().getSheet();
            Sheet dstSheet = sheet;
            if (dstSheet == getHyperlink().getSheet()) {
                Hyperlink hyperlink = new Hyperlink(dstSheet);
                hyperlink.copy(getHyperlink(), StrategyCopyContext.of(si));
                hyperlink.getAnchor().offset(row, col);
                dstSheet.addHyperlink(hyperlink);
                return hyperlink.getAnchor();
            }
            outer.scratchArea.copy(getRangeDirect());
            outer.scratchArea.add(row, col);
            try {
                Hyperlink hyperlink = dstSheet.addHyperlink(
                        outer.scratchArea.getRow1(),
                        outer.scratchArea.getCol1(),
                        outer.scratchArea.getRow2(),
                        outer.scratchArea.getCol2(),
                        outer.linkString,
                        outer.type,
                        outer.toolTip);
                Anchor anchor = hyperlink.getAnchor();
                anchor.deleteAnchor(dstSheet, true);
                return anchor;
            } catch (CellException ex) {
                return null;
            }
        }

        /**
         * Returns the first area of the first link the destination sheet reports over this
         * anchor's range.
         */
        public CellAnchor getClonedAnchor(ComputeContext si) {
            CopyInfo copyContext = (CopyInfo) si;
            TArea range = getRangeDirect();
            Sheet sheet = copyContext.getDstSheet();
            Anchor anchor1 = (Anchor) sheet.getHyperlinks(range).getHyperlink(0).getArea(0);
            return anchor1;
        }

        /**
         * Copies only when the base rule allows it and copyFlags has the bit with value 4 set.
         */
        public boolean copiesWithCells(short copyFlags) {
            return super.copiesWithCells(copyFlags) && (copyFlags & 4) != 0;
        }

        /**
         * Dies only when the base rule allows it and deleteFlags has the bit with value 1 set.
         */
        public boolean diesWithCells(short deleteFlags) {
            return super.diesWithCells(deleteFlags) && (deleteFlags & 1) != 0;
        }

        /**
         * Removing this anchor takes the whole owning link off the sheet, even if other areas
         * remain in its region.
         */
        protected void onAnchorDeleted() {
            if (outer.anchorRegion.hasArea(this))
                outer.anchorRegion.removeArea(this);
            getHyperlink().getSheet().removeHyperlink(getHyperlink());
        }

        /**
         * Splits this anchor's range by the rectangle, removes its range from the region and adds
         * each fragment back as a new anchor, returning those anchors.
         */
        protected TArea.Array collectAnchors(int row1, int col1, int row2, int col2) {

            TArea.Array fragment = getRangeDirect().fragment(row1, col1, row2, col2);
            outer.anchorRegion.subtract(getRangeDirect());

            Hyperlink h = getHyperlink();

            int areas = fragment.getSize();
            TArea.Array ret = new TArea.Array();
            for (int i = 0; i < areas; i++) {
                TArea a = fragment.get(i);
                TArea anchor = h.addArea(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2());
                ret.add(anchor);
            }
            return ret;
        }

        /**
         * The range is saved before coalescing; null when more than one area remains, otherwise
         * the area containing the saved range.
         */
        protected CellAnchor getParentAnchor() {
            outer.scratchArea.copy(getRangeDirect());
            outer.anchorRegion.coalesce();
            if (outer.areaCount() > 1) return null;
            return outer.findContaining(outer.scratchArea);
        }

        private Anchor(Sheet sheet, int row1, int col1, int row2, int col2) {
            super(sheet, row1, col1, row2, col2, eHyperlink, 272);
        }
    }

    /**
     * Look-ahead iterator: pending holds the next anchor owned by this link, so hasNext is a null
     * test; release must be called when done.
     */
    private class AnchorIterator {
        private final Hyperlink outer = Hyperlink.this;
        private final RectangleIndex.Iterator iterator;
        private Anchor pending;

        AnchorIterator() {
            iterator = sheet.m_anchors.getIterator(Anchor.eHyperlink);
            pending = nextAnchor();
        }

        private Anchor nextAnchor() {
            while (iterator.next()) {
                Anchor anchor = (Anchor) iterator.get();
                Hyperlink hyperlink = anchor.getHyperlink();
                if (hyperlink == outer)
                    return anchor;
            }
            return null;
        }

        protected boolean hasNext() {
            return pending != null;
        }

        protected Anchor next() {
            Anchor a = pending;
            pending = nextAnchor();
            return a;
        }

        protected void release() {
            iterator.release();
        }
    }

    /**
     * Each getter holds the sheet lock while reading the owning link's value.
     */
    public class API implements com.mirafen.ss.Hyperlink {
        private final Hyperlink outer = Hyperlink.this;

        protected API() {
        }

        public final void getLock() {
            getSheet().getLock();
        }

        public final void releaseLock() {
            getSheet().releaseLock();
        }

        private Hyperlink getOwner() {
            return outer;
        }

        public int getType() {
            getLock();
            int ret = getOwner().getType();
            releaseLock();
            return ret;
        }

        public String getLinkString() {
            getLock();
            String ret = getOwner().getLinkString();
            releaseLock();
            return ret;
        }

        public String getToolTipString() {
            getLock();
            String ret = getOwner().getToolTipString();
            releaseLock();
            return ret;
        }

        public String getRange() {
            getLock();
            String ret = getOwner().getRange();
            releaseLock();
            return ret;
        }
    }

    /**
     * Returns null after printing the stack trace when the class cannot be found.
     */
    static Class loadClass(String name) {

        Class c = null;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return c;
    }

    /**
     * One API object is created on first request and reused.
     */
    public com.mirafen.ss.Hyperlink getAPI() {
        if (api == null)
            api = new API();
        return api;
    }

    /**
     * Works only for API objects created by this class; anything else fails the cast.
     */
    public static Hyperlink fromAPI(com.mirafen.ss.Hyperlink api) {
        return ((API) api).getOwner();
    }

    /**
     * Filled on first Array construction and reused afterwards.
     */
    static Class elementClass;

    /**
     * Array of Hyperlink elements; setElements keeps a typed view of the base class's element
     * array.
     */
    public static class Array extends com.mirafen.util.Array {
        private Hyperlink[] elements;

        public CopyableNode newInstance(UndoContext context) {
            Array copy = new Array();
            return copy;
        }

        protected void setElements(Object[] elements) {
            super.setElements(elements);
            this.elements = (Hyperlink[]) elements;
        }

        public Array() {
            super(elementClass != null ? elementClass : (elementClass = Hyperlink.loadClass("sheet.hyperlink.Hyperlink")));
        }
    }

    /**
     * Case-insensitive map from type names to the codes used by type, with -1 for unknown names;
     * the single instance is built once.
     */
    public static final class HyperlinkTypeMap extends SortableList {
        private static final HyperlinkTypeMap instance = new HyperlinkTypeMap();

        public int invalidValue() {
            return -1;
        }

        public boolean isCaseSensitive() {
            return false;
        }

        private HyperlinkTypeMap() {
            addEntry("absoluteurl", 1);
            addEntry("relativeurl", 2);
            addEntry("absolutefilepath", 3);
            addEntry("relativefilepath", 4);
            addEntry("networkfilepath", 5);
            addEntry("intradocument", 0);
        }
    }


}
