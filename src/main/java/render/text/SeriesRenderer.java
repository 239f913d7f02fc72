/*
 * Splits the layer's bounds into equal horizontal bands, one for each visible series in map order,
 * each filled in that series' colour from the top down. Hidden series get no band.
 */
package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** Fills the layer with one band a visible series, top to bottom, in its fill colour. */
public class SeriesRenderer<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {

    SeriesRenderer(ChartContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        Rectangle2D area = bounds(i, (byte) c, s);
        long count = context.getSeries().values().stream().filter(Element::isVisible).count();
        double y = area.getY();
        for (S element : context.getSeries().values()) {
            if (element.isVisible()) {
                g.setColor(element.getFillColor());
                // With three visible series in an area 90 high, each band is 30 high, at y, y + 30
                // and y + 60. With none visible, the loop body never runs, so nothing is divided.
                g.fill(new Rectangle2D.Double(area.getX(), y, area.getWidth(), area.getHeight() / count));
                y += area.getHeight() / count;
            }
        }
    }
}
