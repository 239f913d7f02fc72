/*
 * Adds an on/off switch and an inset kind to the Element fields of a chart marker, defaulting to
 * enabled and InsetKind.KINDS.fixed.
 */
package app.builders.chart.render.model;

import app.charts.builders.render.elements.Element;
import render.text.InsetKind;

import java.awt.Color;

/** A marker of a chart, listed in its legend. */
public class ChartModel extends Element {

    public boolean enabled = true;
    public InsetKind.KINDS kind = InsetKind.KINDS.fixed;

    public boolean isEnabled() {
        return enabled;
    }

    public InsetKind.KINDS getKind() {
        return kind;
    }

    /**
     * Returns the inherited outline colour, so stroke colour and outline colour are one value
     * here.
     */
    public Color getStrokeColor() {
        return outlineColor;
    }
}
