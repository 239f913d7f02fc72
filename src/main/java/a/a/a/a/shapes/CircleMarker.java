/*
 * Fills an upright ellipse around (x, y): height ceil(size*1.25), width half that by integer
 * division, so size 10 gives 13 tall, 6 wide.
 */
package a.a.a.a.shapes;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

public class CircleMarker extends Marker{
	
	@Override
	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow) {	

		g.setStroke(stroke);
		int largeSize = (int)(Math.ceil(size*1.25));
		double halfLarge = largeSize/2.0;
		g.fill(new Ellipse2D.Double(x-halfLarge/2,y-halfLarge,largeSize/2,largeSize));		
	}
}
