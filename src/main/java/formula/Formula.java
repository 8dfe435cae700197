package formula;

/**
 * A worksheet function that folds its operands' values: init starts a run, enumerate takes each
 * value and finish leaves the result in the stack value given.
 */
abstract class Formula {
    /**
     * Evaluates the function over the operands from index to the top of the stack.
     */
    public void evaluate(Evaluator calc, StackValue[] opVal, int index) {
        calc.iterate(this, calc.m_val.m_nVal - index + 1, index);
    }

    abstract void init();

    /**
     * Takes one value; numbers go on to enumerate(double), anything else is skipped.
     */
    void enumerate(Evaluator calc, StackValue v) {
        if (v.isNumber())
            enumerate(v.m_nNumber);
    }

    void enumerate(double number) {
        // Functions that take whole values override enumerate(Evaluator, StackValue) instead.
    }

    abstract void finish(StackValue v);
}
