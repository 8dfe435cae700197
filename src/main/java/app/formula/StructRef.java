package app.formula;

import com.mirafen.ss.TArea;

/**
 * A structured reference to a part of a table, such as Table1[Amount]: the sheet it stands on
 * and the cells of that part, which the formula reads as an area.
 */
public class StructRef
{
    final ExternSheet sheet;
    final TArea area;

    StructRef(ExternSheet sheet, TArea area)
    {
        this.sheet = sheet;
        this.area = area;
    }
}
