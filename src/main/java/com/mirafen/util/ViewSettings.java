package com.mirafen.util;

/**
 * What a sheet view or its print settings show: gridlines and row and column headings, per pane.
 */
public interface ViewSettings
{
    boolean isShowGridLines();

    boolean isShowRowHeading(int paneIndex);

    boolean isShowColHeading(int paneIndex);
}
