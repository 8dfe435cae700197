package com.mirafen.util;

/**
 * A separator character of the locale information (decimal, thousands, auto-fill), under the
 * name that LocaleInfo and DoubleTextFormatter use for CharHolder.
 */
public class CharacterInfo extends CharHolder {

    public CharacterInfo() {
    }

    public CharacterInfo(char ch) {
        super(ch);
    }
}
