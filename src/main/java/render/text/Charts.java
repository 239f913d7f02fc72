package render.text;

import app.builders.DataSet;
import app.builders.PaintTarget;
import app.builders.Plot;
import app.builders.SeriesData;
import app.builders.state.FontStyle;
import app.builders.state.PaintState;
import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;
import app.charts.builders.settings.PlotSettings;
import chart.render.LineSeriesRenderer;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * The start of chart drawing: lays a chart's title, legend, axes and plot area out in the given
 * size, creates the context and the painters, and paints them in order onto a Graphics2D.
 */
public final class Charts {
    /** The key every painter is called with. */
    static final int KEY = 1;
    static final char MID = '\1';
    static final short LOW = 1;
    private static final int TITLE_HEIGHT = 30;
    private static final int AXIS_MARGIN = 50;

    private Charts() {
    }

    /** A chart with axes over [xMin, xMax] and [yMin, yMax], its series keyed by name. */
    public static <ST extends FontStyle, S extends Element> ChartContext<ST, S> context(ST settings, String title,
            Map<String, S> series, double[] xRange, double[] yRange, boolean logX, boolean logY, int width, int height) {
        ChartContext<ST, S> context = new ChartContext<>(settings, width, height);
        context.title = title;
        context.series.putAll(series);
        context.titleBox = fixed(new Rectangle2D.Double(0, 0, width, title == null ? 0 : TITLE_HEIGHT));
        LegendPainter<ST, S> legend = new LegendPainter<>(context);
        context.legend = legend;
        Rectangle2D side = legend.getBounds(KEY, (byte) MID, LOW);
        boolean below = settings.getPlacement() == PathSegment.Placement.bottom;
        double top = context.titleBox.getBounds(KEY, (byte) MID, LOW).getHeight() + settings.getPadding();
        Rectangle2D plot = new Rectangle2D.Double(AXIS_MARGIN, top,
                width - AXIS_MARGIN - settings.getPadding() - (below ? 0 : side.getWidth()),
                height - top - AXIS_MARGIN - (below ? side.getHeight() : 0));
        context.plotArea = fixed(plot);
        context.layout = context.plotArea;
        context.ruler = context.plotArea;
        context.xAxis = new Axis(context, Axis.Alignment.X, PathSegment.Placement.bottom, xRange[0], xRange[1], logX, 5);
        context.xAxis.bounds = new Rectangle2D.Double(plot.getX(), plot.getMaxY(), plot.getWidth(), 0);
        Axis left = new Axis(context, Axis.Alignment.Y, PathSegment.Placement.LEFT, yRange[0], yRange[1], logY, 5);
        left.bounds = new Rectangle2D.Double(plot.getX(), plot.getY(), 0, plot.getHeight());
        context.yAxes = new ChartContext.YAxes(left, null);
        return context;
    }

    /** A radial chart: its targets keyed by name, with no axes. */
    public static <ST extends PaintState, S extends PaintTarget> ChartContext<ST, S> radialContext(ST settings,
            String title, Map<String, S> targets, int width, int height) {
        ChartContext<ST, S> context = new ChartContext<>(settings, width, height);
        context.title = title;
        context.series.putAll(targets);
        context.titleBox = fixed(new Rectangle2D.Double(0, 0, width, title == null ? 0 : TITLE_HEIGHT));
        context.legend = new LegendPainter<>(context);
        context.plotArea = fixed(context.area);
        context.layout = context.plotArea;
        return context;
    }

    /** Grid, axes, ticks and their labels, and the axis titles of a chart with axes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <ST extends FontStyle, S extends Element> void paintAxes(ChartContext<ST, S> context, Graphics2D g) {
        new RulerPainter<>(context).paint(KEY, g, MID, LOW);
        new BoundsCalculator(context, Axis.Alignment.X, context.xAxis).paint(KEY, g, MID, LOW);
        new BoundsCalculator(context, Axis.Alignment.Y, context.yAxes.left()).paint(KEY, g, MID, LOW);
        new TextLabelPainter<>(context, Axis.Alignment.Y, context.yAxes.left(), 1).paint(KEY, g, MID, LOW);
        new TextLabelPainter<>(context, Axis.Alignment.X, context.xAxis, 0).paint(KEY, g, MID, LOW);
    }

    /** A line chart: axes, one line a renderer attached to the plot, the legend. */
    public static <ST extends FontStyle, S extends Element> void paintLines(ChartContext<ST, S> context,
            Plot<DataSet> plot, Graphics2D g) {
        paintAxes(context, g);
        for (Drawable line : context.drawables) {
            line.draw(KEY, g, MID, LOW);
        }
        context.legend.paint(KEY, g, MID, LOW);
    }

    /** A scatter chart: axes, the points of every visible series with their labels, the legend. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <ST extends PlotSettings, S extends SeriesData> void paintScatter(ChartContext<ST, S> context,
            Graphics2D g) {
        paintAxes(context, g);
        new DetailRenderer<>(context).draw(KEY, g, MID, LOW);
        new TertiaryLayer(context).draw(KEY, g, MID, LOW);
        context.legend.paint(KEY, g, MID, LOW);
    }

    /** A radial chart: its ranges, ticks and a needle a visible target, in the box under the title. */
    public static <ST extends PaintState, S extends PaintTarget> void paintRadial(ChartContext<ST, S> context,
            Graphics2D g) {
        new PrimaryLayer<>(context).draw(KEY, g, MID, LOW);
    }

    /** Attaches a line at the given offset to a plot drawn through the context. */
    public static LineSeriesRenderer line(Plot<DataSet> plot, double offset, boolean horizontal) {
        LineSeriesRenderer line = new LineSeriesRenderer(offset, horizontal, !horizontal);
        line.attach(plot);
        return line;
    }

    private static Drawable fixed(Rectangle2D bounds) {
        return new Drawable() {
            @Override
            public Rectangle2D getBounds(int key, byte mid, int low) {
                return bounds;
            }
        };
    }
}
