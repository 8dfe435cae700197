package com.mirafen.util;

/**
 * Base of typed constants compared by identity, each with a short value, under the name its
 * callers use for ErrorTypeBase.
 */
public class EnumBase extends ErrorTypeBase {

    protected EnumBase() {
    }

    protected EnumBase(short value) {
        super(value);
    }
}
