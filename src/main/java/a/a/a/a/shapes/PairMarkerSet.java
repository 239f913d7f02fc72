/*
 * Returns squareMarker then crossMarker from one uncopied per-instance array.
 */
package a.a.a.a.shapes;

public class PairMarkerSet
	implements MarkerSet
{

	private final Marker[] markers = new Marker[]{
		squareMarker,
		crossMarker
	};
	
	@Override
	public Marker[] getMarkers(){
		return markers;
	}
}
