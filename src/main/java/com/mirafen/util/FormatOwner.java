package com.mirafen.util;

/**
 * What a format belongs to: it gives the cell group whose locale and parsers the format uses.
 */
public abstract class FormatOwner {

    public abstract CellGroup getGroup();
}
