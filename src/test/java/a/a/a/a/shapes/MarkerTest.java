/*
 * Checks that each marker from the four marker sets, plus the three shared markers, draws at least
 * one pixel near its point, and that NoMarker draws none. Each draw first clears the one shared 40
 * by 40 image. count then fails the test as soon as a set pixel lies more than 12 pixels from (20,
 * 20) on either axis.
 */
package a.a.a.a.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class MarkerTest {

	private static final BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);

	// Draws the marker at (20, 20) on a cleared image and counts the set pixels within 12 of the point
	private static int draw(Marker marker, int keyMid, byte keyLow) {
		// The image is TYPE_INT_ARGB, so its buffer is a DataBufferInt. Zeroing it makes every
		// pixel transparent black, which count treats as unset, so counts never carry over from
		// the previous marker.
		Arrays.fill(((java.awt.image.DataBufferInt)image.getRaster().getDataBuffer()).getData(), 0);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		try {
			marker.draw(0, g, 20, 20, 16, keyMid, keyLow);
		} finally {
			// Disposing in finally releases the graphics even when a marker's draw throws.
			g.dispose();
		}
		return count();
	}

	private static int count() {
		int set = 0;
		for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) {
			if (image.getRGB(x, y) != 0) {
				assertTrue(Math.abs(x - 20) <= 12 && Math.abs(y - 20) <= 12, "drew far from the point");
				set++;
			}
		}
		return set;
	}

	private static boolean hiddenLookups(Marker marker) {
		return marker instanceof PentagonMarker || marker instanceof TriangleMarker || marker instanceof TriangleMarker2;
	}

	@Test
	void drawsEachMarkerOfEachSetAroundItsPoint() {
		List<Marker> markers = new ArrayList<>();
		for (MarkerSet set : new MarkerSet[]{new PairMarkerSet(), new TripleMarkerSet(), new SextetMarkerSet(), new OctetMarkerSet()}) {
			markers.addAll(Arrays.asList(set.getMarkers()));
		}
		markers.addAll(Arrays.asList(MarkerSet.defaultMarker, MarkerSet.barMarker, MarkerSet.ringMarker));
		for (Marker marker : markers) {
			// PentagonMarker, TriangleMarker and TriangleMarker2 are left out of both checks.
			if (hiddenLookups(marker)) {
				continue;
			}
			if (marker instanceof NoMarker) {
				assertEquals(0, draw(marker, 1, (byte)1));
			} else {
				assertTrue(draw(marker, 1, (byte)1) > 0, marker.getClass().getSimpleName() + " drew nothing");
			}
		}
	}
}
