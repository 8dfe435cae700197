/*
 * Declares the fill constants as interface fields, so each property, fill kind and pattern is one
 * shared object. Code compares these objects by identity. Each EPattern wraps its brush style
 * code, and ePatterns lists them in code order. So the pattern with code c sits at index c - 2:
 * ePattern50Percent, code 2, is at index 0, and ePatternSphere, code 49, is at index 47. EProperty
 * hands out positions from one counter shared by all its instances.
 */
package com.mirafen.paint;

import com.mirafen.util.PropertyHolder;

/**
 * The pattern part of a fill: whether it shows, its type (solid, pattern, gradient, texture or
 * picture), the pattern itself, its colors and opacity. Each pattern keeps the brush style code
 * that stands for it, 2 to 49 (1 is solid, 0 none).
 */
public interface PatternFormat
{
    /** A fill pattern, known by its brush style code. */
    final class EPattern
    {
        /**
         * Set once by the constructor. Because the constructor is package-private, only code in
         * com.mirafen.paint can make new patterns.
         */
        private final short code;

        EPattern(short code)
        {
            this.code = code;
        }

        /** The brush style code of this pattern. */
        public short getCode()
        {
            // The same short the pattern was built with, such as 7 for
            // ePatternDarkDownwardDiagonal.
            return code;
        }
    }

    /** The kind of a fill. */
    final class EFillType
    {
        /**
         * The kind's number, 0 to 4, as the constants below assign it.
         */
        private final short value;

        EFillType(short value)
        {
            this.value = value;
        }
    }

    /** A fill property; each takes the next position of one sequence from 0 on. */
    final class EProperty extends PropertyHolder.EProperty
    {
        /**
         * Static, so every EProperty draws from this one sequence rather than its own.
         */
        private static int counter = 0;

        /**
         * Returns the current count and then raises it: the first call anywhere gives 0, the next
         * gives 1, whichever instance is asked.
         */
        public int getNextPosition()
        {
            // The lock is taken on the class because the counter is static. Locking each instance
            // on its own could let two properties read the same value at once and get the same
            // position.
            synchronized (EProperty.class)
            {
                return counter++;
            }
        }
    }

    /**
     * The fill's properties, one shared instance each for every fill that refers to them.
     */
    EProperty eVisible = new EProperty(),
            eFillType = new EProperty(),
            eAuto = new EProperty(),
            eForeColor = new EProperty(),
            eBackColor = new EProperty(),
            eOpacity = new EProperty();

    /**
     * The fill kinds, numbered 0 for solid, 1 for patterned, 2 for textured, 3 for picture and 4
     * for gradient.
     */
    EFillType eFillSolid = new EFillType((short) 0),
            eFillPatterned = new EFillType((short) 1),
            eFillTextured = new EFillType((short) 2),
            eFillPicture = new EFillType((short) 3),
            eFillGradient = new EFillType((short) 4);

