package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * Ring slices: the shape of one, and a painter that splits the ring into one slice a visible
 * element, in its colours.
 */
public class SliceShapes<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {

    SliceShapes(ChartContext<ST, S> context) {
        super(context);
    }

    /**
     * The part of the ring inside bounds that runs from start over extent degrees; thickness is
     * the ring's width as a share of the radius.
     */
    public static Shape createSlice(int key, int mid, Rectangle2D.Double bounds, double thickness,
            double start, double extent, byte low) {
        Area slice = new Area(new Arc2D.Double(bounds, start, extent, Arc2D.PIE));
        double inset = (1 - thickness) / 2;
        slice.subtract(new Area(new Ellipse2D.Double(bounds.getCenterX() - bounds.getWidth() * inset,
                bounds.getCenterY() - bounds.getHeight() * inset, bounds.getWidth() * (1 - thickness),
                bounds.getHeight() * (1 - thickness))));
        return slice;
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        Rectangle2D area = bounds(i, (byte) c, s);
        double side = Math.min(area.getWidth(), area.getHeight());
        Rectangle2D.Double ring = new Rectangle2D.Double(area.getCenterX() - side / 2,
                area.getCenterY() - side / 2, side, side);
        long count = context.getSeries().values().stream().filter(Element::isVisible).count();
        double start = 90;
        for (S element : context.getSeries().values()) {
            if (!element.isVisible()) {
                continue;
            }
            Shape slice = createSlice(i, c, ring, 0.4, start - 360.0 / count, 360.0 / count, (byte) s);
            g.setColor(element.getFillColor());
            g.fill(slice);
            g.setColor(element.getOutlineColor());
            g.draw(slice);
            start -= 360.0 / count;
        }
    }
}
