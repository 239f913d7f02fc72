/*
 * Draws inside a box whose x position and width come from the ruler's bounds and whose y position
 * and height come from the chart area, then passes the original arguments on to the base
 * renderer's draw.
 */
package render.text;

import app.builders.state.FontStyle;
import app.charts.builders.render.elements.Element;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class BoundedLayer<ST extends FontStyle, S extends Element>
    extends BaseRenderer<ST, S> {
  BoundedLayer(ChartContext<ST, S> context) {
    super(context);
    renderer = new RulerPainter<>(context);
  }

  @Override
  public void draw(int i, Graphics2D g, char c, short shift) {
    // The three arguments are packed into one long and unpacked again with
    // different masks for the super call and for the bounds lookup.
    long packed = (long) i << 32 | (long) c << 48 >>> 32 | (long) shift << 48 >>> 48;
    long value = packed ^ 0L;
    // With i = 1, c = 'A' and shift = -1, packed is 0x000000010041FFFF, so a = 1, b = 0x41 and g2
    // = 0xFFFF, which casts back to -1.
    int a = (int) (value >>> 32);
    int b = (int) (value << 32 >>> 48);
    int g2 = (int) (value << 48 >>> 48);
    long xyz = packed ^ 0x26b1912c0a59L;

    int xc = (int) (xyz >>> 32);
    int yc = (int) (xyz << 32 >>> 56);
    int zc = (int) (xyz << 40 >>> 40);
    Rectangle2D target = context.area().getBounds();
    Rectangle2D source = context.ruler().bounds(xc, (byte) yc, zc);
    double x = source.getX();
    double y = target.getY();
    double width = source.getWidth();
    double height = target.getHeight();
    bounds = new Rectangle2D.Double(x, y, width, height);

    super.draw(a, g, (char) b, (short) g2);
  }
}
