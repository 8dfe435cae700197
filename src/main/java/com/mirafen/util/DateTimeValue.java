package com.mirafen.util;

/**
 * A date and time in parts and as a serial number, under the name that its callers use for
 * DateTimeParts.
 */
public class DateTimeValue extends DateTimeParts {

    public DateTimeValue() {
    }

    public DateTimeValue(double number) {
        super(number);
    }
}
