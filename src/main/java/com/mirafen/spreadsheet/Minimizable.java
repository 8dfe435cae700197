/*
 * Declares a single action that switches an object's minimized state.
 */
package com.mirafen.spreadsheet;

public interface Minimizable {
    public void toggleMinimized() ;
}
