/*
 * Returns squareMarker, diamondMarker and crossMarker, in that order, as one uncopied array.
 */
package a.a.a.a.shapes;

public class TripleMarkerSet
	implements MarkerSet
{
	
	private final Marker[] markers = new Marker[]{
		squareMarker,
		diamondMarker,
		crossMarker
	};
	
	@Override
	public Marker[] getMarkers(){
		return markers;
	}
}
