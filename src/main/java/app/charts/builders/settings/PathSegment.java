package app.charts.builders.settings;

import java.awt.Color;

/**
 * Settings shared by every chart layer: padding and spacing, where the legend goes and how its
 * entries run, and the colours of a filled box.
 */
public class PathSegment {

    public enum Placement { LEFT, OUTSIDE, right, bottom }

    public enum Layout { VERTICAL, HORIZONTAL }

    public int padding = 10;
    public boolean padded;
    public double spacing = 5;
    public int symbolSize = 20;
    public Placement placement = Placement.right;
    public Layout layout = Layout.VERTICAL;
    public Color fillColor = Color.WHITE;
    public Color outlineColor = Color.GRAY;
    public boolean outlined = true;

    public int getPadding() {
        return padding;
    }

    public boolean isPadded() {
        return padded;
    }

    public double getSpacing() {
        return spacing;
    }

    public int getSymbolSize() {
        return symbolSize;
    }

    public Placement getPlacement() {
        return placement;
    }

    public Layout getLayout() {
        return layout;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public boolean isOutlined() {
        return outlined;
    }
}
