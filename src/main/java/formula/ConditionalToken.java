package formula;

import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.util.CellArray;
import com.mirafen.util.CellValue;

/**
 * Control token for IF and CHOOSE. kind selects the handling: an IF mode, a CHOOSE operand count,
 * or MODE_NONE, which only jumps to m_goto.
 */
public class ConditionalToken extends Token {
    public ConditionalToken() {
        super((short) 25, 0);
    }

    /**
     * The copy keeps the same goto target. replaceToken is what moves it to another token.
     */
    public Token clone(CopyContext context) {
        ConditionalToken ctkn = new ConditionalToken();
        ctkn.m_goto = m_goto;
        ctkn.kind = kind;
        return ctkn;
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        StackValue val;
        int i;
        if (kind != MODE_NONE) {
            if (kind >= MODE_IF_START) {
                if (kind <= MODE_IF_END) {
                    // When specialIsAnyFalse holds, this mode continues at the next token instead
                    // of finishing the IF now.
                    if (kind == MODE_IF_FALSE && calc.m_val.m_prev.specialIsAnyFalse()) {
                        calc.m_calcToken = m_next;
                        return;
                    }
                    // Two operands are on the stack: the condition below and the true value on
                    // top. There is no false value.
                    finishSpecialIf(calc, calc.m_val.m_prev, calc.m_val, null);
                } else {
                    // Kinds above MODE_IF_END take three stack values: condition, true value and
                    // false value.
                    val = calc.m_val;
                    finishSpecialIf(calc, val.m_prev.m_prev, val.m_prev, val);
                }
            } else {
                // Any other nonzero kind is the CHOOSE operand count, and its sign is ignored.
                int size = kind;
                if (size < 0)
                    size = -size;
                // The index value sits size slots below the top of the stack.
                val = calc.m_vals[calc.m_val.m_nVal - size];
                TokenList st = val.tokenList;
                // The first set bit selects the token to continue at.
                for (i = size; i++ != st.m_tokens.length; ) {
                    if (val.m_text.getBit(i)) {
                        calc.m_calcToken = st.m_tokens[i - 1];
                        return;
                    }
                    // Each unset bit pushes a zero, so every operand keeps its own slot above the
                    // index.
                    calc.getPreIncVal().setZero();
                }
                // No bit is left, so all operands are on the stack and the choice can be resolved.
                finishSpecialChoose(calc, val);
            }
        }
        // Every path that does not jump elsewhere ends at m_goto, including MODE_NONE.
        calc.m_calcToken = m_goto;
    }

    /**
     * Leaves the IF result in the condition's stack value and makes it the top. A null ifFalse
     * means there was no false argument, so a false condition yields FALSE.
     */
    public void finishSpecialIf(Evaluator calc, StackValue condition, StackValue ifTrue,
                                StackValue ifFalse) {
        CellArray roArray = condition.m_roArray;
        int rowCt = roArray.getRowCount();
        int colCt = roArray.getColCount();
        CellArray temp;

        // Two possible cases here, either array or not.
        if (rowCt > 1 || colCt > 1) {
            // Array output case.
            // Need a place to put the results.
            ifTrue.checkRWArray();
            // ifTrue's writable array doubles as the output, so true cells inside its bounds need
            // no copy.
            temp = ifTrue.m_rwArray;

            // Check ifTrue size.
            int rowCt2 = temp.getRowCount(), colCt2 = temp.getColCount();
            int rowCt3 = 0, colCt3 = 0;
            CellArray temp3 = null;
            // Check ifFalse size if any.
            if (ifFalse != null) {
                ifFalse.checkROArray();
                temp3 = ifFalse.m_roArray;
                rowCt3 = temp3.getRowCount();
                colCt3 = temp3.getColCount();
            }

            // ifTrue's size was read before this resize, and cells within that size keep the true
            // value.
            temp.setSize(rowCt, colCt);
            // Rows and columns run backwards so that row 0 and column 0 are overwritten last. They
            // are the broadcast sources for a one-wide ifTrue.
            for (int row = rowCt; row-- > 0; ) {
                // Retrieve the condition array values.
                CellValue[] ro = roArray.getRow(row);
                // Retrieve the output row slots.
                CellValue[] rw = temp.getRow(row);
                for (int col = colCt; col-- > 0; ) {
                    CellValue roval = ro[col];
                    CellValue result = rw[col];
                    // Only a logical or numeric condition selects a branch. An error passes
                    // through, and anything else gives error 3.
                    if (!roval.isLogical() && !roval.isNumber()) {
                        if (roval.isError()) {
                            result.setError(roval.getError());
                        } else {
                            result.setError((short) 3);
                        }
                    } else if (roval.getLogical()) {
                        // Condition has a true value.
                        if (row < rowCt2 && col < colCt2) {
                            // In ifTrue array, the value is already in place.
                        } else {
                            // Out of ifTrue array.
                            if (row < rowCt2 || rowCt2 == 1) {
                                // A one-wide dimension is repeated. With a 2x3 condition and a 1x3
                                // true value, row 1 takes row 0's values.
                                if (col < colCt2 || colCt2 == 1) {
                                    // It is a row or column vector.
                                    result.copy(temp.getValue
                                            (rowCt2 == 1 ? 0 : row,
                                                    colCt2 == 1 ? 0 : col));
                                    continue;
                                }
                            }
                            // The cell lies outside the operand and cannot be broadcast.
                            result.setError((short) 7);
                        }
                    } else {
                        // Condition has a false value.
                        if (ifFalse == null) {
                            result.setValue(false);
                        } else {
                            if (row < rowCt3 && col < colCt3) {
                                // In ifFalse array.
                                result.copy(temp3.getValue(row, col));
                            } else {
                                // Out of ifFalse array.
                                if (row < rowCt3 || rowCt3 == 1) {
                                    if (col < colCt3 || colCt3 == 1) {
                                        // It is a row or column vector.
                                        result.copy(temp3.getValue
                                                (rowCt3 == 1 ? 0 : row,
                                                        colCt3 == 1 ? 0 : col));
                                        continue;
                                    }
                                }
                                result.setError((short) 7);
                            }
                        }
                    }
                }
            }

            // Swap the arrays
            ifTrue.m_rwArray = condition.m_rwArray;
            // The result now lives in condition, and ifTrue takes condition's old writable array.
            ifTrue.m_eType = 0;
            condition.m_rwArray = temp;
            condition.m_eType = 10;
        } else {
            // Scalar version of IF().
            StackValue result;
            // A single-cell condition picks one operand whole, which may itself be an array.
            CellValue cond = roArray.getValue(0, 0);
            if (!cond.isLogical() && !cond.isNumber()) {
                // An error passes through, and anything else gives error 3, as in the array case.
                short err = cond.isError() ? cond.getError() : (short) 3;
                condition.makeRWArray(1, 1);
                condition.m_rwArray.getValue(0, 0).setError(err);
                calc.m_val = condition;
                return;
            }
            if (cond.getLogical())
                result = ifTrue;
            else
                result = ifFalse;
            if (result != null) {
                result.checkROArray();
                roArray = result.m_roArray;
                rowCt = roArray.getRowCount();
                colCt = roArray.getColCount();
                // Copy to make array.
                condition.makeRWArray(rowCt, colCt);
                temp = condition.m_rwArray;
                for (int row = rowCt; row-- > 0; ) {
                    CellValue[] dst = temp.getRow(row);
                    CellValue[] src = roArray.getRow(row);
                    for (int col = colCt; col-- > 0; ) {
                        dst[col].copy(src[col]);
                    }
                }
            } else {
                condition.setValue(false);
            }
        }
        
        // condition's slot becomes the top, so the operand values above it are dropped.
        calc.m_val = condition;
    }

