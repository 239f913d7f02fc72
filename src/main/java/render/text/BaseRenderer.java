package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A layer of the chart: it works out its bounds, then lets its delegate, painter and renderer
 * paint inside them.
 */
public abstract class BaseRenderer<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {
    protected Drawable painter;
    protected Drawable renderer;
    protected Drawable delegate;
    protected Rectangle2D bounds = new Rectangle2D.Double();

    protected BaseRenderer(ChartContext<ST, S> context) {
        super(context);
    }

    @Override
    public void draw(int i, Graphics2D g, char c, short s) {
        context.layout = this;
        for (Drawable part : new Drawable[] {delegate, painter, renderer}) {
            if (part != null) {
                part.paint(i, g, c, s);
            }
        }
    }

    @Override
    public Rectangle2D getBounds(int i, byte b, int n) {
        return bounds;
    }
}
