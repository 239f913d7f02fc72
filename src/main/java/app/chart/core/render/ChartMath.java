package app.chart.core.render;

/** Arithmetic shared by the chart painters. */
public final class ChartMath {

    private ChartMath() {
    }

    /** The margin before a span of the given size that is centred in a total length. */
    public static double offset(int total, double span) {
        return (total - span) / 2.0;
    }
}
