/*
 * Renders a sheet of markers: it reads the eleven named MarkerSet constants by reflection, takes
 * the markers of a new OctetMarkerSet, draws each row onto a white image in 60-wide columns, and
 * writes the image as PNG. Each marker gets its own Graphics2D, so a stroke or colour one marker
 * sets cannot carry into the next, and a marker that throws is printed and skipped instead of
 * ending the run.
 */
package a.a.a.a.shapes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** Example: draws every marker of OctetMarkerSet (top row) and of the MarkerSet constants (bottom row) into a PNG. */
public class MarkerSheet {

	public static void main(String[] args) throws Exception {
		String[] names = {"defaultMarker", "squareMarker", "crossMarker", "diamondMarker", "starMarker", "triangleMarker",
			"dotMarker", "plusMarker", "barMarker", "ringMarker", "xMarker"};
		Marker[] constants = new Marker[names.length];
		// getField(...).get(null) reads a public static field; a name with no such field throws
		// and stops main before anything is drawn.
		for (int i = 0; i < names.length; i++) constants[i] = (Marker)MarkerSet.class.getField(names[i]).get(null);
		Marker[][] rows = {new OctetMarkerSet().getMarkers(), constants};
		BufferedImage image = new BufferedImage(60 * names.length, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D background = image.createGraphics();
		background.setColor(Color.WHITE);
		background.fillRect(0, 0, image.getWidth(), image.getHeight());
		background.dispose();
		for (int row = 0; row < rows.length; row++) {
			for (int i = 0; i < rows[row].length; i++) {
				Marker marker = rows[row][i];
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.BLUE);
				String what = (row == 0 ? "OctetMarkerSet[" + i + "] " : "MarkerSet." + names[i] + " ") + marker.getClass().getSimpleName();
				try {
					// Centres fall at 30 + 60*i and 30 + 60*row, so index 2 of the bottom row is
					// drawn at (150, 90).
					marker.draw(0, g, 30 + 60 * i, 30 + 60 * row, 24, 1, (byte)1);
					System.out.println(what + ": drew");
				} catch (Throwable t) {
					System.out.println(what + ": threw " + t);
				} finally {
					g.dispose();
				}
			}
		}
		// The first argument, if given, names the output file.
		File out = new File(args.length > 0 ? args[0] : "target/markers.png");
		ImageIO.write(image, "png", out);
		System.out.println("wrote " + out);
	}
}
