/*
 * Keeps the largest number enumerated; haveMax lets the first number win even when negative, and
 * with no numbers finish writes 0.
 */
package formula;

final class MaxFunction extends Formula {
    void init() {
        max = 0;
        haveMax = false;
    }

    void enumerate(double number) {
        if (!haveMax || number > max) {
            max = number;
            haveMax = true;
        }
    }

    void finish(StackValue v) {
        v.setValue(max);
    }

    double max;
    boolean haveMax;
}
