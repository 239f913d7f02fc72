/*
 * Fills a diamond around (x, y) whose four corners lie 0.65 times size left, above, right and
 * below it; size 10 puts them 6.5 away.
 */
package a.a.a.a.shapes;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

public class DiamondMarker extends Marker{
	
	@Override
	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow) {	

		g.setStroke(stroke);
		double x1 = x-(size/2.0*1.3);
		double x2 = x+(size/2.0*1.3);
		double y1 = y-(size/2.0*1.3);
		double y2 = y+(size/2.0*1.3);
		
		Path2D.Double path = new Path2D.Double();
		path.moveTo(x1, y);
		path.lineTo(x, y1);
		path.lineTo(x2, y);
		path.lineTo(x, y2);
		path.closePath();

		g.fill(path);
	}
}
