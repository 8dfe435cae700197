package app.formula;

/**
 * AVERAGEIF(range, criteria, averageRange): the average of the numbers of the average range, or
 * of the range when none is given, at the places where the range meets the criterion; #DIV/0!
 * when there is none.
 */
public class AverageIfFunction extends FuncToken
{
    byte variant;

    public AverageIfFunction(byte variant, String name, int ident, int minArgs, int maxArgs)
    {
        super(name, ident, true, 255, minArgs, maxArgs, (short) -1);
        this.variant = variant;
    }

    public void evaluate(EvalState evalState, int argCnt)
    {
        Argument range = evalState.getCurVal();
        Argument averageRange = argCnt > 2 ? range.getNext().getNext() : range;
        double[] sum = new double[2];
        short error = CountIfsFunction.scan(evalState, range, 1, averageRange, sum);
        if (error != 0)
            range.setError(error);
        else if (sum[1] == 0)
            range.setError((short) 2);
        else
            range.setValue(sum[0] / sum[1]);
    }
}
