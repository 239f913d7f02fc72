/*
 * Bounded layer that paints with an image renderer, set after the parent constructor installs the
 * ruler painter.
 */
package render.text;

import app.builders.state.FontStyle;
import app.builders.LayerTarget;

public class SecondaryLayer<ST extends FontStyle, S extends LayerTarget>
    extends BoundedLayer<ST, S> {
  public SecondaryLayer(ChartContext<ST, S> context) {
    super(context);
    painter = new ImageRenderer<>(context);
  }
}
