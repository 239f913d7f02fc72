/*
 * Draws the formatted value of each tick of one axis and remembers the union of the drawn text
 * boxes, which getBounds then returns. The constructor registers the renderer as the axis's tick
 * labels. Each paint reads the axis's bounds and ticks as they are at that moment. The bounds mean
 * something only after a paint: before one they are an empty rectangle at the origin, and each
 * paint rebuilds them from a zero-size rectangle at the axis's corner.
 */
package render.text;

import app.builders.state.FontStyle;
import app.charts.builders.render.elements.Element;

import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The value labels of an axis's ticks: left of a y axis's ticks, below an x axis's, in the
 * context's number formats.
 */
public class LabelRenderer<ST extends FontStyle, S extends Element> implements Drawable {
    private final ChartContext<ST, S> context;
    private final Axis.Alignment alignment;
    private final Axis axis;
    private Rectangle2D bounds = new Rectangle2D.Double();

    LabelRenderer(ChartContext<ST, S> context, Axis.Alignment alignment, Axis axis) {
        this.context = context;
        this.alignment = alignment;
        this.axis = axis;
        axis.tickLabels = this;
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        ST style = context.getStyle();
        g.setColor(style.getColor());
        g.setFont(style.getFont());
        Rectangle2D at = axis.getBounds(i, (byte) c, s);
        Axis.Ticks ticks = axis.getTicks();
        List<Double> values = ticks.getValues();
        // Starting from a zero-size rectangle at the axis corner keeps that corner inside the
        // union even when the axis has no ticks.
        bounds = new Rectangle2D.Double(at.getX(), at.getY(), 0, 0);
        for (int n = 0; n < values.size(); n++) {
            String text = (alignment == Axis.Alignment.X ? context.getXFormat() : context.getYFormat()).format(values.get(n));
            TextLayout layout = new TextLayout(text, style.getFont(), g.getFontRenderContext());
            Rectangle2D box = layout.getBounds();
            double offset = ticks.getPositions().get(n);
            float x;
            float y;
            if (alignment == Axis.Alignment.X) {
                x = (float) (at.getX() + offset - box.getWidth() / 2);
                // An x label is centred on its tick and hangs below the axis, past the tick length
                // and one gap, with its ascent above the baseline.
                y = (float) (at.getMaxY() + style.getTickLength() + style.getAxisGap() + layout.getAscent());
            } else {
                boolean left = style.getPlacement(axis.getPosition()) == app.charts.builders.settings.PathSegment.Placement.LEFT;
                // A y label ends tick length plus two gaps to the left of the axis when the style
                // places it LEFT; otherwise it starts that far to the right.
                double edge = left ? at.getX() - style.getTickLength() - 2 * style.getAxisGap() - box.getWidth()
                        : at.getMaxX() + style.getTickLength() + 2 * style.getAxisGap();
                x = (float) edge;
                // Tick offsets count up from the axis bottom, and adding half the text height
                // centres the label on its tick. For example, offset 40 on an axis whose bottom is
                // 300 gives a baseline at 260 plus half the height.
                y = (float) (at.getMaxY() - offset + box.getHeight() / 2);
            }
            layout.draw(g, x, y);
            bounds.add(new Rectangle2D.Double(x, y - layout.getAscent(), box.getWidth(), layout.getAscent() + layout.getDescent()));
        }
    }

    @Override
    public Rectangle2D getBounds(int i, byte b, int n) {
        return bounds;
    }
}
