package hyperlink;

import com.mirafen.ss.Sheet;
import com.mirafen.ss.TAreaConst;

/**
 * A hyperlink held by cells of a sheet, as the view reads it: its target, resolved against the
 * book, its tool tip and the kind of target. sheet.hyperlink.Hyperlink is the link itself.
 */
public interface Hyperlink
{
    Sheet getSheet();

    TAreaConst getBounds();

    int getType();

    String getLinkString();

    String getToolTipString();

    String getRange();

    /**
     * 0 for a link within the book, 1 for a URL, 2 for a file path, 3 for a network file path and
     * -1 for any other type.
     */
    int getQualifiedType();

    String getQualifiedLink();

    String getToolTipText();

    com.mirafen.ss.Hyperlink getAPI();
}
