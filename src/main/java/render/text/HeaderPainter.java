/*
 * Writes the titles of the context's visible series down the layer, in series order. Each title's
 * baseline sits one font ascent below the running y. The next line starts after the descent plus
 * the settings' spacing. The settings' padding is added above the first title and to the left of
 * every title.
 */
package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** Writes the title of each visible element on a line of its own, from the top of the layer. */
public class HeaderPainter<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {

    HeaderPainter(ChartContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        Rectangle2D area = bounds(i, (byte) c, s);
        double y = area.getY() + context.getSettings().getPadding();
        for (S element : context.getSeries().values()) {
            if (element.isVisible()) {
                y += g.getFontMetrics().getAscent();
                // An element without a fill colour gets its title drawn in black.
                g.setColor(element.getFillColor() == null ? Color.BLACK : element.getFillColor());
                g.drawString(element.getTitle(), (float) (area.getX() + context.getSettings().getPadding()), (float) y);
                y += g.getFontMetrics().getDescent() + context.getSettings().getSpacing();
            }
        }
    }
}
