package a.a.a.a.shapes;

import java.awt.Graphics2D;

public class NoMarker extends Marker{
	
	@Override
	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow) {	
		//We don't need to do a thing here, it should not be drawn
	}
}
