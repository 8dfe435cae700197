/*
 * Checks that clicking a cell that holds a hyperlink in a shown view reports the link to the
 * controller's listeners and then acts on it. showView builds a framed view with a second sheet
 * named "Notes" and a listener that records each call. link first clicks a cell to make it
 * current, then puts text and a one-cell link there. click sends the mouse sequence a real click
 * produces. Each test places a link, clicks the same point, and checks what the listener heard,
 * what got selected, or which programs were asked to start.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mirafen.designer.OnScreen;
import com.mirafen.spreadsheet.NullViewListener;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A click in the shown view on a cell's hyperlink follows it: the controller's listeners are told
 * of the link, and a link to a cell of the workbook selects that cell.
 */
class HyperlinkClickJobTest
{
    private JFrame frame;
    /**
     * Holds one "url type" entry per listener call, in call order. The tests compare it whole, so
     * it must start empty for each test instance.
     */
    private final List<String> clicked = new ArrayList<>();

    @AfterEach
    void close() throws Exception
    {
        // Stays null when a headless run skips the test before showView, so there is nothing to
        // dispose then.
        if (frame != null)
            SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Shows a view with a second sheet and a listener that takes the web links itself. */
    private View showView() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(view);
            frame.setSize(640, 440);
            frame.setVisible(true);
        });
        // Waits at most 100 × 20 ms, two seconds, for focus, then goes on whether or not focus
        // came.
        for (int i = 0; i < 100 && !frame.isFocused(); i++)
            Thread.sleep(20);
        OnScreen.run(() -> {
            view.insertSheets(1, 1);
            view.setSheetName(1, "Notes");
            // Sheet 0 stays shown, so following a link to Notes has to switch the view to sheet
            // index 1.
            view.setSheet(0);
            view.m_ssController.addControllerListener(new NullViewListener() {
                public boolean hyperlinkClicked(String url, int type)
                {
                    clicked.add(url + " " + type);
                    // Returns true only for a link of non-zero type whose URL starts with "http".
                    // The cell link of type 0 and the file and mail links all return false and are
                    // left to the view.
                    return type != 0 && url.startsWith("http");
                }
            });
        });
        return view;
    }

    private static void click(View view, int x, int y)
    {
        // The move carries no button mask; press, release and click carry button 1 down with a
        // click count of 1.
        for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
            view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Puts a link with text on the cell at x, y, as the API does. */
    private static void link(View view, int x, int y, String url, int type) throws Exception
    {
        click(view, x, y);
        // The click above makes the cell under x, y current, so its row and column say where the
        // link goes; the link range is that single cell.
        int row = view.getRow(), col = view.getCol();
        view.setText(row, col, "link");
        view.addHyperlink(row, col, row, col, url, type, null);
    }

    @Test
    void aClickOnACellLinkSelectsItsTarget() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        OnScreen.run(() -> {
            link(view, 300, 190, "Notes!B3", 0);
            click(view, 300, 190);
            assertEquals(List.of("Notes!B3 0"), clicked);
            assertEquals(1, view.getSheet());
            // "Notes!B3" names row 3 and column B, which the view reports zero-based as row 2 and
            // column 1.
            assertEquals(2, view.getRow());
            assertEquals(1, view.getCol());
        });
    }

    @Test
    void aClickOnAUrlLinkGoesToTheListeners() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        OnScreen.run(() -> {
            link(view, 300, 190, "http://localhost/help", 1);
            click(view, 300, 190);
            // The listener returned true for this http link of type 1, and its one call is all
            // that was recorded.
            assertEquals(List.of("http://localhost/help 1"), clicked);
        });
    }

    /** A link to a file or program is not handed to the system's launcher; a mail address is. */
    @Test
    void aClickOnAFileLinkStartsNoProgram() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        List<String> started = new ArrayList<>();
        try {
            // Allows every permission, including the reset in the finally block, but records and
            // refuses each exec, so no program actually starts.
            System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission permission) { }
                public void checkExec(String command)
                {
                    started.add(command);
                    throw new SecurityException(command);
                }
            });
        }
        catch (UnsupportedOperationException e) {
            // Where the JVM refuses to install a security manager, the test is skipped rather than
            // failed.
            assumeTrue(false, "no security manager to watch the launcher");
        }
        try {
            OnScreen.run(() -> {
                link(view, 300, 190, "/usr/bin/xterm", 1);
                click(view, 300, 190);
                // The file link on the cell at y 190 led to no exec attempt.
                assertEquals(List.of(), started);
                link(view, 300, 230, "mailto:help@localhost", 1);
                click(view, 300, 230);
                // The mail link, on the cell at y 230, did reach exec, and its first recorded
                // command is the one asserted.
                assertEquals("HyperlinkHelper", started.get(0));
            });
        }
        finally {
            // Removes the recording manager even when an assertion fails, so later tests run
            // without it.
            System.setSecurityManager(null);
        }
    }
}
