package com.mirafen.paint;

/**
 * The fill of a shape or chart element as the file readers and writers see it: automatic, none
 * (transparent), a solid colour, a pattern of two colours or a stored gradient, with an amount of
 * transparency. Colours are RGB values; a pattern is an index into the pattern table.
 */
public interface Fill
{
    boolean isAuto();

    boolean isSolid();

    void setSolid(int color);

    boolean isPattern();

    void setPattern(int patternIndex, int foregroundColor, int backgroundColor);

    int getPattern();

    int getForegroundColor();

    int getBackgroundColor();

    /** Whether the fill is none. */
    boolean isTransparent();

    /** Makes the fill none. */
    void setTransparent();

    /** The transparency amount, 0 (opaque) to 1. */
    double getTransparent();

    void setTransparent(double transparency);

    /** The gradient as stored in the file, or null. */
    String getGradientString();

    void setGradientString(String gradient);
}
