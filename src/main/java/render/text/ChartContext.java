/*
 * Holds what one chart's painters share: its settings, its series and axis labels in insertion
 * order, the x axis and the y axes, the title, the number formats, and the boxes for the title,
 * legend, plot and ruler. The toScreen methods map data values to pixels through the plot area's
 * bounds and the axes, so plotArea, xAxis and yAxes must be set before they are called.
 */
package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.geom.Rectangle2D;
import java.text.Format;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the painters of one chart share: its settings, its series, its axes, its title and the
 * parts that lay it out.
 */
public class ChartContext<ST extends PathSegment, S extends Element> {

    /** The left and right y axes. */
    public static final class YAxes {
        /**
         * Only the left axis is needed; right may be null, as Charts.context leaves it.
         */
        private final Axis left;
        private final Axis right;

        public YAxes(Axis left, Axis right) {
            this.left = left;
            this.right = right;
        }

        public Axis left() {
            return left;
        }

        public Axis right() {
            return right;
        }
    }

    final ST settings;
    final Map<String, S> series = new LinkedHashMap<>();
    final Map<String, String> labels = new LinkedHashMap<>();
    final List<Drawable> drawables = new ArrayList<>();
    final TextRenderer<ST, S> textRenderer;
    Rectangle2D area;
    /**
     * BaseRenderer.draw sets this to the layer being drawn, so painters can find the layer that
     * encloses them.
     */
    Drawable layout;
    Drawable plotArea;
    Drawable titleBox;
    Drawable legend;
    Drawable ruler;
    Axis xAxis;
    YAxes yAxes;
    String title;
    Format xFormat = new ObjectFormat();
    Format yFormat = new ObjectFormat();

    public ChartContext(ST settings, double width, double height) {
        this.settings = settings;
        this.area = new Rectangle2D.Double(0, 0, width, height);
        this.textRenderer = new TextRenderer<>(this);
    }

    public ST getSettings() {
        return settings;
    }

    public ST getStyle() {
        return settings;
    }

    public ST getSegment() {
        return settings;
    }

    public Map<String, S> getSeries() {
        return series;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel(long key, int slot, int salt) {
        // Slot 0 reads the label under x and any other slot n reads y followed by n, so slot 2
        // reads y2; key and salt are not used.
        return labels.get(slot == 0 ? "x" : "y" + slot);
    }

    public Drawable getTitleBox() {
        return titleBox;
    }

    public Drawable getLegend() {
        return legend;
    }

    public Drawable getLayout() {
        return layout;
    }

    public Drawable getPlotArea() {
        return plotArea;
    }

    public Rectangle2D area() {
        return area;
    }

    public Drawable ruler() {
        return ruler;
    }

    public Axis getAxis() {
        return xAxis;
    }

    public Axis xAxis() {
        return xAxis;
    }

    public YAxes yAxes() {
        return yAxes;
    }

    public Axis getDomainRange() {
        return xAxis;
    }

    public Axis getRange(String axisKey) {
        // Throws if yAxes was never set, as in a context from Charts.radialContext.
        return "right".equals(axisKey) && yAxes.right() != null ? yAxes.right() : yAxes.left();
    }

    public Format getXFormat() {
        return xFormat;
    }

    public Format getYFormat() {
        return yFormat;
    }

    public double getWidth() {
        return area.getWidth();
    }

    public double getHeight() {
        return area.getHeight();
    }

    public void addDrawable(Drawable drawable) {
        drawables.add(drawable);
    }

    public double toScreenX(char keyHigh, int keyMid, double x, int keyLow) {
        Rectangle2D plot = plotArea.getBounds(keyHigh, (byte) keyMid, keyLow);
        // For a plot at x 50 with width 300 and an x axis from 0 to 5, the value 2 maps to 50 plus
        // 120, which is 170.
        return plot.getX() + xAxis.position(x, plot.getWidth());
    }

    public double toScreenY(char keyHigh, double y, char keyMid, int keyLow) {
        Rectangle2D plot = plotArea.getBounds(keyHigh, (byte) keyMid, keyLow);
        // Screen y grows downward, so the offset is measured up from the plot's bottom: for a plot
        // at y 30 with height 200 and a y axis from 0 to 10, the value 2.5 maps to 230 minus 50,
        // which is 180.
        return plot.getY() + plot.getHeight() - yAxes.left().position(y, plot.getHeight());
    }
}
