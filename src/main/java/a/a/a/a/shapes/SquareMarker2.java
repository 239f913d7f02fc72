package a.a.a.a.shapes;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class SquareMarker2 extends Marker{
	
	@Override
	public void draw(int nodeType, Graphics2D g, double x, double y, int size, int markerType, byte mouseOver) {	

		g.setStroke(stroke);
		g.draw(new Rectangle2D.Double(x-size/2.0,y-size/2.0,size,size));
	}
}
