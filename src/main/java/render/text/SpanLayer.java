/*
 * Boxed text layer whose bindContext pairs a slice-shape painter with a glyph renderer, each
 * created from the supplied context.
 */
package render.text;

import app.builders.state.SpanState;
import app.builders.SpanContext;

public class SpanLayer<ST extends SpanState, S extends SpanContext>
    extends BoxedTextRenderer<ST, S> {
  public SpanLayer(ChartContext<ST, S> context) {
    super(context);
  }

  @Override
  protected void bindContext(ChartContext<ST, S> context) {
    painter = new SliceShapes<>(context);
    renderer = new GlyphRenderer<>(context);
  }
}
