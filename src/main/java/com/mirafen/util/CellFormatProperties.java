/*
 * Declares the contract for reading and changing a cell's formatting: alignment and wrapping, fill
 * pattern, font, border line, value format, orientation and reading order, plus the group it
 * belongs to. Colors come in two forms, a direct value and an index, each with its own getter and
 * setter. Setters whose input can be rejected declare CellException. A separate set of methods
 * tracks which individual formats are marked undefined or used.
 */
package com.mirafen.util;

import com.mirafen.CellException;

public interface CellFormatProperties {

    short getHorizontalAlignment();

    short getVerticalAlignment();

    boolean isWordWrap();

    boolean isPatternAuto();

    short getPattern();

    int getPatternFG();

    int getPatternBG();

    /**
     * Index-based counterparts of the pattern colors above; the setters below cover both forms.
     */
    int getPatternFGIndex();

    int getPatternBGIndex();


    String getFontName();

    int getFontSize();

    /**
     * Point-based counterpart of getFontSize, with its own setter below.
     */
    double getFontSizeInPoints();

    int getFontColor();

    int getFontColorIndex();

    boolean isFontBold();

    boolean isFontItalic();

    boolean isFontUnderline();

    boolean isFontStrikeout();

    boolean isFontOutline();

    boolean isFontShadow();


    boolean isLineAuto();

    short getLineStyle();

    int getLineColor();

    int getLineColorIndex();

    int getLineWeight();


    String getValueFormat();

    String getValueFormatLocal();

    short getValueFormatType();

    CellValue getValueFormatSampleValue();


    short getOrientation();

    short getReadingOrder();


    String getPatternURL();

    void init();

    CellGroup getGroup();


    public void setPattern(short i);

    public void setPatternFG(int i);

    public void setPatternBG(int i);

    public void setPatternFGIndex(int i);

    public void setPatternBGIndex(int i);


    public void setPatternAuto(boolean b);

    public void setHorizontalAlignment(short align) throws CellException;

    public void setVerticalAlignment(short align) throws CellException;

    public void setWordWrap(boolean wrap);

    public void setPatternURL(String url);


    public void setFontOutline(boolean b);

    public void setFontShadow(boolean b);

    public void setFontName(String name);

    /**
     * Font size has two setters, one taking an int height and one taking points as a double, and
     * both declare CellException.
     */
    public void setFontSize(int cyHeight) throws CellException;

    public void setFontSizeInPoints(double fontSize) throws CellException;

    public void setFontColor(int color);

    public void setFontColorIndex(int color);

    public void setFontBold(boolean bold);

    public void setFontItalic(boolean italic);

    public void setFontUnderline(boolean underline);

    public void setFontStrikeout(boolean strikeout);


    public void setLineColor(int color);

    public void setLineColorIndex(int color);

    public void setLineAuto(boolean value);


    public void setLineStyle(short style) throws CellException;

    public void setLineWeight(int weight) throws CellException;


    /**
     * The value format can be set in two forms, plain and local, and either setter may reject the
     * string with CellException.
     */
    public void setValueFormat(String format) throws CellException;

    public void setValueFormatLocal(String format) throws CellException;


    public void setOrientation(short orientation) throws CellException;

    public void setReadingOrder(short order) throws CellException;


    /**
     * Undefined-format bookkeeping: setUndefined marks or clears a format identifier, isUndefined
     * and isUsed query it, and each method taking an identifier declares CellException.
     */
    public boolean isUndefinedAlwaysAllowed();

    public boolean isUndefined(short iFormat) throws CellException;

    public boolean isUsed(short iFormat) throws CellException;

    public void setUndefined(short iFormat, boolean bUndefined) throws CellException;

    public void useAllFormats();


}
