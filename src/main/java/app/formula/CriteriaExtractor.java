package app.formula;

import app.filter.ExtractOutput;
import app.filter.Database;
import app.filter.ExtractQuery;
import app.filter.Extractor;

import com.mirafen.CellException;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.StrategyCopyableBase;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.SortableList;
import com.mirafen.util.SortCompareContext;
import com.mirafen.util.ExtractRangeException;

/** Implements criteria filtering: finds the database rows matching a query's criteria.
 */
public class CriteriaExtractor extends StrategyCopyableBase implements Extractor
{
     // Array of conditions MxD. M = nr of comparisons, D = nr of db fields.
    private CriteriaCondition[][] conditions;
    private int                   conditionCount;       // Nr of condition rows in use.
    private int                   conditionRows;        // Nr of arrays in conditions.
    private int                   conditionColumns;     // Width of each conditions array.

    private int[]                 matchingRows;          //The rows responding to the query criteria
    private int                   matchingRowCapacity;   // Allocated size of matchingRows
    private int                   matchCount;            // Number of matching rows



    /**
     * Criteria extraction, find the matching rows and notify the caller by calling ExtractOutput methods.
     * @param output Output of filtered rows.
     * @param q Filter query.
     * @throws CellException When a problem occurs.
     */
    public void extract(ExtractOutput output, ExtractQuery q) throws CellException
    {
        Database db = q.getDB();
        // addItem resets the used comparator count to 0. The earlier count is restored after
        // extraction, while comparators it appended stay in the array for reuse.
        int nOrigComps = db.getNumComparatorsUsed();
        try {
        /* Set up conditionArray from the criteria and get the matching rows */
        addItem(q);
        // addItem must run first, since it fills conditions and conditionCount.
        collectMatchingRows(q);

        /* Tell output done */
        output.done(matchCount, matchingRows);
        } finally {
        /* Restore nr extra comparators, temporary comparators not needed any more */
        db.setNumComparatorsUsed(nOrigComps);
        }
    }


    /**
     * Null, empty and zero-length text all count as blank.
     */
    private boolean isBlankValue(DS value) {
        return (value == null) || value.isEmpty() || (value.isText() && value.m_text.isEmpty());
    }


    
    /** Make room for rowsNeeded rows in the conditions array, each at least colsNeeded wide. For function
     * queries FunctionCriterion's are created, else CriteriaCondition's.
     */
    private void ensureCapacity(ExtractQuery q, int rowsNeeded, int colsNeeded)
    {
        // The arrays only grow, and condition objects are reused between queries. Each new row is
        // as wide as the widest earlier row.
        int i, j;
        int widthNeeded = Math.max(colsNeeded, conditionColumns);

        /* Set additional number of rows */
        if(rowsNeeded > conditionRows){
            CriteriaCondition newConds[][] = new CriteriaCondition[rowsNeeded][];
            /* Allocate new rows and fill from old */
            if(conditionRows > 0)
                System.arraycopy(conditions, 0, newConds, 0, conditionRows);
            for(i = conditionRows; i < rowsNeeded; i++){
                CriteriaCondition cArr[] = new CriteriaCondition[widthNeeded];
                newConds[i] = cArr;
                for(j = 0; j < widthNeeded; j++){
                    /* Create the condition object, are we testing a formula? */
                    if(q.isFunction())
                        cArr[j] = new FunctionCriterion(q.getDB(), q.getDBRegion().m_sheet.m_book.getGroup());
                    else
                        cArr[j] = new CriteriaCondition(q.getDB(), q.getDBRegion().m_sheet.m_book.getGroup());
                }
            }
            conditions = newConds;
        }

        /* Set additional width */
        if(colsNeeded > conditionColumns){
            // Only rows that existed before are widened. Rows added above were already created at
            // widthNeeded, which is why conditionRows is updated last.
            for(i = 0; i < conditionRows; i++){  /* For all filled rows */
                CriteriaCondition cArr[] = new CriteriaCondition[colsNeeded];
                /* Allocate, and fill with old */
                if(conditionColumns > 0)
                    System.arraycopy(conditions[i], 0, cArr, 0, conditionColumns);
                for(j = conditionColumns; j < colsNeeded; j++){
                    /* Build required filtering conditions */
                    if(q.isFunction())
                        cArr[j] = new FunctionCriterion(q.getDB(), q.getDBRegion().m_sheet.m_book.getGroup());
                    else
                        cArr[j] = new CriteriaCondition(q.getDB(), q.getDBRegion().m_sheet.m_book.getGroup());
                }
                conditions[i] = cArr;
            }
            conditionColumns = colsNeeded;
        }

        /* Now save the max. values of cols and rows ever */
        if(rowsNeeded > conditionRows)
            conditionRows = rowsNeeded;
    }


