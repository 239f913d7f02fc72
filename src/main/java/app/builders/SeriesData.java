package app.builders;

import app.charts.builders.render.elements.Element;

/** A series of points: x and y values, optional sizes and labels, and the y axis it uses. */
public class SeriesData extends Element {

    public double[] xValues = {};
    public double[] yValues = {};
    public double[] sizes;
    public String[] labels;
    public String axisKey = "left";

    public double[] getXValues() {
        return xValues;
    }

    public double[] getYValues() {
        return yValues;
    }

    public double[] getSizes() {
        return sizes;
    }

    public String[] getLabels() {
        return labels;
    }

    public String getAxisKey() {
        return axisKey;
    }
}
