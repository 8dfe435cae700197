/*
 * A no-fill colour picker, told to select grid place 2, must report the palette colour at index 10
 * and fire exactly one chooserChanged action.
 */
package com.mirafen.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import com.mirafen.BookAdapter;
import com.mirafen.View;

import org.junit.jupiter.api.Test;

/** Colour pickers select a colour by its place in the grid. */
class PVColorPickerTest
{
    @Test
    void theNoFillPickerSelectsTheColourAtAnIndexOfItsGrid()
    {
        // A View built from a null Book is enough to supply a BookAdapter and its palette.
        BookAdapter book = new View((com.mirafen.ss.Book) null, null).getBookAdapter();
        PVColorPickerNoFill picker = new PVColorPickerNoFill(book, false);
        List<String> heard = new ArrayList<>();
        picker.addActionListener(e -> heard.add(e.getActionCommand()));
        picker.setSelected(2);
        // Grid place 2 maps to palette entry 10, so grid and palette indexes differ in this
        // picker.
        assertEquals(new Color(book.getPalette().getRGB(10)), picker.getSelectedColor());
        assertEquals(List.of("chooserChanged"), heard);
    }
}
