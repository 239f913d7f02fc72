/*
 * Chart element type that adds no members to those Element gives.
 */
package app.builders;

import app.charts.builders.render.elements.Element;

public class SpanTarget extends Element {
}
