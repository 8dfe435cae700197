package com.mirafen.util;

/**
 * The collation weight table under the name that the formula parser and pivot code of these
 * parts use, with the names under which its tables are built: addRangesAndRules() adds the ranges and
 * rules, addCharRange(first, last, rules) a range, addWeightRules(rules) the weights and addSpecialWeightRules(rules) the special weights.
 */
public class CollationTable extends CollationBase
{
    protected void initRanges()
    {
        addRangesAndRules();
    }

    /**
     * Adds the ranges and rules of the table; by default the ignorable ranges.
     */
    protected void addRangesAndRules()
    {
        super.initRanges();
    }

    protected void addCharRange(char first, char last, String rules)
    {
        addRange(first, last, rules);
    }

    protected void addWeightRules(String rules)
    {
        addWeights(rules);
    }

    protected void addSpecialWeightRules(String rules)
    {
        addSpecialWeights(rules);
    }
}
