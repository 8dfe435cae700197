package com.mirafen.util;

/**
 * A date and time in parts and as a serial number, under the name that its callers use for
 * DateTimeParts.
 */
public class DateTime extends DateTimeParts {

    public DateTime() {
    }

    public DateTime(double number) {
        super(number);
    }
}
