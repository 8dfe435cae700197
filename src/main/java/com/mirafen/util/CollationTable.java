package com.mirafen.util;

/**
 * The collation weight table under the name that the formula parser and pivot code of these
 * parts use, with the short names under which its tables are built: Z() adds the ranges and
 * rules, I(first, last, rules) a range, I(rules) the weights and Z(rules) the special weights.
 */
public class CollationTable extends CollationBase
{
    protected void initRanges()
    {
        Z();
    }

    /**
     * Adds the ranges and rules of the table; by default the ignorable ranges.
     */
    protected void Z()
    {
        super.initRanges();
    }

    protected void I(char first, char last, String rules)
    {
        addRange(first, last, rules);
    }

    protected void I(String rules)
    {
        addWeights(rules);
    }

    protected void Z(String rules)
    {
        addSpecialWeights(rules);
    }
}
