package com.mirafen.util;

/**
 * A typed constant with a short flag value, compared by identity, under the name the drawing
 * code uses for ErrorTypeBase.
 */
public class FlagValue extends ErrorTypeBase {

    protected FlagValue(short value) {
        super(value);
    }
}
