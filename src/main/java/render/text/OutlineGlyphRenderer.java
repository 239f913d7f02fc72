package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Graphics2D;

/** Draws the outline of the layer's bounds in the settings' outline colour. */
public class OutlineGlyphRenderer<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {

    OutlineGlyphRenderer(ChartContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        g.setColor(context.getSettings().getOutlineColor());
        g.draw(bounds(i, (byte) c, s));
    }
}
