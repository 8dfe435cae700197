/*
 * Reports a shape's fill and pen and whether each is used, and sets shadow, automatic and default
 * formatting.
 */
package com.mirafen.drawing;

import com.mirafen.paint.Fill;
import com.mirafen.paint.Pen;

public interface ShapeFormat {
    boolean isFillUsed();

    boolean isLineUsed();

    Fill getFill();

    Pen getPen();

    boolean isDefaultFormat();

    void setExcel2007ShapePropertiesDefaults();

    boolean isShadow();

    void setShadow(boolean shadow);

    void setAuto();
}
