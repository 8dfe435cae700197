package com.mirafen.ss;

/**
* Holds an inclusive index range together with associated values.
*/
class IndexRange {

    /**
     * The range from first to last is inclusive at both ends.
     */
    int first;
    int last;
    int start;
    int end;
    short value;
    boolean flag;

    /**
     * For example, first 3 and last 7 give 5.
     */
    int count() {
        return last - first + 1;
    }

    //copy from another IndexRange
    void copy(IndexRange z) {
        first = z.first;
        last = z.last;
        start = z.start;
        end = z.end;
        value = z.value;
        flag = z.flag;
    }
}
