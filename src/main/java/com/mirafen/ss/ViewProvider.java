/*
 * Supplies a WorkbookView through a single getter.
 */
package com.mirafen.ss;

public interface ViewProvider
{
    WorkbookView getBookView();
}
