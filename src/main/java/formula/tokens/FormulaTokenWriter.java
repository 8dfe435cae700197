/*
 * Turns the parser's token stream into token objects, collapsing common patterns into single
 * specialised tokens. When passThrough is set, references and constant values go straight to the
 * superclass; otherwise they are built here and written with a stack change of one. Operators and
 * functions check lastToken: if the resolved type is 0 and that token is a value reference (or,
 * for some comparisons, a number), it is replaced by one combined token that copies its position
 * and flags or its number. Otherwise a plain operator or call token is appended, popping its
 * operands. applyOperandType rebuilds references of base token 36 after their operand type is set.
 */
package formula.tokens;

import com.mirafen.util.CellValue;
import formula.FunctionInfo;
import formula.FunctionToken;
import formula.OperatorToken;
import formula.ReferenceToken;
import formula.Token;
import formula.TokenSink;

public class FormulaTokenWriter extends TokenSink {

    ParseContext context;

    FormulaTokenWriter(ParseContext context) {
        super(context);
        this.context = context;
    }

    protected void writeSpecial(short baseToken, int attr, int cArgs) {
        switch (baseToken) {
            // Only base token 22 is built here, as a BlankToken, and every other special token
            // goes to the superclass.
            case 22:
                writeToken(new BlankToken(attr), cArgs);
                break;
            default:
                super.writeSpecial(baseToken, attr, cArgs);
                break;
        }
    }

    protected void writeReference(
            int iRow, int iCol,
            boolean bRowRelative, boolean bColRelative,
            short nBaseToken, int attr
    ) {
        if (passThrough) {
            super.writeReference(iRow, iCol, bRowRelative, bColRelative, nBaseToken, attr);
        } else {
            writeToken(createReference(iRow, iCol, bRowRelative, bColRelative, nBaseToken, attr), 1);
        }
    }

    private static ReferenceToken createReference(
            int iRow, int iCol,
            boolean bRowRelative, boolean bColRelative,
            short nBaseToken, int attr
    ) {
        // Value operands become value tokens, and the absolute kind is chosen only when both
        // relative flags are true. Other base tokens get a plain ReferenceToken that carries the
        // base token. All three receive the same position and flags.
        ReferenceToken focalTk = isValueOperand(nBaseToken)
                ? (bRowRelative & bColRelative)
                ? new AbsoluteValueToken(attr)
                : new ValueToken(attr)
                : new ReferenceToken(nBaseToken, attr);
        focalTk.set(iRow, iCol, bRowRelative, bColRelative);
        return focalTk;
    }

    public void putTokenValue(CellValue value, int attr) {
        if (passThrough) {
            super.putTokenValue(value, attr);
        } else {
            Token token;
            // Any type not listed gives a BlankToken. A string token takes the first m_nLength
            // characters of the text buffer, which may be longer.
            switch (value.getType()) {
                case 3:
                    token = new BooleanToken(value.getLogical(), attr);
                    break;
                case 1:
                    token = new NumberToken(value.m_nNumber, attr);
                    break;
                case 4:
                    token = new ErrorToken(value.getError(), attr);
                    break;
                case 2:
                    token = new StringToken(value.m_text.m_chars, 0, value.m_text.m_nLength, attr);
                    break;
                default:
                    token = new BlankToken(attr);
                    break;
            }
            writeToken(token, 1);
        }
    }

