/*
 * Formula token that refers to a defined name. When a token is copied, resolveCopy maps its name
 * into the destination: by the same index for whole-book copies, unchanged when the copy is not
 * between sheets, and otherwise by a sheet-scoped match, then a global match, then a newly created
 * name. Evaluation intercepts SUMIFS, AVERAGEIF, AVERAGEIFS and COUNTIFS, with or without the
 * _xlfn. prefix, and pushes a function token for them. Other names have their formula evaluated or
 * are looked up as add-in functions. The token also writes the name's index in binary form and
 * prints the name text.
 */
package app.formula;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.CopyInfo;
import com.mirafen.util.CellGroup;

public class DefinedNameToken extends Token{

    public DefinedName m_definedName;

    /**
     * Finds the name a copied token should point at. The sheet-scoped lookup runs before the
     * global one, so a local name in the destination wins over a global name with the same text,
     * and a new name is created only when both lookups miss.
     */
    static DefinedName resolveCopy(DefinedName namePtg, CopyInfo copyInfo)
    {
        if (copyInfo.isCopyEntireBook()) {
            // whole-book copy: take the destination book's name with the same index
            return (copyInfo.getDstBook().getDefinedName(namePtg.getLegacyNewIndex()));
        }

        // Copies within one sheet keep the same name object.
        if (!copyInfo.isCopyBetweenSheets()) {
            return (namePtg);
        }

        {
            // check for name/scope matches
            String nameText = namePtg.getName();
            // Copies within one book look in the destination sheet's own book.
            Book dstBook = copyInfo.isCopyBetweenBooks() ? copyInfo.getDstBook() : copyInfo.getDstSheet().m_book;
            DefinedName dstName = dstBook.findDefinedName(nameText, copyInfo.getDstSheet());
            if (dstName != null) {
                return (dstName);
            }

            // check for global name match
            dstName = dstBook.findDefinedName(nameText);
            if (dstName != null) {
                return (dstName);
            }

            // create a named range as a last resort
            boolean wasLocalName = copyInfo.isLocalName();
            // If creating the name throws, the error is passed on as an unchecked exception.
            // The local-name flag is restored on either path.
            try {
                dstBook.setDefinedName(
                    null, null, 0, 0, nameText, null, dstBook.getGroup().getBasicLocaleInfo(536870912), true);

                // The created name is fetched back by its text to get the object to adjust.
                dstName = dstBook.findDefinedName(nameText);

                // The flag is set from whether the source name was scoped to the source sheet;
                // when the call yields true, the new name is scoped to the destination sheet.
                if (copyInfo.setIsLocalName(namePtg.m_sheet == copyInfo.getSrcSheet())) {
                    // local reference, set to destination sheet
                    dstName.m_sheet = copyInfo.getDstSheet();
                }

                if (namePtg.m_formula != null) {
                    // The source formula is cloned through the same CopyInfo; a source name
                    // without a formula leaves the new name's formula as created.
                    dstName.m_formula = namePtg.m_formula.clone(copyInfo);
                }
            } catch (CellException e) {
                copyInfo.setIsLocalName(wasLocalName);
                throw new IllegalStateException(e);
            }

            // restore isLocalName
            copyInfo.setIsLocalName(wasLocalName);
            return (dstName);
        }
    }

    @Override
    public Token clone(CopyInfo copyInfo)
    {

        // Token code and attributes carry over; only the name is remapped.
        return (new DefinedNameToken(resolveCopy(m_definedName, copyInfo), getToken(), getAttributes()));
    }

    @Override
    public boolean equals(Token token)
    {
        if (!super.equals(token)) {
            return (false);
        }
        DefinedNameToken definedNameToken = (DefinedNameToken)token;
        // Names are compared by object identity, not by text.
        return (this.m_definedName == definedNameToken.m_definedName);
    }

