/*
 * Keeps the settings of an axis chart as public mutable fields with defaults, on top of
 * PathSegment's shared settings; nearly every getter returns its field unchanged. Several colour
 * getters take key or side arguments that they ignore, so every call gets the one stored colour.
 * getPlacement is the only method with logic, mapping an axis side to where its labels go through
 * the placements map.
 */
package app.builders.state;

import app.charts.builders.settings.PathSegment;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.EnumMap;
import java.util.Map;

/** Settings of a chart with axes: strokes, fonts, colours, ticks, grid and axis titles. */
public class FontStyle extends PathSegment {

    /**
     * Label placement overrides keyed by axis side; the reference is final but the map can be
     * changed, and a side with no entry keeps its labels on itself.
     */
    public final Map<PathSegment.Placement, PathSegment.Placement> placements =
            new EnumMap<>(PathSegment.Placement.class);
    /**
     * Main stroke, font and colour; the font is 12-point plain sans-serif.
     */
    public Stroke stroke = new BasicStroke(1f);
    public Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    public Color color = Color.BLACK;
    public boolean xAxisVisible = true;
    public boolean yAxisVisible = true;
    public Color xAxisColor = Color.BLACK;
    public Color yAxisColor = Color.BLACK;
    public int tickLength = 5;
    public int axisGap = 2;
    public boolean ticksVisible = true;
    public boolean axisLineVisible = true;
    /**
     * Direction switches kept apart from the x and y axis visibility flags above.
     */
    public boolean horizontalEnabled = true;
    public boolean verticalEnabled = true;
    public boolean axisLabelVisible = true;
    public Color axisLabelColor = Color.BLACK;
    public boolean titleVisible = true;
    public Color titleColor = Color.BLACK;
    public int symbolWidth = 30;
    public Color backgroundColor = Color.WHITE;
    public Color gridColor = Color.LIGHT_GRAY;
    /**
     * Grid lines have their own 1-wide stroke, apart from stroke and tickStroke, so each can
     * change without touching the others.
     */
    public Stroke gridStroke = new BasicStroke(1f);
    public boolean horizontalGridVisible = true;
    public boolean verticalGridVisible = true;
    public boolean outlineVisible = true;
    /**
     * Separate from ticksVisible; nothing here ties the two, so each one has to be set on its own.
     */
    public boolean tickVisible = true;
    /**
     * A separate field from the inherited PathSegment.outlineColor: outlineColor() returns this
     * one, while getOutlineColor() still returns the inherited one.
     */
    public Color plotOutlineColor = Color.GRAY;
    public Color tickColor = Color.GRAY;
    public Stroke tickStroke = new BasicStroke(1f);

    public Stroke getStroke() {
        return stroke;
    }

    public Font getFont() {
        return font;
    }

    public Color getColor() {
        return color;
    }

    public boolean isXAxisVisible() {
        return xAxisVisible;
    }

    public boolean isYAxisVisible() {
        return yAxisVisible;
    }

    /**
     * All three arguments are ignored; every call returns the one xAxisColor.
     */
    public Color getXAxisColor(int key, char mid, int low) {
        return xAxisColor;
    }

    /**
     * Ignores the side and the keys, so a left and a right y axis share yAxisColor.
     */
    public Color getYAxisColor(int key, short mid, PathSegment.Placement position, short low) {
        return yAxisColor;
    }

    public int getTickLength() {
        return tickLength;
    }

    public int getAxisGap() {
        return axisGap;
    }

    public boolean isTicksVisible() {
        return ticksVisible;
    }

    public boolean isAxisLineVisible() {
        return axisLineVisible;
    }

    public boolean isHorizontalEnabled() {
        return horizontalEnabled;
    }

    public boolean isVerticalEnabled() {
        return verticalEnabled;
    }

    public boolean isAxisLabelVisible() {
        return axisLabelVisible;
    }

    /**
     * All arguments are ignored; every call returns axisLabelColor.
     */
    public Color getAxisLabelColor(int slot, byte mid, long low) {
        return axisLabelColor;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public int getSymbolWidth() {
        return symbolWidth;
    }

    public Color backgroundColor() {
        return backgroundColor;
    }

    public Color gridColor() {
        return gridColor;
    }

    public Stroke gridStroke() {
        return gridStroke;
    }

    public boolean isHorizontalGridVisible() {
        return horizontalGridVisible;
    }

    public boolean isVerticalGridVisible() {
        return verticalGridVisible;
    }

    public boolean isOutlineVisible() {
        return outlineVisible;
    }

    public boolean isTickVisible() {
        return tickVisible;
    }

    public Color outlineColor() {
        return plotOutlineColor;
    }

    public Color tickColor() {
        return tickColor;
    }

    public Stroke tickStroke() {
        return tickStroke;
    }

    /** Where the labels of an axis on the given side go; by default on that same side. */
    public PathSegment.Placement getPlacement(PathSegment.Placement position) {
        // With placements holding LEFT mapped to OUTSIDE, getPlacement(LEFT) is OUTSIDE and
        // getPlacement(right) is right; a null side gives null, since the EnumMap finds no entry
        // for it. This overloads the inherited no-argument getPlacement, which returns the legend
        // placement field instead.
        return placements.getOrDefault(position, position);
    }
}
