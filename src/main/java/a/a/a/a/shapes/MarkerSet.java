/*
 * Holds shared Marker instances as interface constants that every implementing set can use, plus
 * one method through which each set returns its ordered array of them.
 */
package a.a.a.a.shapes;

public interface MarkerSet
{
	
	/**
	 * Field names do not always match the types built, for example crossMarker holds a
	 * DiamondMarker and plusMarker a CrossMarker, so go by the constructor.
	 */
	public static final Marker defaultMarker = new NoMarker();
	public static final Marker squareMarker = new SquareOutlineMarker();
	public static final Marker crossMarker = new DiamondMarker();
	public static final Marker diamondMarker = new SquareMarker();
	public static final Marker starMarker = new TriangleMarker();
	public static final Marker triangleMarker = new TriangleMarker2();
	public static final Marker dotMarker = new DotMarker();
	public static final Marker plusMarker = new CrossMarker();
	public static final Marker barMarker = new PentagonMarker();
	public static final Marker ringMarker = new CircleMarker();
	public static final Marker xMarker = new RectMarker();
	
	public Marker[] getMarkers();
	
}
