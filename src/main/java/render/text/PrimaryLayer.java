/*
 * Boxed text layer whose bindContext pairs a radial chart painter with a glyph renderer, both
 * built from the given context.
 */
package render.text;

import app.builders.state.PaintState;
import app.builders.PaintTarget;

public class PrimaryLayer<ST extends PaintState, S extends PaintTarget>
    extends BoxedTextRenderer<ST, S> {
  public PrimaryLayer(ChartContext<ST, S> context) {
    super(context);
  }

  @Override
  protected void bindContext(ChartContext<ST, S> context) {
    painter = new RadialChartPainter<>(context);
    renderer = new GlyphRenderer<>(context);
  }
}
