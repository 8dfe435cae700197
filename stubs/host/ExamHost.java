/*
 * Example host: a stand-in for the exam-delivery program that loads this component. It does
 * the host's part and no more: it creates the adapter, initialises it, loads the workbook named
 * on the command line (with the saved state, when a state file is named too), shows the
 * component in a window, and on closing saves the state and releases the adapter.
 *
 * Usage: java host.ExamHost WORKBOOK.xls|WORKBOOK.xlsx [STATE_FILE]
 */
package host;

import com.mirafen.SpreadsheetAdapter;
import com.mirafen.SpreadsheetResourceType;
import com.mirafen.designer.SpreadsheetAdapterMirafen;
import com.mirafen.util.SpreadsheetType;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ExamHost
{
    static final int MAX_ROW = 100;
    static final int MAX_COL = 26;

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: ExamHost WORKBOOK.xls|WORKBOOK.xlsx [STATE_FILE]");
            System.exit(2);
        }
        Path workbook = Path.of(args[0]);
        Path state = args.length > 1 ? Path.of(args[1]) : null;
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                open(workbook, state);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /** Creates and loads the adapter as the host does; the caller shows its component. */
    public static SpreadsheetAdapter load(Path workbook, Path state) throws IOException
    {
        SpreadsheetAdapter adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        String name = workbook.getFileName().toString().toLowerCase();
        adapter.setSpreadsheetResourceType(name.endsWith(".xlsx") ? SpreadsheetResourceType.XLSX
                                                                  : SpreadsheetResourceType.XLS);
        String id = workbook.getFileName().toString();
        try (InputStream in = new FileInputStream(workbook.toFile()))
        {
            if (state != null && Files.exists(state))
            {
                adapter.loadSpreadsheet(id, Files.readAllBytes(state), in, MAX_ROW, MAX_COL, SpreadsheetType.BYTE_ARRAY);
            }
            else
            {
                adapter.loadSpreadsheet(id, in, MAX_ROW, MAX_COL, SpreadsheetType.BYTE_ARRAY);
            }
        }
        return adapter;
    }

    private static void open(Path workbook, Path state) throws IOException
    {
        SpreadsheetAdapter adapter = load(workbook, state);
        JFrame frame = new JFrame(workbook.getFileName().toString());
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(adapter.getSpreadsheetComponent(), BorderLayout.CENTER);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                byte[] data = adapter.getSpreadsheetData();
                if (state != null && data != null)
                {
                    try
                    {
                        Files.write(state, data);
                    }
                    catch (IOException ex)
                    {
                        System.err.println("Unable to save the state: " + ex.getMessage());
                    }
                }
                adapter.release();
            }
        });
        frame.setSize(900, 600);
        frame.setVisible(true);
    }
}
