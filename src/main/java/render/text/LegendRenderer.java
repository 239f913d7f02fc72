package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * A legend: one entry a visible element, a symbol and its title, from the origin down or across
 * as the settings lay it out. Subclasses paint the entries and size the symbols.
 */
public abstract class LegendRenderer<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {
    private static final FontRenderContext FRC = new FontRenderContext(null, true, false);
    private static final String TEXT = "text";

    protected double originX;
    protected double originY;

    protected LegendRenderer(ChartContext<ST, S> context) {
        super(context);
    }

    public abstract void paint(long key, byte low, Graphics2D graphics);

    public abstract double getSymbolWidth(int key, char mid, char low, Element element);

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        Rectangle2D at = getBounds(i, (byte) c, s);
        originX = at.getX();
        originY = at.getY();
        paint((long) i << 8 | c & 0xFF, (byte) s, g);
    }

    /** The size of the legend, placed at the right of the chart or below it. */
    @Override
    public Rectangle2D getBounds(int i, byte b, int n) {
        double width = 0;
        double height = 0;
        boolean vertical = context.getSettings().getLayout() == PathSegment.Layout.VERTICAL;
        for (S element : context.getSeries().values()) {
            if (!element.isVisible() || !element.isLegendVisible()) {
                continue;
            }
            Map attr = buildAttributes((short) 0, 0, element, 0);
            double w = measureWidth(0L, (byte) 0, attr, (int) getSymbolWidth(i, (char) b, (char) n, element))
                    + context.getSettings().getSpacing();
            double h = Math.max(20, measureHeight(0, 0, attr, (char) 0, 20)) + context.getSettings().getSpacing();
            width = vertical ? Math.max(width, w) : width + w;
            height = vertical ? height + h : Math.max(height, h);
        }
        width += context.getSettings().getSpacing();
        height += context.getSettings().getSpacing();
        Rectangle2D area = context.area();
        boolean below = context.getSettings().getPlacement() == PathSegment.Placement.bottom;
        return below ? new Rectangle2D.Double(area.getX(), area.getMaxY() - height, width, height)
                : new Rectangle2D.Double(area.getMaxX() - width, area.getY(), width, height);
    }

    /** The text attributes of an element's label: its title and the font. */
    protected Map buildAttributes(short key, int mid, Element element, int low) {
        Map<Object, Object> attr = new HashMap<>();
        attr.put(TextAttribute.FONT, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        attr.put(TEXT, element.getTitle());
        return attr;
    }

    private static TextLayout layout(Map attr) {
        String text = (String) attr.get(TEXT);
        return new TextLayout(text == null || text.isEmpty() ? " " : text, (Font) attr.get(TextAttribute.FONT), FRC);
    }

    protected float measureHeight(int key, int mid, Map attr, char low, int symbolHeight) {
        TextLayout layout = layout(attr);
        return Math.max(symbolHeight, layout.getAscent() + layout.getDescent());
    }

    protected double measureWidth(long key, byte low, Map attr, int symbolWidth) {
        return symbolWidth + context.getSettings().getSpacing() + layout(attr).getAdvance();
    }

    /** Draws the label at x, centred on a symbol of the given height whose top is y. */
    protected void drawLabel(int key, Graphics2D g, Map attr, int symbolHeight, char mid, int low, double x, double y) {
        TextLayout layout = layout(attr);
        float baseline = (float) (y + (symbolHeight + layout.getAscent() - layout.getDescent()) / 2);
        layout.draw(g, (float) x, baseline);
    }
}
