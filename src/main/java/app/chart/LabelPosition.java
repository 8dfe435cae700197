/*
 * Chart label whose parent label depends on a position code: 1 gives the model's legend, any other
 * value the plot's label. The copy constructor leaves position at 0 until sharedCopy takes it from
 * the source, before the superclass copy runs.
 */
package app.chart;

public class LabelPosition extends ChartLabel {

    private short position;

    LabelPosition(ChartModel model, short position) {
        super(model);
        this.position = position;
    }

    // used by sharedNewInstance
    protected LabelPosition(LabelPosition model, com.mirafen.util.ComputeContext context) {
        super(model, context);
    }

    @Override
    public com.mirafen.util.Copyable sharedNewInstance(com.mirafen.util.ComputeContext context) {
        return new LabelPosition(this, context);
    }

    @Override
    public void sharedCopy(com.mirafen.util.CopySource src, com.mirafen.util.ComputeContext context) {
        position = ((LabelPosition) src).position;
        super.sharedCopy(src, context);
    }

    @Override
    ChartLabel getParentLabel() {
        switch (position) {
        case 1:
            return model.m_legend;
        default:
            return model.m_plot.m_label;
        }
    }
}