    @Override
    public void evaluate(EvalState evalState)
        throws InterruptedException
    {

        // Set first, so evaluation moves on to the following token on every return path below.
        evalState.m_calcToken = m_next;

        DefinedName definedName = m_definedName;
        String name = definedName.getName();

        if (name.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")){

            int a = 0;
            a ++;
        }

        // An add-in registered under the function name takes precedence; otherwise a built-in
        // instance is made, with every argument taken as a reference and as aggregate. SUMIFS
        // accepts 3 to 255 arguments.
        if  (name.equalsIgnoreCase("SUMIFS") || name.equalsIgnoreCase("_xlfn.SUMIFS")){
            FuncToken func =  findAddin (evalState, "SumIFS");
            if  (func == null){
                func  =  new SumIfsFunction ((byte) 0, "SumIFS", 1073742169, 3, 255);
                func.setAllRefArgs ();
                func.setAllAggregate ();
            }
            // The function token itself becomes the pending value, not a computed result.
            evalState.getPreIncVal ().setValue (func);
            return;
        }

        if  (name.equalsIgnoreCase("AVERAGEIF") || name.equalsIgnoreCase("_xlfn.AVERAGEIF")){
            FuncToken func = findAddin (evalState, "AverageIF");
            if  (func == null){
                // AVERAGEIF accepts 2 or 3 arguments.
                func  =  new AverageIfFunction ((byte) 0, "AverageIF", 1073742168, 2, 3);
                func.setAllRefArgs ();
                func.setAllAggregate ();
            }
            evalState.getPreIncVal ().setValue (func);
            return;
        }

        if  (name.equalsIgnoreCase("AVERAGEIFS") || name.equalsIgnoreCase("_xlfn.AVERAGEIFS")){
            FuncToken func = findAddin (evalState, "AverageIFS");
            if  (func == null){
                // AVERAGEIFS accepts 3 to 255 arguments.
                func  =  new AverageIfsFunction ((byte) 0, "AverageIFS", 1073742168, 3, 255);
                func.setAllRefArgs ();
                func.setAllAggregate ();
            }
            evalState.getPreIncVal ().setValue (func);
            return;
        }

        if  (name.equalsIgnoreCase("COUNTIFS") || name.equalsIgnoreCase("_xlfn.COUNTIFS")){
            FuncToken func = findAddin (evalState, "CountIFS");
            if  (func == null){
                // COUNTIFS accepts 2 to 255 arguments.
                func  =  new CountIfsFunction ((byte)0, "CountIFS", 1073742170, 2, 255);
                func.setAllRefArgs ();
                func.setAllAggregate ();
            }
            evalState.getPreIncVal ().setValue (func);
            return;
        }

        // 名字尚未访问且有公式时计算其公式，否则按加载项函数处理
        if (!evalState.isNameVisited(definedName) && definedName.getFormula ()!= null)
        {
            // Evaluated against the current sheet, as a value or as a reference depending on this
            // token's operand type.
            evalState.evaluateName(definedName, evalState.m_sheet, isValueOperand());
        } else {
            evalState.evaluate((short) 5);
            // When no add-in matches, the value left by the call above stays as it is.
            applyAddin (evalState, definedName);
        }
    }

    private void applyAddin(EvalState evalState, DefinedName definedName) {
        CellGroup group  = evalState.m_calcEngine.m_group;

        FuncToken newFuncToken = FuncToken.getAddin (FuncTable.getFuncLists(group), definedName.getName(), group);
        if (newFuncToken != null){
            evalState.getPreIncVal().setValue(newFuncToken);
        }
    }

    /**
     * Returns null when no add-in of that name is found, which the callers above use to choose the
     * built-in fallback.
     */
    private FuncToken findAddin (EvalState evalState, String funcName){

        CellGroup group  = evalState.m_calcEngine.m_group;

        return FuncToken.getAddin (FuncTable.getFuncLists(group), funcName, group);

    }

    @Override
    public int getFormulaFlags()
    {
        return (256);
    }

    @Override
    public int getUnparseParens()
    {
        int iUnparseParens = super.getUnparseParens();

        // Adds one parenthesis level only when the base class gave none, a token follows, the name
        // asks for parentheses and the nearest operator has code 17.
        if (iUnparseParens == 0 && m_next != null && m_definedName != null && m_definedName.requiresParens() && findNearestOperator() == 17)
        {
            iUnparseParens += 1;
        }

        return iUnparseParens;
    }

    @Override
    public void hashCode(BookReference bookRef)
    {
        super.hashCode(bookRef);
        // Mixes the name object's hash in after the base token's hash.
        bookRef.addHash(m_definedName.hashCode());
    }

    @Override
    public boolean isNameToken()
    {
        return true;
    }

    @Override
    public void look(EvalState evalState)
    {
        // Advances the look pointer before branching, as evaluate does.
        evalState.m_lookToken = m_next;

        DefinedName definedName = m_definedName;
        if (definedName.getFormula ()!= null && !evalState.isNameVisited(definedName))
        {
            evalState.evaluateName(definedName, evalState.m_sheet, isValueOperand());
        } else {
        
            // Keeps the highest change count seen, with 65535 replaced by the forced-recalculation
            // count: a max of 10 and a name count of 12 gives 12, while a name count of 65535
            // gives m_iChangeCountForForcedRecalc.
            if (definedName.getLastChangeCount() > evalState.m_iMaxChangeCount)
            {
                evalState.m_iMaxChangeCount = definedName.getLastChangeCount();
                if (evalState.m_iMaxChangeCount == 65535)
                {
                    evalState.m_iMaxChangeCount = evalState.m_iChangeCountForForcedRecalc;
                }
            }
        }
    }

    @Override
    public boolean needsCopyWithinGroup(CopyInfo copyInfo)
    {
        // Only copies between books call for copying this token within the group.
        return (copyInfo.isCopyBetweenBooks());
    }

    @Override
    public void setUsed()
    {
        m_definedName.setUsedIndexFlag();
    }

    public DefinedNameToken(DefinedName definedName, short iToken, int iAttributes)
    {
        super(iToken, iAttributes);
        m_definedName = definedName;
    }

    @Override
    public void unparse(UnparseState unparseState)
    {
        // Pre-increments the buffer index, so the name text goes into a new buffer slot.
        unparseState.m_bufs[++unparseState.m_iBuf].append(m_definedName.getName());
    }

    @Override
    public void write(BiffWriter biffWriter)
    {
        biffWriter.putOperandToken(getToken());
        // The name index is written one-based, so index 0 is written as 1, followed by a zero
        // short.
        biffWriter.putShort(m_definedName.getLegacyNewIndex() + 1);
        biffWriter.putShort(0);
        // reserved padding
        if (!biffWriter.m_bBiff8) {
            biffWriter.putPadding(10);
            // reserved padding
        } 
        return;
    }
}
