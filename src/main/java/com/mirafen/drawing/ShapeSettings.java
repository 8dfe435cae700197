/*
 * Holds a short value by handing it unchanged to ErrorTypeBase.
 */
package com.mirafen.drawing;

import com.mirafen.util.ErrorTypeBase;

public final class ShapeSettings extends ErrorTypeBase {

    public ShapeSettings(short value) {
        super(value);
    }
}
