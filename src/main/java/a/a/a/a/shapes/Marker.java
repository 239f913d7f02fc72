/*
 * Abstract marker shape that subclasses paint at a point through draw, with a 1-wide stroke and a
 * 2-wide outline stroke ready for them.
 */
package a.a.a.a.shapes;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

public abstract class Marker{
	
	protected Stroke stroke = new BasicStroke(1.0f);
	protected Stroke outlineStroke = new BasicStroke(2.0f);
	
	public abstract void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow);
}
