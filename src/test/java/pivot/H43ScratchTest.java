package pivot;

import com.mirafen.ss.*;
import com.mirafen.util.CellValue;
import org.junit.jupiter.api.Test;

class H43ScratchTest
{
    static Sheet src() throws Exception {
        Book book = new Book(); book.initBook(); Sheet sheet = book.getSheet(0);
        String[][] rows = { { "Region", "Item" }, { "East", "Pen" }, { "West", "Pen" }, { "East", "Ink" }, { "West", "Ink" }, { "East", "Pen" } };
        double[] amounts = { 10, 20, 5, 7, 3 };
        sheet.setText(0, 2, "Amount");
        for (int r = 0; r < rows.length; r++) { sheet.setText(r, 0, rows[r][0]); sheet.setText(r, 1, rows[r][1]); if (r > 0) sheet.setNumber(r, 2, amounts[r - 1]); }
        return sheet;
    }
    static PivotRangeImpl pivot(Sheet sheet) throws Exception {
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 5, 2)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.columnAreaGetter().addField(null, pivot.fieldAt(1), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(2), 0, true);
        pivot.validate();
        return pivot;
    }
    static void dump(Sheet s) { for (int r=0;r<8;r++){StringBuilder b=new StringBuilder();for(int c=0;c<10;c++)b.append(s.getText(r,c)).append('|');System.out.println(b);} }

    @Test void overlap() throws Exception {
        Sheet sheet = src(); PivotRangeImpl p = pivot(sheet);
        try { new PivotDefinition(sheet, new CellPos(2, 6), sheet, new TArea(0, 0, 5, 2)).applyTo(null).getAPI().refresh(); } catch (Exception e) { System.out.println("refused " + e); }
        System.out.println("caches " + sheet.getBook().getPivotCacheCount()+" ranges "+sheet.getPivotRangeCount());
        sheet.setNumber(1, 2, 100);
        try { p.getAPI().refresh(); p.validate(); } catch (Exception e) { e.printStackTrace(System.out); }
        dump(sheet);
    }
    @Test void badRange() throws Exception {
        Sheet sheet = src(); PivotRangeImpl p = pivot(sheet);
        try { new PivotDefinition(sheet, new CellPos(0, 12), sheet, new TArea(40, 0, 40, 0)).applyTo(null).getAPI().refresh(); } catch (Exception e) { System.out.println("refused " + e); }
        System.out.println("caches " + sheet.getBook().getPivotCacheCount()+" ranges "+sheet.getPivotRangeCount());
        sheet.setNumber(1, 2, 100);
        try { p.getAPI().refresh(); p.validate(); } catch (Exception e) { e.printStackTrace(System.out); }
        dump(sheet);
        try { sheet.setText(0,12,"x"); System.out.println("M1="+sheet.getText(0,12)); } catch (Exception e) { e.printStackTrace(System.out); }
    }

    @Test void insertRows() throws Exception {
        Sheet sheet = src(); PivotRangeImpl p = pivot(sheet);
        SpreadsheetModel model = new SpreadsheetModel(sheet.getBook());
        model.insertRange(0, 0, 1, 16383, (short) 3);
        System.out.println("ref " + p.getCache().getRef());
        dump(sheet);
        try { p.getAPI().refresh(); } catch (Exception e) { e.printStackTrace(System.out); }
        dump(sheet);
        model.insertRange(3, 0, 3, 2, (short) 1);
        sheet.setText(3,0,"East"); sheet.setText(3,1,"Ink"); sheet.setNumber(3,2,1000);
        System.out.println("ref " + p.getCache().getRef());
        try { p.getAPI().refresh(); } catch (Exception e) { e.printStackTrace(System.out); }
        dump(sheet);
        model.deleteRange(0, 0, 0, 16383, (short) 3);
        model.insertRange(0, 0, 0, 0, (short) 2);
        System.out.println("ref " + p.getCache().getRef());
        try { p.getAPI().refresh(); } catch (Exception e) { e.printStackTrace(System.out); }
        dump(sheet);
    }
}
