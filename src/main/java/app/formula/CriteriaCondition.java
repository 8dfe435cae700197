package app.formula;

import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.Book;
import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.StrategyCopyableBase;
import com.mirafen.util.DS;
import com.mirafen.util.LocaleLookup;
import com.mirafen.util.StringComparison;
import com.mirafen.util.GroupStringParser;
import com.mirafen.util.CellGroup;

import app.compare.NumberComparator;
import app.filter.Database;

/**
 * One condition on one database column. It holds a type and a value, and tests a single row's cell
 * against them.
 */
class CriteriaCondition extends StrategyCopyableBase
{
    private final Database    database;          // Database object.
    private final CellGroup   group;             // Group supplying the locales used for comparing values.
    private short             conditionType;     // Condition type: 0 <=, 1 >=, 2 <>, 3 <, 4 =, 5 >, 6 formula, 7 empty, 9 font color, 10 fill color; -1 if unset
    private short             column;            // Column index in database table on which condition applies.
    private CellValue         checkValue;        // Value to compare cell against. A non-text value, or a text value interpreted as a number.
    private GroupStringParser                parser;            // String parser to parse the criterion.

    private boolean           clipMatched;       // Result of the comparator's preparse of the text criterion.
    private boolean           comparePending;    // True if the text criterion had no leading comparison operator.
    private boolean           copy;              // Flag given with the criterion; an "=" text criterion is then never read as a number.
    private int               comparatorIndex;   // Index in comparators array of comparator to use. Only valid if string value.

    private BookReference     formulaRef;        // Reference to formula, null if no formula criterion
    private BookReference     savedRef;          // Formula criterion saved while its result is compared as a value
    private short             savedConditionType;// Saved info as well
    private int               savedComparatorIndex;
    
    /** The comparator array in terms of 1 char, e.g. "=", "<", ">" ---- 2 Chars, e.g. "<>", ">=", "<="
      * The order is important here: we want to look for the comparators comprising 2 chars first,
      * and then for the single char ones as well. 
      */
    private static final short compTypesCountOne[][] = {{ '<', '='} , {'>', '='}, {'<', '>'} , {'<'}, {'='}, {'>'}};


    /** 
     * Constructor of the class.
     */
    CriteriaCondition(Database entrDB, CellGroup entrGroup)
    {
        this.database = entrDB;
        group = entrGroup;
        conditionType = -1;

        checkValue = new CellValue(this);
        parser = new GroupStringParser(entrGroup);
        formulaRef = null;
        savedRef = null;
        savedConditionType = 0;
        comparatorIndex = -1;
    }


    
    /** Clear state of condition. */
    public void clear()
    {
        conditionType = -1;
        checkValue.clear();
        parser.clear();
        formulaRef = null;
    }


    
    /** Sets the criterion from a cell value; a text value may start with a comparison operator.
     * 
     * @param sheet Sheet of the criterion.
     * @param val Value of the criterion, null for an empty criterion.
     * @param column Column in the database table on which it applies.
     * @param copy If true, an "=" text criterion is kept as text.
     */
    protected void setCellCriterion(Sheet sheet, com.mirafen.util.CellValue val, short column, boolean copy)
    {
        /* Create the condition based on the value of the cell */
        boolean found = false;
        this.copy = copy;
        // With no leading operator, numbers, logicals, errors, null and text all keep the equality
        // type.
        conditionType = 4;
        this.column = column;
        formulaRef = null;
        if(val == null)
            checkValue.clear();
        else if(val.isNumber())
            checkValue.setValue(val.m_nNumber);
        else if(val.isLogical())
            checkValue.setValue(val.m_nNumber != 0);
        else if(val.isError())
            checkValue.setError((short)val.m_nNumber);
        else{   /* Text value, first check for comparison character */
            parser.init(val.m_text);
            // The loop index becomes conditionType, so the table rows must stay in the order of
            // the type codes 0 to 5. Two-character operators come first so that "<=" is not
            // clipped as "<" with "=" left in the value.
            for (short i = 0; i < 6; i++){
                if(parser.clipToken(compTypesCountOne[i])){
                    conditionType = i;
                    found = true;
                    break;
                }
            }
            /* Use a text criterion unless the remaining text reads as a number */
            if((sheet.m_bLotusEvaluation && !found)
               || (conditionType == 4 && copy)
               || !checkValue.stringToNumber(sheet.m_book.getGroup(), parser, null)) {
                /* Wasn't numeric => set string criterion */
                Database db = getDatabase();
                // Reached for a text criterion. stringToNumber is tried only when the two tests
                // before it fail, and on success checkValue keeps the number with the clipped
                // operator. For example, ">=10" gives type 1 and the number 10.
                int nrExistComps = db.getNumComparators();
                int numComps = db.getNumComparatorsUsed();
                // Comparators are reused across criteria. A new one is appended only when every
                // existing comparator is already counted as used.
                if (nrExistComps == 0 || nrExistComps <= numComps){
                    /* No unused comparator left: extend the list by one. */
                    StringComparison[] newComps = new StringComparison[numComps + 1];
                    if(nrExistComps > 0 && numComps >= 0)
                        System.arraycopy(db.getComparators(), 0, newComps, 0, numComps);
                    newComps[numComps] = LocaleLookup.getStringComparator(null,
                                                              group.getFormatLocale(),
                                                              group.getUILocale());
                    db.setComparators(newComps);
                }
                // The slot is the used count before the increment. addItem resets that count to 0,
                // so the text criteria of one query take slots 0, 1, 2 and so on.
                comparatorIndex = numComps;
                db.setNumComparatorsUsed(numComps+1);

                /* clip leading character comparators and set as string */
                char[] nextTxt = new char[parser.getNrCharsLeft()];
                if(parser.getNrCharsLeft() > 0)
                    System.arraycopy(parser.m_chars, parser.m_nNext, nextTxt, 0, parser.getNrCharsLeft());
                // The stored result makes a type-mismatched cell fail even for a copied "=" text
                // criterion.
                clipMatched = db.getComparator(comparatorIndex).preparse(nextTxt,nextTxt.length,true);
                comparePending = !found;
                checkValue.setValue(parser);
            }            
        }
    }

