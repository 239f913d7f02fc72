/*
 * Fills a disc centred on (x, y) whose diameter is half of size, so size 24 gives a 12-wide dot
 * from x-6 to x+6.
 */
package a.a.a.a.shapes;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

public class DotMarker extends Marker{
	
	@Override
	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow) {	

		g.setStroke(stroke);
		g.fill(new Ellipse2D.Double(x-size/4.0,y-size/4.0,size/2.0,size/2.0));
	}
}
