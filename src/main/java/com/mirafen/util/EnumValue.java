package com.mirafen.util;

/**
 * Base of typed constants compared by identity, each with a short value, under the name its
 * callers use for ErrorTypeBase.
 */
public class EnumValue extends ErrorTypeBase {

    protected EnumValue() {
    }

    protected EnumValue(short value) {
        super(value);
    }
}
