package app.builders;

import app.charts.builders.render.elements.Element;

/** A value shown by a radial chart's needle, from 0 to 1 of the sweep. */
public class PaintTarget extends Element {

    public double value;
    public String valueText;

    public double getValue() {
        return value;
    }

    public String getValueText() {
        return valueText;
    }
}
