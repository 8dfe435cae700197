/*
 * Discounts a series: the k-th value is divided by (1 + growth) to the power k and the quotients
 * are summed. With growth 0.1, the values 110 and 121 give 100 + 100 = 200.
 */
package formula;

final class GeometricSumFunction extends Formula {
    double sumSeries(Evaluator calc, StackValue[] operands, int startIndex, int duration, double growth) {
        // With collecting false, finish leaves the stack value untouched during this internal
        // pass.
        collecting = false;

        ratio = (1 + growth);
        calc.iterate(this, duration, startIndex);

        collecting = true;
        double result = sum;
        return result;
    }

    void init() {
        sum = 0;
        term = ratio;
    }

    void enumerate(double n) {
        sum += n / term;
        term *= ratio;
    }

    void finish(StackValue v) {
        if (collecting) {
            v.setValue(sum);
        }
    }

    double sum;
    double ratio; // ratio = 1 + growth
    double term;
    boolean collecting = true;
}
