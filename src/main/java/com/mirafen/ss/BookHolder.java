/*
 * Supplies the book it holds, alongside the inherited palette access.
 */
package com.mirafen.ss;

import com.mirafen.paint.PaletteProvider;

public interface BookHolder extends PaletteProvider
{
    /** Return book reference. */
    Book getBook();
}
