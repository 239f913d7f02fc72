/*
 * Base for renderers that keep a chart context and answer bounds requests by forwarding three key
 * values to the context's layout.
 */
package render.text;

import app.charts.builders.settings.PathSegment;
import app.charts.builders.render.elements.Element;

import java.awt.geom.Rectangle2D;

public abstract class RenderBase<ST extends PathSegment, S extends Element>
        implements
            Drawable {
    final ChartContext<ST, S> context;

    RenderBase(ChartContext<ST, S> context) {
        this.context = context;
    }

    /**
     * Bits 32-63, 24-31 and 0-23 match paint's split, so the layout receives keyHigh, keyMid and
     * the low 24 bits of keyLow.
     */
    @Override
    public Rectangle2D bounds(int keyHigh, byte keyMid, final int keyLow) {
        // Repacks the keyed arguments before delegating to the context's layout.
        long packed = ((long) keyHigh << 32 | (long) keyMid << 56 >>> 32 | (long) keyLow << 40 >>> 40) ^ 0L;
        return this.context.getLayout().getBounds((int) (packed >>> 32), (byte) (packed << 32 >>> 56),
                (int) (packed << 40 >>> 40));
    }

}
