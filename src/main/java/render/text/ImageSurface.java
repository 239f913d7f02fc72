/*
 * Builds an eight-pixel tile of diagonal stripes from the first visible series' fill and outline
 * colours, then fills the layer's bounds with it as a texture. With no visible series it paints
 * nothing.
 */
package render.text;

import app.charts.builders.render.elements.Element;
import app.charts.builders.settings.PathSegment;

import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/** Fills the layer with a striped texture in the colours of the first visible series. */
public class ImageSurface<ST extends PathSegment, S extends Element> extends RenderBase<ST, S> {
    private static final int SIZE = 8;

    ImageSurface(ChartContext<ST, S> context) {
        super(context);
    }

    @Override
    public void paint(int i, Graphics2D g, char c, short s) {
        S first = context.getSeries().values().stream().filter(Element::isVisible).findFirst().orElse(null);
        if (first == null) {
            return;
        }
        BufferedImage tile = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                // A pixel takes the fill colour when (x + y) % 8 is below 4, else the outline
                // colour: (3, 0) is fill and (4, 0) is outline, giving four-pixel diagonal bands.
                tile.setRGB(x, y, ((x + y) % SIZE < SIZE / 2 ? first.getFillColor() : first.getOutlineColor()).getRGB());
            }
        }
        // Anchoring the tile at (0, 0) makes the stripes repeat from the user-space origin, not
        // from the layer's corner.
        g.setPaint(new TexturePaint(tile, new java.awt.Rectangle(0, 0, SIZE, SIZE)));
        g.fill(bounds(i, (byte) c, s));
    }
}
