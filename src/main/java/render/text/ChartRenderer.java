package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** A painter of the chart's data inside the plot area of the layer being drawn. */
public abstract class ChartRenderer<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {

    protected ChartRenderer(ChartContext<ST, S> context) {
        super(context);
    }

    public abstract void paint(int key, long modifier, Graphics2D g);

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        paint(i, (long) c << 16 | s & 0xFFFF, g);
    }

    protected Rectangle2D getPlotArea(int i, byte b, int n) {
        return bounds(i, b, n);
    }
}
