/*
 * Lists aggregate functions, most with a numeric id; none and custom keep the default id of -1,
 * which getFuncId returns.
 */
package com.mirafen.ss;

enum AggregateFunction {
    none,
    average(101),
    count(103),
    countNums(102),
    max(104),
    min(105),
    sum(109),
    stdDev(107),
    var(110),
    custom;

    int funcId = -1;

    AggregateFunction() {

    }

    AggregateFunction(int funcId) {
        this.funcId = funcId;
    }

    int getFuncId() {
        return funcId;
    }

}