    /** sets the criterion from a cell value, text "=" criteria may be read as numbers
     * 
     * @param sheet Sheet of the criterion.
     * @param val Value of the criterion, null for an empty criterion.
     * @param column Column in the database table on which it applies.
     */
    protected void setCellCriterionDefault(Sheet sheet, com.mirafen.util.CellValue val, short column)
    {
        setCellCriterion(sheet, val, column, false);
    }



    /**
     * Called if the cell contains a formula, then filtering is done based on the result.
     *
     * @param entrFormu Formula to use as a criterion.
     * @param nCol Column in the database table on which it applies.
     */
    protected void setFormulaCriterion(Formula entrFormu, short nCol)
    {
        conditionType = 6;
        // The formula must be a BookReference, or the cast throws.
        formulaRef = (BookReference)entrFormu;
        column = nCol;
        copy = false;
    }

    /**
     * Makes this a condition that no row passes.
     */
    protected void setEmptyCriterion()
    {
        // matches returns false for type 7 before it reads any cell. Column and value are left
        // untouched.
        conditionType = 7;
    }


    /** Get the type of the condition. 0 to 10 if valid, -1 if unset */
    protected short getConditionType()
    {  return conditionType;  }


    /**
     * Tell caller the flag that was given with the criterion.
     */
    protected boolean isCopy()
    {
        return copy;
    }


    /**
     * Return the result of the comparator's preparse of the text criterion.
     */
    protected boolean isClipMatched()
    {
        return clipMatched;
    }


    /**
     * Tell if the text criterion had no leading comparison operator.
     */
    protected boolean isComparePending()
    {
        return comparePending;
    }


    /**
     * Return the index in the database's array of comparators that is to use for comparing the
     * string value.
     */
    protected int getComparatorIndex() {
        return comparatorIndex;
    }


