package com.mirafen.util;

/**
 * Splits a number into its digits for the general format, under the name NumberFormatBuffer uses
 * for DoubleTextFormatter.
 */
public class DigitFormatter extends DoubleTextFormatter {

    /**
     * doubleToDigits with the rounding precision equal to the number of digits.
     */
    public void doubleToDigits(double d, int digits, int scientificBefore, boolean reduceZeros, int climZero) {
        doubleToDigits(d, digits, scientificBefore, digits, reduceZeros, climZero);
    }
}
