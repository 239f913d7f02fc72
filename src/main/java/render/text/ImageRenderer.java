/*
 * Paints the layer as one solid rectangle in the settings' fill colour, over the area that bounds
 * returns for the same key arguments; no outline and no series are drawn.
 */
package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Graphics2D;

/** Fills the layer's bounds with the plot background. */
public class ImageRenderer<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {

    ImageRenderer(ChartContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        g.setColor(context.getSettings().getFillColor());
        g.fill(bounds(i, (byte) c, s));
    }
}
