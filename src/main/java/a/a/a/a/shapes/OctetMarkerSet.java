/*
 * Returns eight of the shared MarkerSet constants in a fixed order, from one uncopied per-instance
 * array.
 */
package a.a.a.a.shapes;

public class OctetMarkerSet
	implements MarkerSet
{
	
	private final Marker[] markers = new Marker[]{
		squareMarker,
		crossMarker,
		diamondMarker,
		starMarker,
		triangleMarker,
		dotMarker,
		plusMarker,
		xMarker
	};
	
	@Override
	public Marker[] getMarkers(){
		return markers;
	}
	
}
