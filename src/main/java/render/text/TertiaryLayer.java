/*
 * Bounded layer that uses a text renderer as its painter, assigned once the parent constructor
 * finishes.
 */
package render.text;

import app.builders.state.FontStyle;
import app.builders.SpanTarget;

public class TertiaryLayer<ST extends FontStyle, S extends SpanTarget>
    extends BoundedLayer<ST, S> {
  public TertiaryLayer(ChartContext<ST, S> context) {
    super(context);
    painter = new TextRenderer<>(context);
  }
}
