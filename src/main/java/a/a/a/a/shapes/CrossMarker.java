/*
 * Strokes a plus sign with the stroke field: a horizontal and a vertical line, each size long,
 * crossing at (x, y).
 */
package a.a.a.a.shapes;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

public class CrossMarker extends Marker{
	
	@Override
	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow) {	

		g.setStroke(stroke);
		Path2D.Double path = new Path2D.Double();
		
		path.moveTo(x+size/2.0, y);
		path.lineTo(x-size/2.0, y);

		path.moveTo(x, y+size/2.0);
		path.lineTo(x, y-size/2.0);

		g.draw(path);
	}
}
