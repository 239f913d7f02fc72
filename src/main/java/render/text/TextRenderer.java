/*
 * drawLabel queues labels, each made of a shape, an anchor point, a rotation and some lines, and
 * paint draws all queued labels and then empties the queue. Labels queued before a paint therefore
 * appear once, and labels queued after it wait for the next paint. Paint reads and clears the
 * queue of the context's textRenderer, which need not be this instance.
 */
package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * The labels of a chart: painters hand them in while they draw, and this layer's painter draws
 * them above the shapes they name, one line under the other, then forgets them.
 */
public class TextRenderer<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    private final List<Object[]> labels = new ArrayList<>();

    TextRenderer(ChartContext<ST, S> context) {
        super(context);
    }

    public void drawLabel(Shape shape, double x, double y, double angle, String... lines) {
        labels.add(new Object[] {shape, x, y, angle, lines});
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        FontRenderContext frc = new FontRenderContext(null, true, false);
        g.setColor(Color.BLACK);
        for (Object[] label : context.textRenderer.labels) {
            double top = ((Shape) label[0]).getBounds2D().getMinY();
            String[] lines = (String[]) label[4];
            // The bottom line sits 2 above the lower of the anchor's y and the shape's top, so the
            // text stays clear of the shape. An anchor y of 50 with a shape top of 40 puts it at
            // 38.
            double y = Math.min((Double) label[2], top) - 2;
            for (int n = lines.length - 1; n >= 0; n--) {
                // TextLayout rejects an empty string, so a blank line becomes one space and still
                // takes up a line's height.
                TextLayout layout = new TextLayout(lines[n].isEmpty() ? " " : lines[n], FONT, frc);
                AffineTransform at = AffineTransform.getTranslateInstance((Double) label[1], y);
                at.rotate((Double) label[3]);
                // The rotation is about the anchor. Shifting back by half the advance then centres
                // the line on x, and shifting up by the descent brings the descenders to rest on
                // y.
                at.translate(-layout.getAdvance() / 2, -layout.getDescent());
                g.fill(layout.getOutline(at));
                // Lines are drawn from last to first, each one line-height higher than the one
                // before.
                y -= layout.getAscent() + layout.getDescent();
            }
        }
        context.textRenderer.labels.clear();
    }
}
