package com.mirafen.util;

/**
 * A copy context under the name the 002 sheet's copyEx takes it by.
 */
public class CopyRequest extends JI {

    public CopyRequest() {
    }

    public CopyRequest(JI source) {
        super(source);
    }
}
