/*
 * Checks that changing a cell a formula depends on fires a start event, then an end event whose
 * flag is false.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A view's recalculation listeners hear each recalculation of its book. */
class RecalcEventsTest {

    @Test
    void aRecalculationIsAnnouncedBeforeAndAfter() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        List<String> heard = new ArrayList<>();
        view.addStartRecalcListener(e -> heard.add("start"));
        view.addEndRecalcListener(e -> heard.add(e.getFlag() ? "interrupted" : "end"));
        view.setNumber(0, 0, 5);
        view.setFormula(1, 0, "A1*2");
        // Drops the events from the set-up, so only the change to 6 is counted.
        heard.clear();
        view.setNumber(0, 0, 6);
        // A2 holds A1*2, so a value of 6 gives 12.0.
        assertEquals(12.0, view.getNumber(1, 0));
        assertEquals(List.of("start", "end"), heard);
    }
}
