package app.chart;

public class LabelPosition extends ChartLabel {

    private short position;

    LabelPosition(ChartModel model, short position) {
        super(model);
        this.position = position;
    }

    // used by sharedNewInstance
    protected LabelPosition(LabelPosition model, com.mirafen.util.JI context) {
        super(model, context);
    }

    @Override
    public com.mirafen.util.EB sharedNewInstance(com.mirafen.util.JI context) {
        return new LabelPosition(this, context);
    }

    @Override
    public void sharedCopy(com.mirafen.util.W_2 src, com.mirafen.util.JI context) {
        // The position is copied before the base copy.
        position = ((LabelPosition) src).position;
        super.sharedCopy(src, context);
    }

    @Override
    ChartLabel getParentLabel() {
        // Position 1 follows the legend label. Any other value follows the plot label.
        switch (position) {
        case 1:
            return model.m_legend;
        default:
            return model.m_plot.m_label;
        }
    }
}
