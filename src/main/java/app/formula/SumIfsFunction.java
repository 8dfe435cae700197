/*
 * Computes a conditional sum. For each cell of the first criteria range that matches its
 * criterion, it checks the cells at the same offset in every later criteria range against their
 * criteria, then adds the number at that offset in the sum range. Arguments arrive as a linked
 * list from getCurVal: sum range, criteria range, criterion, then optional range and criterion
 * pairs. A criterion given as an array yields one sum per element, written into a writable copy of
 * that array and finally copied into the criteria range argument.
 */
package app.formula;

import com.mirafen.ss.SheetCell;
import com.mirafen.util.DS;
import com.mirafen.util.CellValueMatrix;

public class SumIfsFunction extends FuncToken{

    byte variant;
    SumIfsFunction (){
        this ((byte) 0, "SumIFS", 1073742169, 3, 255);
        setAllRefArgs ();
        m_iFuncFlags = 12320;

    }

    public SumIfsFunction (byte variant, String name, int ident, int minArgs, int maxArgs) {
        super(name, ident, true, 255, minArgs, maxArgs, (short)-1);
        this.variant = variant;
    }


    @Override
    public void evaluate(EvalState evalState, int argCnt) {

        final Argument sumRange = evalState.getCurVal();    // result cell
        final Argument criteriaRange = sumRange.getNext();
        final Argument criteria = criteriaRange.getNext();

        // An array criterion produces one sum per element instead of a single sum.
        boolean isArrayCriteria = criteria.isEitherArray();

        // The result for each element is written into the array, so a read-only array gets a
        // private writable copy. A fresh CellValueMatrix is made when the writable slot is missing or shares
        // the read-only one.
        if (isArrayCriteria && criteria.isROArray()) {
            if (criteria.m_roArray == criteria.m_rwArray|| criteria.m_rwArray == null) {
                criteria.m_rwArray = new CellValueMatrix();
            }
            criteria.m_rwArray.copy(criteria.m_roArray);
        }

        criteria.checkValue(evalState);

        // Error 3 is set on the result when a scalar criterion is not a number, text or logical,
        // or when the criteria range is invalid. With 3 or more arguments it is also set when the
        // sum range is invalid or ends past row 1073741824 or column 32768: a sum range starting
        // at column 32760 with 10 columns gives 32770 and fails. An error already on the criteria
        // range is passed on instead.
        if ((!isArrayCriteria && !criteria.isNumber() && !criteria.isText() && !criteria.isLogical()) || !criteriaRange.checkRange() || (argCnt >= 3 && (!sumRange.checkRange() || sumRange.getRow1() + sumRange.getRowCount() > 1073741824 || sumRange.getCol1() + sumRange.getColCount() > 32768))) {
            if (!criteriaRange.isError()) {
                criteriaRange.setError((short) 3);
            }
            sumRange.setError(criteriaRange.getError());
            return;
        } else if (argCnt < 3) {
            // With fewer than three arguments the criteria range is also the range summed.
            sumRange.copy(criteriaRange);
        }

        CriteriaMatcher criteriaMatcher = new CriteriaMatcher(evalState.getBook().getGroup());

        int iRow = 0;
        // A scalar criterion runs both loops once, at row 0, column 0.
        while (iRow < (isArrayCriteria ? criteria.m_rwArray.getRowCount() : 1)){
            int iCol = 0;
            while (iCol<(isArrayCriteria ? criteria.m_rwArray.getColCount() : 1)){
                DS cv;
                if (isArrayCriteria) {
                    // The element is loaded into criteria for matching, and cv is the array slot
                    // that receives its sum; for a scalar criterion the sum is built up in the
                    // sumRange argument.
                    criteria.copy(cv = criteria.m_rwArray.getValue(iRow, iCol));
                }else{
                    cv = sumRange;
                }
                criteria.checkValue(evalState);
                cv.setValue(0.0);
                // An element that is not a number, text or logical keeps the sum at 0.
                if (criteria.isNumber() || criteria.isText() || criteria.isLogical()) {


                    evalState.m_cellIterator.init(criteriaRange.m_sheet, criteriaRange.getRow1(), criteriaRange.getCol1(), criteriaRange.getRow2(), criteriaRange.getCol2());
                    if (evalState.m_cellIterator.getFirst()) {
                        // The shared matcher holds the first criterion for the whole scan, and
                        // later pairs use the local matcher, so resetting it in the inner loop
                        // never replaces the first criterion.
                        evalState.m_criteriaMatcher.setCriteria(criteria);
                        do {
                            if (!evalState.m_criteriaMatcher.matches(evalState.m_cellIterator.m_cell, evalState.m_sheet.m_bLotusEvaluation)) {
                                continue;
                            }

                            // Offset of the matching cell from the criteria range's top-left,
                            // applied to every other range: a match at row 5, column 2 in a range
                            // starting at row 2, column 2 gives offsets 3 and 0.
                            int offsetRow = evalState.m_cellIterator.m_nRow - criteriaRange.getRow1();
                            int offSetCol = evalState.m_cellIterator.m_nCol - criteriaRange.getCol1();
                            boolean match = true;

                            // remaining (range, criteria) pairs after the first one
                            int remaining = argCnt - 3;
                            Argument prevCriteria = criteria;
                            while (remaining > 1) {
                                remaining -= 2;
                                Argument cra = prevCriteria.getNext();
                                Argument cia = prevCriteria = cra.getNext();

                                cia.checkValue(evalState);
                                criteriaMatcher.setCriteria(cia);
                                if (!criteriaMatcher.matches(cra.m_sheet.getCell(cra.getRow1() + offsetRow, cra.getCol1() + offSetCol), evalState.m_sheet.m_bLotusEvaluation)) {
                                    match = false;
                                    break;
                                }
                            }
                            if (!match) {
                                continue;
                            }

                            // Empty sum cells add nothing, numbers are added and other values are
                            // ignored. An error cell sets this element's result to that error and
                            // stops its scan.
                            SheetCell sheetCell = sumRange.m_sheet.getCell(sumRange.getRow1()+offsetRow, sumRange.getCol1()+offSetCol);

                            if (sheetCell == null) {
                                continue;
                            }

                            if (sheetCell.isNumber()) {
                                cv.m_nNumber += sheetCell.m_nNumber;
                            }else if (sheetCell.isError()){
                                cv.setError(sheetCell.getError());
                                break;
                            }

                        } while (evalState.m_cellIterator.getNext());
                    }
                }
                iCol++;
            }
            iRow ++;
        }
        if (isArrayCriteria ) {
            // Array results are handed back through the criteria range argument, sized to match
            // the criteria array.
            criteriaRange.makeRWArray(criteria.m_rwArray.getRowCount(), criteria.m_rwArray.getColCount());
            criteriaRange.m_rwArray.copy(criteria.m_rwArray);
        }
    }
}
