/*
 * Returns six shared MarkerSet constants in a fixed order from one per-instance array, without
 * copying.
 */
package a.a.a.a.shapes;

public class SextetMarkerSet
	implements MarkerSet
{
	
	private final Marker[] markers = new Marker[]{squareMarker, diamondMarker, crossMarker, triangleMarker, starMarker , dotMarker};

	
	@Override
	public Marker[] getMarkers(){
		return markers;
	}
}
