package app.charts.builders.settings;

import app.builders.state.FontStyle;

/** Settings of a scatter chart: how much of the plot area the points use, log axes, value labels. */
public class PlotSettings extends FontStyle {

    public double scale = 0.9;
    public boolean logX;
    public boolean logY;
    public boolean showValues;

    public double getScale() {
        return scale;
    }

    public boolean isLogX() {
        return logX;
    }

    public boolean isLogY() {
        return logY;
    }

    public boolean isShowValues() {
        return showValues;
    }
}
