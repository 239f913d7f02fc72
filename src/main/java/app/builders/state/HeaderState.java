/*
 * Settings type that adds nothing to the PathSegment fields it inherits.
 */
package app.builders.state;

import app.charts.builders.settings.PathSegment;

public class HeaderState extends PathSegment {
}
