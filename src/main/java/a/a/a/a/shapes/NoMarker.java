package a.a.a.a.shapes;

import java.awt.Graphics2D;

public class NoMarker extends Marker{
	
	@Override
	public void draw(int nodeType, Graphics2D g, double x, double y, int size, int markerType, byte mouseOver) {	
		//We don't need to do a thing here, it should not be drawn
	}
}
