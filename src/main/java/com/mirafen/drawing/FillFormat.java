/*
 * Describes a shape's fill: its kind, whether automatic, solid, a two-color gradient, a pattern, a
 * preset texture or a user texture, along with its fore and back colors and its opacity. Gradient
 * styles, preset textures and gradient color kinds are small final classes that each wrap a short
 * code, and the interface holds shared constants for the first two. Callers pick a kind with one
 * of the setters and read its details back through the matching getters.
 */
package com.mirafen.drawing;

import com.mirafen.paint.ColorRef;
import com.mirafen.paint.PatternFormat;

/**
 * The fill of a shape: automatic, solid, two-color gradient, pattern, preset or user texture,
 * with fore and back colors and opacity. FillFormatImpl implements it.
 */
public interface FillFormat
{
    /** A gradient style. */
    final class EGradient
    {
        /**
         * The code is stored as a short. Because equals is not overridden, two EGradient objects
         * with the same code are still distinct, so a value matches a constant below only by
         * identity.
         */
        private final short value;

        /**
         * The constructor is package-private, so code outside this package can only use the shared
         * constants.
         */
        EGradient(short value)
        {
            this.value = value;
        }
    }

    /** A preset texture. */
    final class ETexture
    {
        private final short value;

        ETexture(short value)
        {
            this.value = value;
        }
    }

    /** The colors of a gradient: one color, two colors or a preset. */
    final class EGradientColor
    {
        /**
         * No constants of this type appear here, so its values can only come from code in this
         * package.
         */
        private final short value;

        EGradientColor(short value)
        {
            this.value = value;
        }
    }

    /**
     * Interface fields are implicitly public, static and final, so these style objects are shared
     * singletons. The styles are numbered 1 to 6.
     */
    EGradient eGradientHorizontal = new EGradient((short) 1);
    EGradient eGradientVertical = new EGradient((short) 2);
    EGradient eGradientDiagonalUp = new EGradient((short) 3);
    EGradient eGradientDiagonalDown = new EGradient((short) 4);
    EGradient eGradientFromCorner = new EGradient((short) 5);
    EGradient eGradientFromCenter = new EGradient((short) 6);

    /**
     * The preset textures use the consecutive codes 65 through 88, one constant each, 24 in all.
     */
    ETexture eTextureNewsprint = new ETexture((short) 65);
    ETexture eTextureRecycledPaper = new ETexture((short) 66);
    ETexture eTextureParchment = new ETexture((short) 67);
    ETexture eTextureStationery = new ETexture((short) 68);
    ETexture eTextureGreenMarble = new ETexture((short) 69);
    ETexture eTextureWhiteMarble = new ETexture((short) 70);
    ETexture eTextureBrownMarble = new ETexture((short) 71);
    ETexture eTextureGranite = new ETexture((short) 72);
    ETexture eTextureBlueTissuePaper = new ETexture((short) 73);
    ETexture eTexturePinkTissuePaper = new ETexture((short) 74);
    ETexture eTexturePurpleMesh = new ETexture((short) 75);
    ETexture eTextureBouquet = new ETexture((short) 76);
    ETexture eTexturePapyrus = new ETexture((short) 77);
    ETexture eTextureCanvas = new ETexture((short) 78);
    ETexture eTextureDenim = new ETexture((short) 79);
    ETexture eTextureWovenMat = new ETexture((short) 80);
    ETexture eTextureWaterDroplets = new ETexture((short) 81);
    ETexture eTexturePaperBag = new ETexture((short) 82);
    ETexture eTextureFishFossil = new ETexture((short) 83);
    ETexture eTextureSand = new ETexture((short) 84);
    ETexture eTextureCork = new ETexture((short) 85);
    ETexture eTextureWalnut = new ETexture((short) 86);
    ETexture eTextureOak = new ETexture((short) 87);
    ETexture eTextureMediumWood = new ETexture((short) 88);

    EGradientColor getGradientColorType();

    double getGradientDegree();

    EGradient getGradientStyle();

    short getGradientVariant();

    double getOpacity();

    String getPatternName();

    String getPictureName();

    ETexture getPresetTexture();

    String getTextureName();

    boolean isAuto();

    boolean isSolid();

    void setSolid();

    boolean isTextureTypeUser();

    void setAuto(boolean auto);

    void setOpacity(double value);

    void setPattern(PatternFormat.EPattern pattern);

    void setPresetTexture(ETexture texture);

    void setTwoColorGradient(EGradient style, short variant);

    /**
     * A user texture is named by a file name, while a preset texture is chosen by an ETexture
     * constant through setPresetTexture.
     */
    void setUserTexture(String fileName);

    ColorRef getBackColor();

    ColorRef getBackColorIndex();

    ColorRef getForeColor();

    ColorRef getForeColorIndex();

    boolean isBackColorIndex();

    boolean isForeColorIndex();

    boolean isCustomColorAllowed();

    void setBackColor(ColorRef color);

    void setBackColorIndex(ColorRef colorIndex);

    void setForeColor(ColorRef color);

    void setForeColorIndex(ColorRef colorIndex);

    void setVisible(boolean visible);

}
