package com.mirafen.ss;

/**
 * The pages of one print area: the column ranges and row ranges that its pages cut it into, and
 * the number of pages (the product of the two counts).
 */
class PageBlock
{
    /** The first and last column of each page column. */
    PairList colRanges = new PairList();
    /** The first and last row of each page row. */
    PairList rowRanges = new PairList();
    int pages;
}
