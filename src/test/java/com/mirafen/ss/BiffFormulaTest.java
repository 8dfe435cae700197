package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class BiffFormulaTest
{
    /** Formula text goes to BIFF8 tokens and back: precedence, references, functions, strings. */
    @Test
    void formulaTextSurvivesTheTokens()
    {
        String formula = "IF(SUM($A$1:B2)>=10,\"big \"\"x\"\"\",-C3*2^3%)&ROUND(1.25,1)";
        byte[] tokens = BiffFormula.encode("=" + formula);
        assertEquals(formula, BiffFormula.decode(tokens, 0, tokens.length));
        assertEquals("(1+2)*3", decode(BiffFormula.encode("(1+2)*3")));
        // whole columns and rows are written over every row or column BIFF8 has, and read back so
        assertEquals("SUM(A:$B)+SUM($1:3)+IV5", decode(BiffFormula.encode("SUM(A:$B)+SUM($1:3)+IV5")));
        assertNull(BiffFormula.encode("A1:B"));
        // the engine's other functions go by their numbers too
        assertEquals("COUNTIF(A1:A3,\">1\")+SUMIF(A1:A3,1)", decode(BiffFormula.encode("COUNTIF(A1:A3,\">1\")+SUMIF(A1:A3,1)")));
    }

    /** Excel's one-argument SUM is an attribute token; unknown functions and tokens give null. */
    @Test
    void attributeSumAndUnknownTokens()
    {
        byte[] sum = {0x25, 0, 0, 4, 0, 0, (byte) 0xC0, 0, (byte) 0xC0, 0x19, 0x10, 0, 0};
        assertEquals("A1:A5", decode(new byte[] {0x25, 0, 0, 4, 0, 0, (byte) 0xC0, 0, (byte) 0xC0}));
        assertEquals("SUM(A1:A5)", decode(sum));
        assertNull(BiffFormula.encode("VLOOKUP(A1,B1:C2,2)"));
        assertNull(decode(new byte[] {0x3A, 0, 0, 0, 0, 0, 0}));
    }

    private static String decode(byte[] tokens)
    {
        return BiffFormula.decode(tokens, 0, tokens.length);
    }
}