    /**
     * choose holds the index values, and operand k is at m_vals[choose.m_nVal + k]. The result
     * overwrites choose and becomes the top.
     */
    public void finishSpecialChoose(Evaluator calc, StackValue choose) {
        TokenList st = choose.tokenList;
        CellArray temp = choose.m_rwArray;
        int rowCt = temp.getRowCount(), colCt = temp.getColCount();
        choose.tokenList = null;
        // Two possible cases here, either array or not.
        if (rowCt > 1 || colCt > 1) {
            // Array output case.
            // Check each integral value.
            for (int row = rowCt; row-- > 0; ) {
                // Retrieve the index array values.
                CellValue[] rw = temp.getRow(row);
                for (int col = colCt; col-- > 0; ) {
                    CellValue result = rw[col];
                    // result contains index to select operand.
                    int index = (int) result.m_nNumber;
                    StackValue op = calc.m_vals[choose.m_nVal + index];
                    op.checkROArray();
                    // Copy op range into output array range.
                    CellArray alias = op.m_roArray;
                    int rowCt2 = alias.getRowCount(), colCt2 = alias.getColCount();
                    
                    // Get array index to copy from.
                    int row2 = rowCt2 == 1 ? 0 : row;
                    // A one-wide operand is repeated along that dimension.
                    int col2 = colCt2 == 1 ? 0 : col;
                    
                    // See if array range contains slot.
                    if (row2 < rowCt2 && col2 < colCt2) {
                        // In op array.
                        result.copy(alias.getValue(row2, col2));
                    } else {
                        result.setError((short) 7);
                    }
                }
            }
        } else {
            // Scalar version of CHOOSE().
            int index = (int) temp.getValue(0, 0).m_nNumber;
            StackValue op = calc.m_vals[choose.m_nVal + index];
            op.checkROArray();
            // Copy op range into output array range.
            CellArray alias = op.m_roArray;
            rowCt = alias.getRowCount();
            colCt = alias.getColCount();
            // A single index copies the chosen operand whole and resizes the output to its shape.
            temp.setSize(rowCt, colCt);
            for (int row = rowCt; row-- > 0; ) {
                // Retrieve the output and operand rows.
                CellValue[] rw = temp.getRow(row);
                CellValue[] ro = alias.getRow(row);

                for (int col = colCt; col-- > 0; ) {
                    rw[col].copy(ro[col]);
                }
            }
        }
        
        calc.m_val = choose;
    }

    /**
     * Replace a token, including the goto target.
     */
    public void replaceToken(Token oldToken, Token newToken) {
        super.replaceToken(oldToken, newToken);
        if (m_goto == oldToken)
            m_goto = newToken;
    }

    public void write(FormulaWriter writer) {
        writer.writeId(getToken());
        writer.putByte(8);
        writer.writeToken(m_goto, -1);
    }

    /**
     * evaluate tests IF modes by range, so every kind below MODE_IF_START is read as a CHOOSE
     * count. Counts must stay below it.
     */
    static short MODE_NONE = 0;
    static short MODE_IF_START = 0x7d01;
    static short MODE_IF_FALSE = 0x7d02;
    static short MODE_IF_END = 0x7d03;
    static short MODE_CHOOSE_START = 0x7d04;
    static short MODE_CHOOSE_END = 0x7d05;

    public Token m_goto;
    /**
     * Mode, or count of operands to choose from (sign ignored).
     */
    short kind;
}