    protected void writeOperator(OperatorToken opToken, int attr) {
        short nBaseToken = resolveOperatorType(opToken);
        ReferenceToken focalTk = null;
        NumberToken numToken = null;
        Token operatorToken = null;
        Token currentToken = null;
        boolean bValue = false;
        boolean bAbsolute = false;
        boolean bNumberOperand = false;

        int cArgs = opToken.getOperandCount();
        // Fusion is tried only when the operator's resolved type is 0. The class test compares
        // exact classes against ParseContext's cached ones, so subclasses of these tokens are not
        // fused.
        if (nBaseToken == 0) {
            Token t0 = lastToken;
            if (t0 != null) {
                Class c0 = t0.getClass();
                if (c0 == ParseContext.referenceClass || c0 == ParseContext.valueClass || c0 == ParseContext.absoluteValueClass) {
                    focalTk = ((ReferenceToken) t0);
                    bValue = focalTk.m_bValue;
                    // A reference counts as absolute here when both its relative flags are set,
                    // the same test createReference uses.
                    bAbsolute = focalTk.m_bRowRelative && focalTk.m_bColRelative;
                } else if (c0 == ParseContext.numberClass) {
                    numToken = ((NumberToken) t0);
                    bNumberOperand = true;
                }
            }
        }

        switch (opToken.m_eOpToken) {
            case 3:
                if (bValue) {
                    operatorToken = bAbsolute
                            ? new AbsoluteValueEqual(attr)
                            : new ValueEqual(attr);
                } else if (bNumberOperand) {
                    operatorToken = new NumberEqual(attr);
                } else {
                    currentToken = new EqualOperator(attr);
                }
                break;
            case 4:
                if (bValue) {
                    operatorToken = bAbsolute
                            ? new AbsoluteValueNotEqual(attr)
                            : new ValueNotEqual(attr);
                } else if (bNumberOperand) {
                    operatorToken = new NumberNotEqual(attr);
                } else {
                    currentToken = new NotEqualOperator(attr);
                }
                break;
            case 5:
                if (bValue) {
                    operatorToken = bAbsolute
                            ? new AbsoluteValueLess(attr)
                            : new ValueLess(attr);
                } else if (bNumberOperand) {
                    operatorToken = new NumberLess(attr);
                } else {
                    currentToken = new LessOperator(attr);
                }
                break;
            case 6:
                if (bValue) {
                    operatorToken = bAbsolute
                            ? new AbsoluteValueGreater(attr)
                            : new ValueGreater(attr);
                } else if (bNumberOperand && numToken.m_dNumber != 0) {
                    operatorToken = new NumberSubtract(attr);
                } else {
                    currentToken = new GreaterOperator(attr);
                }
                break;
            case 7:
                currentToken = new ConcatOperator(attr);
                break;
            case 8:
                currentToken = new AddOperator(attr);
                break;
            case 9:
                currentToken = new SubtractOperator(attr);
                break;
            case 10:
                currentToken = new MultiplyOperator(attr);
                break;
            case 11:
                currentToken = new DivideOperator(attr);
                break;
            case 12:
                currentToken = new PowerOperator(attr);
                break;
            case 13:
                currentToken = new PercentOperator(attr);
                break;
            case 14:
                currentToken = new UnaryMinusOperator(attr);
                break;
            case 15:
                currentToken = new UnaryPlusOperator(attr);
                break;
            case 16:
                currentToken = new ParenthesesOperator(attr);
                break;
            case 17:
                currentToken = new RangeOperator(attr);
                break;
            case 18:
                currentToken = new IntersectOperator(attr);
                break;
            case 19:
                // Only a value reference fuses here, and a number operand gives the plain
                // UnionOperator.
                if (bValue) {
                    operatorToken = bAbsolute
                            ? new AbsoluteValueNameToken(attr)
                            : new ValueNameToken(attr);
                } else {
                    currentToken = new UnionOperator(attr);
                }
                break;
            case 20:
                currentToken = new NegateOperator(attr);
                break;
            default:
                break;
        }
        if (operatorToken != null) {
            // Fused tokens that are not reference kinds are treated as NumberToken and take the
            // operand's number.
            if (operatorToken instanceof ReferenceToken) {
                ((ReferenceToken) operatorToken).set(focalTk.m_iRow, focalTk.m_iCol, focalTk.m_bRowRelative, focalTk.m_bColRelative);
            } else {
                ((NumberToken) operatorToken).m_dNumber = numToken.m_dNumber;
            }
            // replaceToken takes no stack change, so the count is adjusted by hand by 1 - cArgs,
            // the same change writeToken gets in the other branch. A two-operand operator lowers
            // it by one.
            stackSize += 1 - cArgs;
            replaceToken(lastToken, operatorToken);
        } else {
            // The plain token takes the resolved type and is appended after its operands.
            currentToken.setTokenType(nBaseToken);
            writeToken(currentToken, 1 - opToken.getOperandCount());
        }
    }

