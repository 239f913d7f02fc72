package render.text;

import app.charts.builders.settings.PathSegment;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * One axis of a chart: its range of values, the side it sits on, the area it takes and its ticks,
 * whose positions are pixel offsets from the axis start.
 */
public class Axis {

    public enum Alignment { X, Y }

    /** Tick values and their offsets along the axis. */
    public static final class Ticks {
        private final List<Double> values = new ArrayList<>();
        private final List<Double> positions = new ArrayList<>();

        public List<Double> getValues() {
            return values;
        }

        public List<Double> getPositions() {
            return positions;
        }
    }

    final ChartContext<?, ?> chart;
    final Alignment alignment;
    final PathSegment.Placement position;
    final double min;
    final double max;
    final boolean log;
    final int tickCount;
    Rectangle2D bounds = new Rectangle2D.Double();
    Drawable tickLabels;

    public Axis(ChartContext<?, ?> chart, Alignment alignment, PathSegment.Placement position,
            double min, double max, boolean log, int tickCount) {
        this.chart = chart;
        this.alignment = alignment;
        this.position = position;
        this.min = min;
        this.max = max;
        this.log = log;
        this.tickCount = tickCount;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public PathSegment.Placement getPosition() {
        return position;
    }

    public ChartContext<?, ?> getChart() {
        return chart;
    }

    public Drawable getTickLabels() {
        return tickLabels;
    }

    public Rectangle2D getBounds(int key, byte mid, int low) {
        return bounds;
    }

    /** The offset of a value from the axis start, for an axis of the given length. */
    public double position(double value, double length) {
        double from = log ? Math.log10(min) : min;
        double to = log ? Math.log10(max) : max;
        double v = log ? Math.log10(value) : value;
        return to == from ? length / 2 : (v - from) / (to - from) * length;
    }

    public Ticks getTicks() {
        Ticks ticks = new Ticks();
        double length = alignment == Alignment.X ? bounds.getWidth() : bounds.getHeight();
        for (int i = 0; i <= tickCount; i++) {
            double t = tickCount == 0 ? 0 : (double) i / tickCount;
            double value = log ? Math.pow(10, Math.log10(min) + t * (Math.log10(max) - Math.log10(min)))
                    : min + t * (max - min);
            ticks.values.add(value);
            ticks.positions.add(position(value, length));
        }
        return ticks;
    }
}