    /**
     * The codes rise by one from here to ePatternSphere's 49, with no gaps or repeats. That keeps
     * ePatterns[code - 2] pointing at the pattern of that code.
     */
    EPattern ePattern50Percent = new EPattern((short) 2);
    EPattern ePattern70Percent = new EPattern((short) 3);
    EPattern ePattern25Percent = new EPattern((short) 4);
    EPattern ePatternDarkHorizontal = new EPattern((short) 5);
    EPattern ePatternDarkVertical = new EPattern((short) 6);
    EPattern ePatternDarkDownwardDiagonal = new EPattern((short) 7);
    EPattern ePatternDarkUpwardDiagonal = new EPattern((short) 8);
    EPattern ePatternSmallCheckerBoard = new EPattern((short) 9);
    EPattern ePatternTrellis = new EPattern((short) 10);
    EPattern ePatternLightHorizontal = new EPattern((short) 11);
    EPattern ePatternLightVertical = new EPattern((short) 12);
    EPattern ePatternLightDownwardDiagonal = new EPattern((short) 13);
    EPattern ePatternLightUpwardDiagonal = new EPattern((short) 14);
    EPattern ePatternSmallGrid = new EPattern((short) 15);
    EPattern ePattern30Percent = new EPattern((short) 16);
    EPattern ePattern20Percent = new EPattern((short) 17);
    EPattern ePattern10Percent = new EPattern((short) 18);
    EPattern ePattern5Percent = new EPattern((short) 19);
    /**
     * Code 20 follows ePattern5Percent's 19, so ePattern40Percent sits at index 18 of ePatterns.
     * The percentages do not run in order here, but the codes do.
     */
    EPattern ePattern40Percent = new EPattern((short) 20);
    EPattern ePattern60Percent = new EPattern((short) 21);
    EPattern ePattern75Percent = new EPattern((short) 22);
    EPattern ePattern80Percent = new EPattern((short) 23);
    EPattern ePattern90Percent = new EPattern((short) 24);
    EPattern ePatternLargeCheckerBoard = new EPattern((short) 25);
    EPattern ePatternLargeGrid = new EPattern((short) 26);
    EPattern ePatternDottedGrid = new EPattern((short) 27);
    EPattern ePatternHorizontalBrick = new EPattern((short) 28);
    EPattern ePatternDiagonalBrick = new EPattern((short) 29);
    EPattern ePatternNarrowVertical = new EPattern((short) 30);
    EPattern ePatternNarrowHorizontal = new EPattern((short) 31);
    EPattern ePatternDashedVertical = new EPattern((short) 32);
    EPattern ePatternDashedHorizontal = new EPattern((short) 33);
    EPattern ePatternWideDownwardDiagonal = new EPattern((short) 34);
    EPattern ePatternWideUpwardDiagonal = new EPattern((short) 35);
    EPattern ePatternDashedDownwardDiagonal = new EPattern((short) 36);
    EPattern ePatternDashedUpwardDiagonal = new EPattern((short) 37);
    EPattern ePatternSolidDiamond = new EPattern((short) 38);
    EPattern ePatternOutlinedDiamond = new EPattern((short) 39);
    EPattern ePatternDottedDiamond = new EPattern((short) 40);
    EPattern ePatternLargeConfetti = new EPattern((short) 41);
    EPattern ePatternSmallConfetti = new EPattern((short) 42);
    EPattern ePatternZigZag = new EPattern((short) 43);
    EPattern ePatternDivot = new EPattern((short) 44);
    EPattern ePatternWave = new EPattern((short) 45);
    EPattern ePatternShingle = new EPattern((short) 46);
    EPattern ePatternWeave = new EPattern((short) 47);
    EPattern ePatternPlaid = new EPattern((short) 48);
    /**
     * The highest code. A new pattern would take 50 and be appended to ePatterns, keeping the code
     * - 2 index rule.
     */
    EPattern ePatternSphere = new EPattern((short) 49);

    /** Every pattern, in the order of their codes. */
    EPattern[] ePatterns = {
            ePattern50Percent,
            ePattern70Percent,
            ePattern25Percent,
            ePatternDarkHorizontal,
            ePatternDarkVertical,
            ePatternDarkDownwardDiagonal,
            ePatternDarkUpwardDiagonal,
            ePatternSmallCheckerBoard,
            ePatternTrellis,
            ePatternLightHorizontal,
            ePatternLightVertical,
            ePatternLightDownwardDiagonal,
            ePatternLightUpwardDiagonal,
            ePatternSmallGrid,
            ePattern30Percent,
            ePattern20Percent,
            ePattern10Percent,
            ePattern5Percent,
            ePattern40Percent,
            ePattern60Percent,
            ePattern75Percent,
            ePattern80Percent,
            ePattern90Percent,
            ePatternLargeCheckerBoard,
            ePatternLargeGrid,
            ePatternDottedGrid,
            ePatternHorizontalBrick,
            ePatternDiagonalBrick,
            ePatternNarrowVertical,
            ePatternNarrowHorizontal,
            ePatternDashedVertical,
            ePatternDashedHorizontal,
            ePatternWideDownwardDiagonal,
            ePatternWideUpwardDiagonal,
            ePatternDashedDownwardDiagonal,
            ePatternDashedUpwardDiagonal,
            ePatternSolidDiamond,
            ePatternOutlinedDiamond,
            ePatternDottedDiamond,
            ePatternLargeConfetti,
            ePatternSmallConfetti,
            ePatternZigZag,
            ePatternDivot,
            ePatternWave,
            ePatternShingle,
            ePatternWeave,
            ePatternPlaid,
            ePatternSphere
    };
}