    /**
     * The initial setup of the matchingRows array: collect the matching rows
     */
    private void collectMatchingRows(ExtractQuery q)
    {
        TArea dbTArea = q.getDBRegion().getArea(0);
        Sheet sheet = q.getDBRegion().m_sheet;
        int row1 = dbTArea.getRow1();
        int row2 = dbTArea.getRow2();
        int col1 = dbTArea.getCol1();
        int col2 = dbTArea.getCol2();

        /* Set initial values and allocate matchingRows if required */
        int nRowDiff = row2 - row1;
        int currRow, kk, i;
        boolean unique;
        SortableList oI = null;
        matchCount = 0;

        // The first range row is the header, so at most row2 - row1 records can match. For
        // example, rows 0 to 10 give 10 slots.
        if(nRowDiff > matchingRowCapacity){
            matchingRows = new int[nRowDiff];
            matchingRowCapacity = nRowDiff;
        }

        /* Set up unique record checking if needed */
        if(q.isUniqueRecords()){
            oI = new SortableList(UniqueRecord.class);
            oI.setSorted(true, false, new SortCompareContext(sheet.m_book.getGroup()));
        }

        /* Collect matching rows */
        for(currRow = row1 + 1; currRow <= row2; currRow++){
            unique = false;
            /* While not found matching condition */
            for(kk = 0; !unique && (kk < conditionCount); kk++){
                /* For all columns in this condition row, keep looping... */
                unique = true;
                CriteriaCondition[] conditionRow = conditions[kk];
                // A condition with type -1 ends a condition row, so every row must keep one after
                // its last used column. A row whose first condition is unset matches every record.
                for(i = 0; unique && ( conditionRow[i].getConditionType() != -1 ); i++)
                    unique = conditionRow[i].matches(currRow, col1, sheet);
                if(!unique)
                    // Tried all columns, but no match found, repeat for next condition
                    continue;

                /* Matches, check if unique if such records desired and add to list */
                boolean addRows = true;
                // Under unique records, a matching record whose cells from col1 to col2 equal
                // those of an earlier kept record is left out.
                if(oI != null){
                    UniqueRecord uniqueTest = new UniqueRecord(q.getDBRegion().m_sheet, currRow, col1, col2);
                    if(oI.findItem(uniqueTest) == -1)
                        oI.addItem(uniqueTest);
                    else
                        addRows = false; // Not unique, skip to next data row
                }

                /* Save matching rows, increase counts */
                if(addRows)
                    matchingRows[matchCount++] = currRow;

                // Breaks out even when a duplicate was not added, so later condition rows are not
                // tried for this record.
                break;  // The current data row matches, so break the condition loop
            }
        }
    }


