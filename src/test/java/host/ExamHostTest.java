package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mirafen.SpreadsheetAdapter;
import com.mirafen.ss.Book;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.util.CellGroup;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: the host loads a workbook through the adapter, takes its state, and a later start
 * with that state shows the state rather than the workbook.
 */
class ExamHostTest
{
    private static SpreadsheetModel model(double a1) throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 0, a1);
        model.setFormula(1, 0, "A1*2");
        return model;
    }

    private static SpreadsheetModel read(byte[] state) throws Exception
    {
        SpreadsheetModel read = model(0);
        read.readFromBlob(state);
        read.getBook().recalc();
        return read;
    }

    @Test
    void hostLoadsWorkbookAndItsSavedState(@TempDir Path dir) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model(1.5).write(out, (short) 15);
        Path workbook = dir.resolve("task.xlsx");
        Files.write(workbook, out.toByteArray());

        SpreadsheetAdapter first = ExamHost.load(workbook, dir.resolve("none.bin"));
        assertNotNull(first.getSpreadsheetComponent());
        SpreadsheetModel shown = read(first.getSpreadsheetData());
        assertEquals(1.5, shown.getNumber(0, 0));
        assertEquals(3, shown.getNumber(1, 0));
        first.release();

        Path state = dir.resolve("state.bin");
        Files.write(state, model(7).writeToBlob());
        SpreadsheetAdapter second = ExamHost.load(workbook, state);
        SpreadsheetModel restored = read(second.getSpreadsheetData());
        assertEquals(7, restored.getNumber(0, 0));
        assertEquals(14, restored.getNumber(1, 0));
        second.release();
    }
}
