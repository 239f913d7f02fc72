/*
 * Outlines an unfilled square of side size centred on (x, y) with the shared 1-wide stroke.
 */
package a.a.a.a.shapes;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class SquareOutlineMarker extends Marker{
	
	@Override
	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow) {	

		g.setStroke(stroke);
		g.draw(new Rectangle2D.Double(x-size/2.0,y-size/2.0,size,size));
	}
}
