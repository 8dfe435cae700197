package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.View;
import com.mirafen.designer.OnScreen;
import com.mirafen.util.CellGroup;
import host.ExamHost;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The undo snapshot of a typed entry: a workbook with a hyperlink, opened by the host, keeps the
 * entry, and Undo and Redo bring back the old and the new value with the link in place.
 */
class UndoSnapshotJobTest
{
    @Test
    void entryInABookWithAHyperlinkIsKeptUndoneAndRedone(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 0, 1.5);
        model.setEntry(2, 0, "Help page");
        model.addHyperlink(0, 2, 0, 2, 0, "https://example.com/help", 1, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        Path workbook = dir.resolve("link.xlsx");
        Files.write(workbook, out.toByteArray());

        ExamHost.main(new String[] {workbook.toString()});
        OnScreen.run(() -> { });
        JFrame found = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "link.xlsx".equals(f.getTitle())) found = (JFrame) f;
        JFrame frame = found;
        View view = OnScreen.find(frame.getContentPane(), View.class);
        try
        {
            // each key on its own turn of the event thread, as keys come
            OnScreen.run(() -> {
                view.setActiveCell(0, 0);
                OnScreen.type(view, "9");
                OnScreen.enter(view);
                assertEquals(9, view.getNumber(0, 0));
            });
            OnScreen.run(() -> {
                OnScreen.press(view, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
                assertEquals(1.5, view.getNumber(0, 0));
            });
            OnScreen.run(() -> OnScreen.press(view, KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
            OnScreen.run(() -> {
                assertEquals(9, view.getNumber(0, 0));
                assertNotNull(view.getHyperlink(2, 0));
            });
        }
        finally
        {
            OnScreen.run(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }
    }
}
