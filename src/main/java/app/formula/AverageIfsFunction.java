package app.formula;

/**
 * AVERAGEIFS(averageRange, range1, criteria1, ...): the average of the numbers of the average
 * range at the places that meet every criterion; #DIV/0! when there is none.
 */
public class AverageIfsFunction extends FuncToken
{
    byte variant;

    public AverageIfsFunction(byte variant, String name, int ident, int minArgs, int maxArgs)
    {
        super(name, ident, true, 255, minArgs, maxArgs, (short) -1);
        this.variant = variant;
    }

    public void evaluate(EvalState evalState, int argCnt)
    {
        Argument averageRange = evalState.getCurVal();
        double[] sum = new double[2];
        short error = CountIfsFunction.scan(evalState, averageRange.getNext(), (argCnt - 1) / 2, averageRange, sum);
        if (error != 0)
            averageRange.setError(error);
        else if (sum[1] == 0)
            averageRange.setError((short) 2);
        else
            averageRange.setValue(sum[0] / sum[1]);
    }
}