    /**
     * Determine whether the cell in the condition's column matches the criterion stored.
     *
     * @param row Row number in the sheet of the cell to test.
     * @param column Column passed to the evaluation of a formula criterion.
     * @param sheet Sheet holding the database.
     * @return True if the cell passes the criterion.
     */
    protected boolean matches(int row, int column, Sheet sheet)
    {
        boolean bLotusEval = sheet.m_bLotusEvaluation;
        // Cleared first, so the finally block restores only what this call saved.
        savedRef = null;

        // The finally block restores the formula state on every return path, including the early
        // returns and exceptions.
        try{
            /* Handle font (9) and fill (10) color criteria */
            if((conditionType == 9)||(conditionType == 10)){
                // Get color or resulting column and compare
                SheetCell cell = sheet.getCell(row, this.column);
                if(cell == null)
                    return false;
                SharedCellFormat frm = cell.getFormat();
                if(frm == null)
                    return false;
                Book book = sheet.getBook();
                int nTextCol = 0, nFillCol = 0;
                // A cell without a fill pattern counts as fill color 0.
                if(frm.m_nFillPattern != 0)
                    nFillCol = book.getPalette().getRGB(frm.m_nFGColor.getRGB());
                nTextCol = book.getPalette().getRGB(frm.getFont().getColor().getRGB());
                if(conditionType == 9)
                    return (NumberComparator.compare(nTextCol,checkValue.m_nNumber) == 0);
                if(conditionType == 10)
                    return (NumberComparator.compare(nFillCol,checkValue.m_nNumber) == 0);
                return false;
            }

            /* If formula criterion, evaluate its result */
            if(conditionType == 6){
                Argument formulaResult;
                BookGroup rb = (BookGroup)sheet.m_book.m_relatedBooks;
                if(rb.useEvalState){
                    EvalState ev = rb.evalState;
                    try{ ev.evaluate(formulaRef, sheet, row, column); }
                    catch(InterruptedException e){
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    formulaResult = ev.getPostDecVal();
                    formulaResult.checkValue(ev);
                } else 
                    formulaResult =
                        (Argument)sheet.m_book.getCalcEngine().evaluate(formulaRef, sheet, row, column, true);
                // A logical result decides the row directly, and an error result fails it. A
                // number or text result (-1) falls through, and the cell is compared with that
                // value.
                int nResInt = formulaResultToInt(bLotusEval, formulaResult);
                if(nResInt > -1)
                    return (nResInt != 0);
                /* Compare the cell against the formula's value; the formula state is restored afterwards */
                checkValue.copy(formulaResult);
                savedRef = formulaRef;
                savedConditionType = conditionType;
                savedComparatorIndex  = comparatorIndex;
                comparatorIndex = -1;
            }

            /* An empty criterion is never matched */
            if(conditionType == 7)
                return false;

            /* An empty text criterion is only used with = and <> */
            if((checkValue.isText() && checkValue.m_text.length() == 0) &&
               (conditionType != 4) && (conditionType != 2))
                return false;

            /* Get cell type and check if equal, add the cases for Lotus ! */
            SheetCell cell = sheet.getCell(row, this.column);
            // An empty cell matches only "<>" with non-empty text, or "=" with empty text.
            if((cell == null) || (cell.isEmpty()))
                /* If cell is empty, "<>" matches a non-empty text and "=" matches an empty text */
                return (conditionType == 2 && checkValue.isText() && checkValue.m_text.length() > 0) ||
                       (conditionType == 4 && checkValue.isText() && checkValue.m_text.length() == 0);  
            
            /* Data of a different type: "<>" matches, only a copied "=" text is still compared */
            if(!bLotusEval && cell.getType() != checkValue.getType()){
                if(conditionType == 2)
                    return true;
                if(!checkValue.isText() || !copy || clipMatched || conditionType != 4)
                    return false;
            }
            
            // Lotus evaluation checks types instead. Cell types 1 and 3 accept criterion types 1
            // or 3, types 2 and 4 accept only themselves, and any other cell type is always
            // compared.
            if(bLotusEval){
                int nCellType = cell.getType(), nCheckVal = checkValue.getType();
                switch(nCellType){
                    case 1:
                        if(nCheckVal != 1 && nCheckVal != 3)
                            return false;
                        break;
                    case 2:
                        if(nCheckVal != 2)
                            return false;
                        break;
                    case 3:
                        if(nCheckVal != 1 && nCheckVal != 3)
                            return false;
                        break;
                    case 4:
                        if(nCheckVal != 4)
                            return false;
                        break;
                    default:
                        break;
                }
            }
            
            /* Do the comparation, numbers compared as non-integers */            
            int comparison = checkValue.compare(cell, group);
            boolean bRes;
            switch(conditionType){
                case 0: bRes = comparison >= 0; break;   // <=
                case 1: bRes = comparison <= 0; break;   // >=
                case 2: bRes = comparison != 0; break;   // <>
                case 3: bRes = comparison > 0;  break;   // <
                case 4: 
                case 6: bRes = comparison == 0; break;   // = and formula value
                default: bRes = comparison < 0;  break;  // >
            }
            return bRes;
        }
        finally{
            /* Restore formula state */
            if(savedRef != null){
                formulaRef = savedRef;
                conditionType = savedConditionType;
                savedRef = null;
                comparatorIndex = savedComparatorIndex;
                restoreSavedState();
            }
        }
    }

    /**
     * Returns 1 or 0 for a logical result, -1 for a number or text, and 0 for an error.
     */
    private int formulaResultToInt(boolean bLotusEval, Argument formulaResult)
    {
        if(formulaResult.isLogical())
            return (formulaResult.isTrue() ? 1 : 0);
        else if(formulaResult.isNumber() || formulaResult.isText())
            return -1;
        else  // Error
            return 0;
    }


    
    /**
     * @return the database
     */
    protected Database getDatabase() {
        return database;
    }

    /**
     * Called from matches after the formula state has been restored. It does nothing in this
     * class.
     */
    protected void restoreSavedState()
    {
        return;
    }



    /** Mode 4 selects by font color, mode 8 by fill color. */
    protected void setConditionFromFlag(int nMode)
    {
        // Any other mode leaves the condition type unchanged.
        if(nMode == 4)
            conditionType = 9;
        else if(nMode == 8)
            conditionType = 10;
    }


}
