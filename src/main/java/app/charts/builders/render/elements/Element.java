/*
 * Common state of every chart entry, held in public mutable fields with defaults and read back by
 * getters that return each field unchanged.
 */
package app.charts.builders.render.elements;

import render.text.LegendSymbol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/** One entry of a chart (a series, a marker, a target): its title, colours and visibility. */
public class Element {

    /**
     * The title defaults to an empty string, not null.
     */
    public String title = "";
    public boolean visible = true;
    public boolean legendVisible = true;
    public LegendSymbol.Type symbolType = LegendSymbol.Type.FIXED;
    /**
     * getColor and getFillColor both return this field, so the two names always agree.
     */
    public Color fillColor = new Color(114, 147, 203);
    /**
     * getOutlineColor returns this field, and so does ChartModel.getStrokeColor.
     */
    public Color outlineColor = Color.DARK_GRAY;
    /**
     * Each element gets its own 1-wide stroke instance.
     */
    public Stroke stroke = new BasicStroke(1f);

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLegendVisible() {
        return legendVisible;
    }

    public LegendSymbol.Type getSymbolType() {
        return symbolType;
    }

    public Color getColor() {
        return fillColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public Stroke getStroke() {
        return stroke;
    }
}