    protected void writeFunction(int iFunction, short nBaseToken, int attr) {
        ReferenceToken focalTk = null;
        ValueToken value = null;
        FunctionToken function = null;
        boolean bValue = false;
        boolean bAbsolute = false;

        FunctionInfo func = FunctionInfo.getFunc(iFunction);
        // The return type is resolved for the function's minimum argument count, and only a 0
        // result allows fusing with a preceding value reference.
        short nReturnType = resolveFunctionType(func, func.m_nMinArgs);
        if (nReturnType == 0) {
            Token t0 = lastToken;
            if (t0 != null) {
                Class c0 = t0.getClass();
                if (c0 == ParseContext.referenceClass || c0 == ParseContext.valueClass || c0 == ParseContext.absoluteValueClass) {
                    focalTk = ((ReferenceToken) t0);
                    bValue = focalTk.m_bValue;
                    bAbsolute = focalTk.m_bRowRelative && focalTk.m_bColRelative;
                }
            }
        }

        // Only iFunction 20, 24 and 294 can fuse, and 24 gives an ArrayFunctionToken whether or
        // not the reference is absolute. The other listed ids always give a call token, and
        // unlisted ids go to the superclass.
        switch (iFunction) {
            case 20:
                if (bValue) {
                    value = bAbsolute
                            ? new AbsoluteValueFunctionToken(attr)
                            : new ValueFunctionToken(attr);
                } else {
                    function = new ConditionalFunctionCall(func, attr);
                }
                break;
            case 21:
                function = new OneArgFunctionCall(func, attr);
                break;
            case 22:
                function = new TwoArgFunctionCall(func, attr);
                break;
            case 24:
                if (bValue) {
                    value = new ArrayFunctionToken(attr);
                } else {
                    function = new ArgFunctionCall(func, attr);
                }
                break;
            case 26:
                function = new VarArgFunctionCall(func, attr);
                break;
            case 63:
                function = new ExternalFunctionCall(func, attr);
                break;
            case 294:
                if (bValue) {
                    value = bAbsolute
                            ? new AbsoluteArrayToken(attr)
                            : new ArrayToken(attr);
                } else {
                    function = new FunctionCall(func, attr);
                }
                break;
            default:
                break;
        }
        if (value != null) {
            // The fused token takes over the reference's position and flags and replaces it in
            // place, with no stack change here.
            value.set(focalTk.m_iRow, focalTk.m_iCol, focalTk.m_bRowRelative, focalTk.m_bColRelative);
            replaceToken(lastToken, value);
        } else if (function != null) {
            // The call pops m_nMinArgs operands and pushes one, so two arguments move the stack by
            // -1. The type is then set on lastToken, which is now this call.
            writeToken(function, 1 - func.m_nMinArgs);
            lastToken.setTokenType(nReturnType);
        } else {
            super.writeFunction(iFunction, nBaseToken, attr);
        }
    }

    protected void applyOperandType(Token token, short nOperandType) {
        token.setOperandType(nOperandType);
        if (token.getBaseToken() == 36) { // tokens with base token 36 are rebuilt through createReference
            // The operand type is set before the rebuild. createReference then chooses the
            // replacement again from the token's getToken() and attributes, copying its position
            // and flags, and the new token takes the original's place.
            ReferenceToken tkReference = (ReferenceToken) token;
            replaceToken(token, createReference(
                    tkReference.m_iRow, tkReference.m_iCol,
                    tkReference.m_bRowRelative, tkReference.m_bColRelative,
                    tkReference.getToken(), tkReference.getAttributes()
            ));
        }
    }

}
