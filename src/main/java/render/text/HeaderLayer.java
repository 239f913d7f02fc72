/*
 * Header text layer whose bindContext pairs a header painter with a glyph renderer, both built
 * from the same context.
 */
package render.text;

import app.builders.state.HeaderState;
import app.builders.HeaderTarget;

public class HeaderLayer<ST extends HeaderState, S extends HeaderTarget>
    extends BoxedTextRenderer<ST, S> {
  public HeaderLayer(ChartContext<ST, S> context) {
    super(context);
  }

  @Override
  protected void bindContext(ChartContext<ST, S> context) {
    painter = new HeaderPainter<>(context);
    renderer = new GlyphRenderer<>(context);
  }
}
