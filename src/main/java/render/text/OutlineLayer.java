/*
 * Bounded layer that installs an outline glyph painter, then lets the parent compute bounds and
 * draw.
 */
package render.text;

import app.builders.state.RenderState;
import app.builders.RenderTarget;

import java.awt.Graphics2D;

public class OutlineLayer<ST extends RenderState, S extends RenderTarget>
    extends BoundedLayer<ST, S> {
  public OutlineLayer(ChartContext<ST, S> context) {
    super(context);
  }

  @Override
  public void draw(int i, Graphics2D g, char c, short s) {
    // A fresh painter is built on every draw call.
    painter = new OutlineGlyphRenderer<>(context);
    super.draw(i, g, c, s);
  }
}
