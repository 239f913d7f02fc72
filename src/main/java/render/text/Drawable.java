package render.text;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A part of a chart that paints itself into bounds. Implementations write either draw or paint
 * and either bounds or getBounds; each default hands on to the other name.
 */
public interface Drawable {

    default void draw(int i, Graphics2D g, char c, short s) {
        paint(i, g, c, s);
    }

    default void paint(int i, Graphics2D g, char c, short s) {
        draw(i, g, c, s);
    }

    default Rectangle2D bounds(int i, byte b, int n) {
        return getBounds(i, b, n);
    }

    default Rectangle2D getBounds(int i, byte b, int n) {
        return bounds(i, b, n);
    }
}
