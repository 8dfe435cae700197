package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.LineText;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The text of a shape's textbox on a sheet: the formatted text, with the protection flags of the
 * text and the book whose font table its fonts belong to.
 */
public class ClientTextbox implements Copyable
{
    public LineText text = new LineText();

    /** The text can't be changed while the sheet is protected. */
    public boolean locked = true;

    public boolean lockText = true;

    /** Set on a protected sheet: the textbox may not be selected. */
    public boolean disabled;

    private Book book;

    public void setBook(Book book)
    {
        this.book = book;
    }

    public Book getBook()
    {
        return book;
    }

    public LineText getMFText()
    {
        return text;
    }

    public String getText()
    {
        return text.getText();
    }

    public void setText(String value)
    {
        text.setText(value);
    }

    /** Puts the fonts of the text into the book's font table, so that a save writes them. */
    public void setFontsAsUsed()
    {
        FontRunList runs = text.getRuns();
        if (book == null || runs == null || runs.isEmpty())
            return;
        int n = runs.getNumFonts();
        Font[] fonts = new Font[n];
        int[] positions = new int[n];
        for (int i = 0; i < n; i++) {
            fonts[i] = book.newFont(runs.getFont(i));
            positions[i] = runs.getFontPos(i);
        }
        runs.setFonts(fonts, positions);
    }

    /** The shape property of the text direction: 0 left to right, 1 right to left, 2 by context. */
    private static final short TEXT_DIRECTION = 139;

    /** Takes the reading order of the text from the shape's text direction, when the shape has one. */
    public void getReadingOrder(ShapeImpl shape)
    {
        if (!shape.hasProperty(TEXT_DIRECTION))
            return;
        switch (shape.getInt(TEXT_DIRECTION)) {
        case 0:
            text.getStyle().setReadingOrder(1);
            break;
        case 1:
            text.getStyle().setReadingOrder(2);
            break;
        default:
            text.getStyle().setReadingOrder(0);
        }
    }

    /** Stores the reading order of the text as the shape's text direction. */
    public void setReadingOrder(ShapeImpl shape)
    {
        switch (text.getStyle().getReadingOrder()) {
        case 1:
            shape.putInt(TEXT_DIRECTION, 0);
            break;
        case 2:
            shape.putInt(TEXT_DIRECTION, 1);
            break;
        default:
            shape.putInt(TEXT_DIRECTION, 2);
        }
    }

    @Override
    public Copyable newInstance(ComputeContext context)
    {
        return new ClientTextbox();
    }

    @Override
    public void copy(CopySource source, ComputeContext context)
    {
        ClientTextbox src = (ClientTextbox) source;
        text.setText(src.text.getText());
        if (src.text.getRuns() != null) {
            FontRunList runs = new FontRunList();
            runs.copy(src.text.getRuns());
            text.setRuns(runs);
        }
        text.setHorizontalAlignment(src.text.getHorizontalAlignment());
        text.setVerticalAlignment(src.text.getVerticalAlignment());
        text.setWordWrap(src.text.isWordWrap());
        locked = src.locked;
        lockText = src.lockText;
        disabled = src.disabled;
        book = src.book;
    }
}
