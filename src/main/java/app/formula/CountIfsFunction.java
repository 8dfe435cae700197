package app.formula;

import com.mirafen.ss.SheetCell;

/**
 * COUNTIFS(range1, criteria1, range2, criteria2, ...): how many places meet every criterion, each
 * range read at the same offset from its top-left cell as the first.
 */
public class CountIfsFunction extends FuncToken
{
    byte variant;

    public CountIfsFunction(byte variant, String name, int ident, int minArgs, int maxArgs)
    {
        super(name, ident, true, 255, minArgs, maxArgs, (short) -1);
        this.variant = variant;
    }

    public void evaluate(EvalState evalState, int argCnt)
    {
        Argument first = evalState.getCurVal();
        double[] sum = new double[2];
        short error = scan(evalState, first, argCnt / 2, null, sum);
        if (error != 0)
            first.setError(error);
        else
            first.setValue(sum[1]);
    }

    /**
     * Walks the cells of the first range that meet all pairs criteria from pairs on, adding the
     * numbers of sumRange at the same place to sum[0] and counting the places in sum[1]. Returns
     * the error that stops the scan, or 0.
     */
    static short scan(EvalState evalState, Argument pairs, int pairCount, Argument sumRange, double[] sum)
    {
        Argument range = pairs;
        if (!range.checkRange() || (sumRange != null && !sumRange.checkRange()))
            return 3;
        Argument criteria = range.getNext();
        criteria.checkValue(evalState);
        CriteriaMatcher others = new CriteriaMatcher(evalState.m_calcEngine.m_group);
        evalState.m_criteriaMatcher.setCriteria(criteria);
        boolean lotus = evalState.m_sheet.m_bLotusEvaluation;
        for (int r = range.getRow1(); r <= range.getRow2(); r++)
        {
            for (int c = range.getCol1(); c <= range.getCol2(); c++)
            {
                if (!evalState.m_criteriaMatcher.matches(range.m_sheet.getCell(r, c), lotus))
                    continue;
                int dr = r - range.getRow1(), dc = c - range.getCol1();
                boolean match = true;
                Argument pair = criteria;
                for (int p = 1; p < pairCount && match; p++)
                {
                    Argument otherRange = pair.getNext();
                    Argument otherCriteria = pair = otherRange.getNext();
                    otherCriteria.checkValue(evalState);
                    others.setCriteria(otherCriteria);
                    match = otherRange.checkRange() && others.matches(
                            otherRange.m_sheet.getCell(otherRange.getRow1() + dr, otherRange.getCol1() + dc), lotus);
                }
                if (!match)
                    continue;
                sum[1]++;
                if (sumRange != null)
                {
                    SheetCell cell = sumRange.m_sheet.getCell(sumRange.getRow1() + dr, sumRange.getCol1() + dc);
                    if (cell != null && cell.isError())
                        return cell.getError();
                    if (cell != null && cell.isNumber())
                        sum[0] += cell.m_nNumber;
                    else
                        sum[1]--;
                }
            }
        }
        return 0;
    }
}
