package formula;

// Standard error of the predicted y, computed from the accumulated regression sums.
class StandardErrorFunction extends LegendStyle {
    void finish(StackValue v) {
        if (!v.isError()) {
            // At least three points are needed, since the formula divides by count × (count − 2).
            if (count <= 2) {
                v.setError((short) 2);
            } else {
                double x = (count * sumXY - sumX * sumY) * (count * sumXY - sumX * sumY)
                        / (count * sumX2 - sumX * sumX);
                double y = count * sumY2 - sumY * sumY - x;
                v.setValue(Math.sqrt((1.0 / (count * (count - 2))) * y));
            }
        }
    }

}
