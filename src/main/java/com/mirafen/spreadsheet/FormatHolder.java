package com.mirafen.spreadsheet;

import com.mirafen.ss.EntryInfo;

/**
 * A parsed cell entry (its value, formula and the format that the entry implies) under the name
 * that the com.mirafen.spreadsheet files use: the same class as com.mirafen.ss.EntryInfo.
 */
public class FormatHolder extends EntryInfo {

    public FormatHolder() {
    }
}
