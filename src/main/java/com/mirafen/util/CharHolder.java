package com.mirafen.util;

/**
 * One character of the locale, such as the decimal or thousands separator.
 */
public class CharHolder {
    public char m_ch;

    public CharHolder() {
    }

    public CharHolder(char ch) {
        this.m_ch = ch;
    }

    public String toString() {
        return String.valueOf(m_ch);
    }
}