    /** Fill condition based on criteria range to find matching rows, and store in conditions array. */
    private void addItem(ExtractQuery q) throws CellException
    {
        int i, j;
        q.getDB().setNumComparatorsUsed(0);

        /* get values from query, included values */
        boolean isJoin = q.isJoin();
        Region critRange = q.getCriteriaRegion();
        DS givenValue = q.getValue1();
        DS givenValue2 = q.getValue2();
        CriteriaCondition kc;
        if(q.isFixedValues()){
            // One condition row per selected value, so a record passes if it equals any of them.
            // The copy flag keeps "=" text criteria as text.
            if(q.isMultiSels()){
                DS[] col = q.getSelConditionValues();
                int n = col.length;
                ensureCapacity(q, n, 2);
                conditionCount = n;
                for(i = 0; i < n; i++){
                    conditions[i][1].clear();
                    kc = conditions[i][0];
                    kc.clear();
                    kc.setCellCriterion(critRange.m_sheet, col[i], (short)q.getColumn(), true);
                }
                return;
            }
            else if(q.isColorSels()){
                DS[] col = q.getSelConditionValues();
                int n = col.length;
                ensureCapacity(q, n, 2);
                conditionCount = n;
                new DS();
                for(i = 0; i < n; i++){
                    conditions[i][1].clear();
                    kc = conditions[i][0];
                    kc.clear();
                    kc.setCellCriterion(critRange.m_sheet, col[i], (short)q.getColumn(), true);
                    // The value is kept, and the type becomes font or fill color, matched against
                    // that number.
                    kc.setConditionFromFlag(q.getSelType());
                }
                return;
            }
            /* Detect the number of rows needed (criteria) and which columns (database) */
            int criterionCount = isJoin ? 1 : (isBlankValue(givenValue2) ? 1 : 2);
            int dbColCount = (isJoin ? (isBlankValue(givenValue2) ? 1 : 2) : 1) + 1;
            ensureCapacity(q, criterionCount, dbColCount);
            conditionCount = criterionCount;

            /* Terminate every condition row after the used columns */
            for(i=0; i < conditions.length; i++)
                conditions[i][dbColCount-1].clear();

            /* Set index 1 */
            kc = conditions[0][0];
            kc.clear();
            // A blank first value leaves the first condition unset, which ends that row at its
            // first column.
            if(!isBlankValue(givenValue))
                kc.setCellCriterion(critRange.m_sheet, givenValue, (short)q.getColumn(), true);

            /* Set index 2 */
            if(!isBlankValue(givenValue2)){
                kc = isJoin ? conditions[0][1] : conditions[1][0];
                kc.clear();
                kc.setCellCriterion(critRange.m_sheet, givenValue2, (short)q.getColumn(), true);
            }
        }else{
            SheetCell cell;
            Region dbRange = q.getDBRegion();
            TArea tAreaCrit = critRange.getArea(0);
            TArea tAreaDB = dbRange.getArea(0);
            Sheet sheetCrit = critRange.m_sheet;
            Sheet sheetDb = dbRange.m_sheet;

            // The first criteria row holds headers, and each row below is one condition row. The
            // extra column requested below keeps room for the terminator.
            int criterionCount = tAreaCrit.getRow2() - tAreaCrit.getRow1();
            int dbColCount = tAreaCrit.getCol2() + 1 - tAreaCrit.getCol1();
            int dbR1 = tAreaDB.getRow1();
            int dbC1 = tAreaDB.getCol1();

            ensureCapacity(q, criterionCount, dbColCount + 1);

            /* Add conditions to the criterion array */
            for(i = tAreaCrit.getRow1() + 1; i <= tAreaCrit.getRow2(); i++){
                // Conditions are packed to the left, so skipped cells leave no gaps before the
                // terminator.
                int dstCol = 0;
                /* Add conditions found in the criterion column to a criterion condition */
                for(j = tAreaCrit.getCol1(); j <= tAreaCrit.getCol2(); j++){
                    // Get the condition in (currentRow, j).
                    cell = sheetCrit.getCell(i,j);
                    if(cell == null)   /* Empty cell in crit range, skip column */
                        continue;
                    kc = conditions[i - (tAreaCrit.getRow1() + 1)][dstCol];
                    boolean fillCondition = false;
                    int nDbColumn = -1;
                    SheetCell dbHeadCell = sheetCrit.getCell(tAreaCrit.getRow1(), j);

                    /* Get column index of database from the criteria header */
                    if(!q.isFunction()){
                        /* Look for database column matching the one under this condition */
                        if((dbHeadCell != null) && dbHeadCell.isText()){
                            nDbColumn = Database.match(dbHeadCell.m_text, sheetDb, tAreaDB);
                            if(nDbColumn == -1){
                                // Unknown header: only allowed when the database is also the extract range
                                if(dbRange.equals(q.getExtractRegion())){
                                    kc.setCellCriterionDefault(sheetCrit, null, (short)j);
                                    dstCol++;
                                }else
                                    throw new ExtractRangeException(ExtractRangeException.eBadExtractRange);
                                continue;
                            }
                        }else
                            nDbColumn = j;
                        fillCondition = true;
                    }else if((dbHeadCell != null) && dbHeadCell.isText() && ((nDbColumn = Database.match(dbHeadCell.m_text, sheetDb, tAreaDB)) != -1)){
                        /* Header matches a database column; a formula is used as such only under Lotus evaluation */
                        if(cell.isFormula() && sheetDb.m_bLotusEvaluation)
                            fillCondition = true;
                    }else if(cell.isFormula()){
                        /* No matching header: a formula criterion is used without a database column */
                        fillCondition = true;
                    }else{
                        /* No matching header and no formula: unless Lotus evaluation, a text, zero or error
                           value gives a condition no row passes */
                        if(!sheetDb.m_bLotusEvaluation && ( cell.isText() || (( cell.isNumber() || cell.isLogical() ) && cell.m_nNumber == 0) || cell.isError())){
                            kc.clear();
                            kc.setEmptyCriterion();
                            dstCol++;
                        }
                        continue;
                    }
                    /* If the criterion matches a column name of the database table */
                    if(fillCondition && cell.isFormula()){
                        kc.clear();
                        /* Unparse the formula and parse it again relative to the first database data row */
                        CharBuffer cBuffTxt;
                        com.mirafen.util.LocaleInfo locInfo = sheetDb.m_book.getGroup().getBasicLocaleInfo(536870912);
                        // The same locale information is used for unparse and parse, so the
                        // formula text round-trips in one convention. It is parsed relative to the
                        // first data row, so relative references follow each tested row.
                        cBuffTxt = sheetCrit.unparse(cell, i, j, locInfo);
                        kc.setFormulaCriterion(
                            sheetDb.m_book.getCalcEngine().parse(cBuffTxt, sheetDb.m_book, sheetDb, dbR1 + 1, dbC1, 12288, null, locInfo),
                            (short)nDbColumn);
                        dstCol ++;
                    }else if(cell.isText() || cell.isNumber() || cell.isLogical() || cell.isError()){
                        /* Non-formula, check if cell value is one of (text, number, logical, error) */
                        kc.setCellCriterionDefault(sheetCrit, cell, (short)nDbColumn);
                        dstCol++;
                    }
                }

                /* Clear the rest of the criterion array row */
                conditions[i - (tAreaCrit.getRow1() + 1)][dstCol].clear();
            }
            conditionCount = criterionCount;
        }
    }

}
