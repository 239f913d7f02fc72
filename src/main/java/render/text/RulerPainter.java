/*
 * Paints a chart plot area onto a Graphics2D: it fills the background, then draws horizontal grid
 * lines, left and right axis ticks, vertical grid lines with bottom-axis ticks, and finally the
 * outline. Colors, strokes, tick length and visibility switches all come from the style taken from
 * the context. The three paint arguments are packed into one key, and that key, together with a
 * string fetched through a call site, decides which passes run and where the method jumps ahead.
 * Each linkSite helper lazily creates one MutableCallSite per slot and caches it in the shared
 * Linkage table. On its first call the site resolves a field or method from a static encoded
 * table, then installs a direct handle, so later calls skip the lookup. The decoded and data
 * arrays and the Linkage slots are static, so every instance of the class shares them.
 */
package render.text;

import app.builders.state.FontStyle;
import app.charts.builders.render.elements.Element;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Generic over the style type ST and the element type S, and draws through the paint override.
 */
public class RulerPainter<ST extends FontStyle, S extends Element> extends RenderBase<ST, S> {

    /**
     * Read once in the constructor, it supplies every color, stroke, tick length and visibility
     * switch that paint uses.
     */
    private final ST theme;

    /**
     * The superclass constructor runs first and stores the context, which paint later reads
     * through this.context for the axes.
     */
    RulerPainter(ChartContext<ST, S> context) {
        super(context);
        this.theme = context.getStyle();
    }

    /**
     * The packed key places keyHigh in bits 32 to 63, keyMid in bits 16 to 31 and the low 16 bits
     * of keyLow in bits 0 to 15. For example, keyHigh 1, keyMid 2 and keyLow -1 give
     * 0x0000000100020000 | 0xFFFF. The sign of keyLow does not leak upward, because the shift pair
     * masks it.
     */
    @Override
    public void paint(int keyHigh, Graphics2D graphics, char keyMid, short keyLow) {
        // keyHigh, keyMid and keyLow are packed into one key; it yields the bounds arguments and steers the branches below
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // The XOR result is only sliced into the three bounds arguments below; its individual bits
        // are not read anywhere else.
        long boundsKey = key ^ 0x26b1912c0a59L;
        // The three bounds arguments are the top 32 bits as an int, bits 24 to 31 as a byte, and
        // bits 0 to 23 as an int.
        Rectangle2D bounds = this.bounds((int) (boundsKey >>> 32), (byte) (boundsKey << 32 >>> 56), (int) (boundsKey << 40 >>> 40));
        // A non-null result makes the later steps skip the grid and tick loops, or stop them
        // early.
        String flag = linkSite0(2622315082055797808L, key);
        // A separate double-precision copy of the bounds is used for the background fill and for
        // the outline at the end.
        Rectangle2D.Double plot = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        // The background color must be set before the fill below, or the fill would take whatever
        // color the graphics context had from earlier drawing.
        graphics.setColor(this.theme.backgroundColor());
        int state;
        // Each labeled block lets a break jump forward. Breaking out of outline goes straight to
        // the outline-drawing step with the current state value.
        outline: {
            horizontalGrid: {
                try {
                    graphics.fill(plot);
                    // state is reused across all passes as an on/off switch or as a three-way
                    // comparison result (1, 0 or -1). Its meaning depends on the step that set it
                    // last.
                    state = this.theme.isHorizontalGridVisible() ? 1 : 0;
                    if (flag != null) {
                        break horizontalGrid;
                    }
                } catch (RenderException e) {
                    throw linkSite1(e, 2622366232893357754L, key);
                }
                if (state != 0) {
                    // Tick positions are distances up from the bottom edge, so y is the bottom
                    // edge minus the tick. With y 10, height 100 and tick 30, the line sits at y
                    // 80.
                    for (Double leftTick : this.context.yAxes().left().getTicks().getPositions()) {
                        final double leftTickY = bounds.getY() + bounds.getHeight() - leftTick;
                        try {
                            double top = bounds.getY();
                            // The result is 1 when the line lies strictly below the top edge in
                            // screen coordinates, 0 when it is on it, and -1 when it is above it.
                            // Only 1 lets the line continue.
                            state = leftTickY > top ? 1 : leftTickY == top ? 0 : -1;
                        } catch (RenderException e) {
                            // When a comparison throws, the exception passes through three chained
                            // call sites, each given the same constant and the packed key, before
                            // it is thrown.
                            throw linkSite4(linkSite3(linkSite2(e, 2622366232893357754L, key), 2622366232893357754L, key), 2622366232893357754L, key);
                        }
                        if (state > 0) {
                            try {
                                double bottom = bounds.getY() + bounds.getHeight();
                                // The comparison is reversed here, so -1 means strictly above the
                                // bottom edge. Together with the top test, a line is drawn only
                                // strictly inside the plot: a tick at 0 lands on the bottom edge
                                // and is skipped.
                                state = leftTickY < bottom ? -1 : leftTickY == bottom ? 0 : 1;
                            } catch (RenderException e) {
                                throw linkSite4(e, 2622366232893357754L, key);
                            }
                            if (state < 0) {
                                // Color and stroke are set again for every line, because the tick
                                // passes change them.
                                graphics.setColor(this.theme.gridColor());
                                graphics.setStroke(this.theme.gridStroke());
                                Shape leftTickLine = new Line2D.Double(bounds.getX(), leftTickY, bounds.getX() + bounds.getWidth(), leftTickY);
                                // The stroked outline of the line is built from the grid stroke
                                // and then drawn with that same stroke as the current stroke.
                                graphics.draw(this.theme.gridStroke().createStrokedShape(leftTickLine));
                            }
                        }
                    }
                }
                // This is reached only when the horizontal grid pass was not cut short by a
                // non-null flag. The tick visibility decides whether the next pass draws ticks.
                state = this.theme.isTickVisible() ? 1 : 0;
            }
            verticalPass: {
                verticalChoice: {
                    tickPass: {
                        boolean ticksVisible;
                        try {
                            // Ticks on the vertical axes are skipped when keyLow is zero or
                            // negative, or when the flag is set. In that case state keeps its
                            // earlier value into the choice below.
                            if (keyLow <= 0 || flag != null) {
                                break tickPass;
                            }
                            ticksVisible = state != 0;
                        } catch (RenderException e) {
                            throw linkSite5(e, 2622366232893357754L, key);
                        }
                        if (ticksVisible) {
                            // Left-axis ticks use the same strict inside test as the grid lines.
                            // Each is a short mark running from the left edge inward by the tick
                            // length.
                            for (Double leftTick : this.context.yAxes().left().getTicks().getPositions()) {
                                final double leftTickY = bounds.getY() + bounds.getHeight() - leftTick;
                                int position;
                                try {
                                    double top = bounds.getY();
                                    position = leftTickY > top ? 1 : leftTickY == top ? 0 : -1;
                                } catch (RenderException e) {
                                    throw linkSite8(linkSite7(linkSite6(e, 2622366232893357754L, key), 2622366232893357754L, key), 2622366232893357754L, key);
                                }
                                if (position > 0) {
                                    try {
                                        double bottom = bounds.getY() + bounds.getHeight();
                                        position = leftTickY < bottom ? -1 : leftTickY == bottom ? 0 : 1;
                                    } catch (RenderException e) {
                                        throw linkSite8(e, 2622366232893357754L, key);
                                    }
                                    if (position < 0) {
                                        graphics.setColor(this.theme.tickColor());
                                        graphics.setStroke(this.theme.tickStroke());
                                        // With x 10 and tick length 5, the mark runs from x 10 to
                                        // x 15 at the tick's height.
                                        graphics.draw(new Line2D.Double(bounds.getX(), leftTickY, bounds.getX() + this.theme.getTickLength(), leftTickY));
                                    }
                                }
                            }
                            // Right-axis ticks mirror the left ones and run inward from the right
                            // edge. With x 10, width 200 and tick length 5, a mark runs from x 210
                            // to x 205.
                            for (Double rightTick : this.context.yAxes().right().getTicks().getPositions()) {
                                final double rightTickY = bounds.getY() + bounds.getHeight() - rightTick;
                                try {
                                    double top = bounds.getY();
                                    state = rightTickY > top ? 1 : rightTickY == top ? 0 : -1;
                                } catch (RenderException e) {
                                    throw linkSite11(linkSite10(linkSite9(e, 2622366232893357754L, key), 2622366232893357754L, key), 2622366232893357754L, key);
                                }
                                if (state > 0) {
                                    try {
                                        double bottom = bounds.getY() + bounds.getHeight();
                                        state = rightTickY < bottom ? -1 : rightTickY == bottom ? 0 : 1;
                                    } catch (RenderException e) {
                                        throw linkSite11(e, 2622366232893357754L, key);
                                    }
                                    if (state < 0) {
                                        graphics.setColor(this.theme.tickColor());
                                        graphics.setStroke(this.theme.tickStroke());

                                        graphics.draw(new Line2D.Double(bounds.getX() + bounds.getWidth(), rightTickY, bounds.getX() + bounds.getWidth() - this.theme.getTickLength(), rightTickY));
                                    }
                                }
                            }
                        }
                        try {
                            // After the tick pass, state carries the vertical grid switch into the
                            // choice below.
                            state = this.theme.isVerticalGridVisible() ? 1 : 0;
                        } catch (RenderException e) {
                            throw linkSite12(e, 2622366232893357754L, key);
                        }
                    }
                    try {
                        // A positive keyHigh with a nonzero state jumps straight to the
                        // bottom-axis loop. A positive keyHigh with state zero first replaces
                        // state with the tick switch.
                        if (keyHigh > 0) {
                            if (state != 0) {
                                break verticalChoice;
                            }
                            state = this.theme.isTickVisible() ? 1 : 0;
                        }
                        // A negative keyHigh or a non-null flag skips all vertical work and goes
                        // to the outline step, with state used as its switch.
                        if (keyHigh < 0 || flag != null) {
                            break outline;
                        }
                    } catch (RenderException e) {
                        throw linkSite14(linkSite13(e, 2622366232893357754L, key), 2622366232893357754L, key);
                    }
                    try {
                        // A zero state here skips the bottom-axis loop and goes to the keyLow
                        // check before the outline.
                        if (state == 0) {
                            break verticalPass;
                        }
                    } catch (RenderException e) {
                        throw linkSite14(e, 2622366232893357754L, key);
                    }
                }
                // Bottom-axis tick positions are offsets from the left edge. With x 10 and tick
                // 40, the column sits at x 50.
                for (Double bottomTick : this.context.xAxis().getTicks().getPositions()) {
                    final double bottomTickX = bounds.getX() + bottomTick;
                    tickColumn: {
                        try {
                            try {
                                double left = bounds.getX();
                                // The result is 1 when the column is strictly right of the left
                                // edge, 0 when it is on it, and -1 when it is left of it.
                                state = bottomTickX > left ? 1 : bottomTickX == left ? 0 : -1;
                                // With a positive keyMid and a non-null flag, the whole vertical
                                // pass ends at the first column and goes to the outline.
                                if (keyMid > '\0' && flag != null) {
                                    break outline;
                                }
                            } catch (RenderException e) {
                                throw linkSite16(linkSite15(e, 2622366232893357754L, key), 2622366232893357754L, key);
                            }
                            if (flag == null) {
                                // Columns on or left of the left edge draw nothing. Otherwise
                                // state becomes the right-edge comparison, where -1 means strictly
                                // left of the right edge.
                                if (state <= 0) {
                                    break tickColumn;
                                }
                                double right = bounds.getX() + bounds.getWidth();
                                state = bottomTickX < right ? -1 : bottomTickX == right ? 0 : 1;
                            }
                        } catch (RenderException e) {
                            throw linkSite17(e, 2622366232893357754L, key);
                        }
                        // Only for a positive keyMid does the column need state -1, meaning
                        // strictly inside the plot, and only then is state replaced by the
                        // vertical grid switch.
                        if (keyMid > '\0') {
                            try {
                                if (state >= 0) {
                                    break tickColumn;
                                }
                            } catch (RenderException e) {
                                throw linkSite20(linkSite19(e, 2622366232893357754L, key), 2622366232893357754L, key);
                            }
                            try {
                                state = this.theme.isVerticalGridVisible() ? 1 : 0;
                            } catch (RenderException e) {
                                throw linkSite20(e, 2622366232893357754L, key);
                            }
                        }
                        gridColumn: {
                            boolean gridVisible;
                            try {
                                // A non-null flag skips the grid line and leaves state unchanged
                                // for the tick test below.
                                if (flag != null) {
                                    break gridColumn;
                                }
                                gridVisible = state != 0;
                            } catch (RenderException e) {
                                throw linkSite18(e, 2622366232893357754L, key);
                            }
                            if (gridVisible) {
                                graphics.setColor(this.theme.gridColor());
                                graphics.setStroke(this.theme.gridStroke());
                                // The vertical grid line spans the full plot height. It is drawn,
                                // like the horizontal lines, as the outline of its stroked shape.
                                Shape gridLine = new Line2D.Double(bottomTickX, bounds.getY(), bottomTickX, bounds.getY() + bounds.getHeight());
                                graphics.draw(this.theme.gridStroke().createStrokedShape(gridLine));
                            }
                            // The tick switch is read after the grid step, so it alone decides
                            // whether this column gets tick marks.
                            state = this.theme.isTickVisible() ? 1 : 0;
                        }
                        if (state != 0) {
                            graphics.setColor(this.theme.tickColor());
                            graphics.setStroke(this.theme.tickStroke());
                            // Two marks are drawn per column: one from the top edge down by the
                            // tick length, and one from the bottom edge up by the same length.
                            graphics.draw(new Line2D.Double(bottomTickX, bounds.getY(), bottomTickX, bounds.getY() + this.theme.getTickLength()));
                            graphics.draw(new Line2D.Double(bottomTickX, bounds.getY() + bounds.getHeight(), bottomTickX, bounds.getY() + bounds.getHeight() - this.theme.getTickLength()));
                        }
                    }
                    // A non-null flag stops the loop after the first column.
                    if (flag != null) {
                        break;
                    }
                }
            }
            // A negative keyLow ends paint here and skips the outline.
            if (keyLow < 0) {
                return;
            }
            // The outline switch is read only when this point is reached normally. A break out of
            // the outline block keeps whatever state held at the break.
            state = this.theme.isOutlineVisible() ? 1 : 0;
        }
        try {
            if (state != 0) {
                // The outline uses outlineColor and the style's own stroke rather than the grid or
                // tick stroke, and traces the double copy of the bounds.
                graphics.setColor(this.theme.outlineColor());
                graphics.setStroke(this.theme.getStroke());
                graphics.draw(plot);
            }
        } catch (RenderException e) {
            throw linkSite21(e, 2622366232893357754L, key);
        }
    }

    /**
     * Holds the decoded text for each of the seven table slots. It is filled lazily by
     * resolveIndex and never cleared.
     */
    private static final String[] decoded = new String[7];
    /**
     * Each slot starts as an encoded String and is replaced by the Class, Field or Method it
     * resolves to. An instanceof String check therefore tells an unresolved slot from a resolved
     * one.
     */
    private static final Object[] data = new Object[7];

    static {
        // This must run before any call-site resolution, because resolveIndex and the loaders read
        // the data slots it fills.
        initCache();
    }

    /**
     * Returns its argument unchanged.
     */
    private static RenderException passThrough(RenderException error) {
        return error;
    }

    // decodes the entry picked by the key pair into the decoded table and returns its index
    private static int resolveIndex(long left, long right) {
        // The low 16 bits of right are copied into the top 16 bits before the XOR, so right
        // affects both the slot index and the key bytes.
        long hash = left ^ (right << 48 | right);
        // The index is the top 18 bits of the hash. Callers must pass key pairs whose index is
        // below 7, or the array access throws ArrayIndexOutOfBoundsException.
        final int index = (int) (hash >>> 46);
        // A slot that is already decoded, or already holds a resolved object instead of a String,
        // returns at once, so each slot is decoded at most once.
        if (decoded[index] != null) return index;
        Object entry = data[index];
        if (!(entry instanceof String)) return index;
        // Bits 42 to 47 give a value from 0 to 63, which the switch maps to an offset from 0 to
        // 63. The default case covers 63.
        int rotation = ((int) (hash >>> 42) & 63);
        int base = 0;
        switch (rotation) {
            case 0: base = 51; break;
            case 1: base = 56; break;
            case 2: base = 25; break;
            case 3: base = 13; break;
            case 4: base = 12; break;
            case 5: base = 10; break;
            case 6: base = 34; break;
            case 7: base = 5; break;
            case 8: base = 49; break;
            case 9: base = 45; break;
            case 10: base = 61; break;
            case 11: base = 46; break;
            case 12: base = 41; break;
            case 13: base = 43; break;
            case 14: base = 16; break;
            case 15: base = 62; break;
            case 16: base = 18; break;
            case 17: base = 40; break;
            case 18: base = 17; break;
            case 19: base = 27; break;
            case 20: base = 60; break;
            case 21: base = 47; break;
            case 22: base = 44; break;
            case 23: base = 23; break;
            case 24: base = 55; break;
            case 25: base = 32; break;
            case 26: base = 42; break;
            case 27: base = 9; break;
            case 28: base = 14; break;
            case 29: base = 8; break;
            case 30: base = 22; break;
            case 31: base = 31; break;
            case 32: base = 30; break;
            case 33: base = 54; break;
            case 34: base = 37; break;
            case 35: base = 21; break;
            case 36: base = 48; break;
            case 37: base = 6; break;
            case 38: base = 1; break;
            case 39: base = 39; break;
            case 40: base = 0; break;
            case 41: base = 26; break;
            case 42: base = 59; break;
            case 43: base = 4; break;
            case 44: base = 58; break;
            case 45: base = 63; break;
            case 46: base = 19; break;
            case 47: base = 50; break;
            case 48: base = 38; break;
            case 49: base = 2; break;
            case 50: base = 57; break;
            case 51: base = 11; break;
            case 52: base = 35; break;
            case 53: base = 28; break;
            case 54: base = 36; break;
            case 55: base = 15; break;
            case 56: base = 24; break;
            case 57: base = 7; break;
            case 58: base = 52; break;
            case 59: base = 20; break;
            case 60: base = 3; break;
            case 61: base = 29; break;
            case 62: base = 53; break;
            default: base = 33; break;
        }
        int[] k = new int[6];

        // Six 7-bit values are taken from hash bits 35 to 41 down to bits 0 to 6, and each is
        // reduced by the offset modulo 128. For example, a value of 10 with offset 51 gives 10 -
        // 51 + 128 = 87.
        for (int i1 = 0; i1 < 6; ++i1) {
            int v = ((int) (hash >>> (7 * (5 - i1))) & 127);
            v -= base;
            if (v < 0) v += 128;
            k[i1] = v;
        }
        char[] chars = ((String) entry).toCharArray();

        // Characters are XORed with the six values in turn. Decoding stops at the first zero
        // value, leaving later characters unchanged.
        for (int i1 = 0; i1 < chars.length; ++i1) {
            int value = k[i1 % k.length];
            if (value == 0) break;
            chars[i1] ^= value;
        }
        decoded[index] = new String(chars);
        return index;
    }

    /**
     * Puts a String in all seven slots, so every slot starts unresolved.
     */
    private static void initCache() {
        data[0] = "";
        data[1] = "";
        data[2] = "";
        data[3] = "";
        data[4] = "";
        data[5] = "";
        data[6] = "";
    }

    /**
     * Resolves the slot's text with Class.forName and stores the Class back in the slot, so later
     * calls return it directly. A failure becomes a RuntimeException carrying only the original
     * exception's text.
     */
    private static Class loadClass(long left, long right) {
        final int index = resolveIndex(left, right);
        Object entry = RulerPainter.data[index];
        Class cls;
        try {
            if (entry instanceof String) {
                cls = Class.forName(RulerPainter.decoded[index]);
                RulerPainter.data[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) entry;
        return cls;
    }

    /**
     * Looks only at fields declared directly on the class, matching the name by equality and the
     * type by identity.
     */
    private static Field findField(final Class<?> fcls, final String name, final Class<?> type) {
        for (Field f : fcls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * Searches the class and then its superinterfaces recursively, depth first and in declaration
     * order. Superclasses are not visited here.
     */
    private static Field findFieldInHierarchy(final Class<?> fcls, final String name, final Class<?> type) {
        Field field = findField(fcls, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] fcls_i = fcls.getInterfaces();
        if (fcls_i != null) {
            for (int i = 0; i < fcls_i.length; ++i) {
                if ((field = findFieldInHierarchy(fcls_i[i], name, type)) != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text has three parts separated by char 8: the owner's key in base 36, the field
     * name, and the type's key in base 36. For example, "1z" in base 36 parses to 71, and each key
     * goes to loadClass with a right value of 0.
     */
    private static Field resolveField(final long left, final long right) {
        final int index = resolveIndex(left, right);
        Object entry = RulerPainter.data[index];
        if (!(entry instanceof String)) {
            return (Field) entry;
        }
        final String decoded = RulerPainter.decoded[index];
        int j = decoded.indexOf(8);
        Class<?> cls0 = loadClass(Long.parseLong(decoded.substring(0, j), 36), 0);
        int k = j + 1;
        j = decoded.indexOf(8, k);
        String name = decoded.substring(k, j);
        k = j + 1;
        Class<?> type = loadClass(Long.parseLong(decoded.substring(k), 36), 0);
        Field field;
        Class<?> cls = cls0;
        // Each step checks the current class, then its interfaces, then moves to the superclass. A
        // found field is cached in the slot. Reaching java.lang.Object without a match throws, and
        // a null superclass switches to a class loaded from a fixed key.
        do {
            if ((field = findField(cls, name, type)) != null) {
                RulerPainter.data[index] = field;
                return field;
            }
            Class<?>[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((field = findFieldInHierarchy(interfaces[i], name, type)) != null) {
                        RulerPainter.data[index] = field;
                        return field;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(cls0.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(buffer.toString());
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                cls = loadClass(284983143660484L, 0);
            }
        } while (true);
    }

    /**
     * A match needs an equal name, an identical return type, the same parameter count and an
     * identical type at every parameter position.
     */
    private static Method findMethod(final Class<?> mcls, final String name, final Class<?> type, final int arity, final Class<?>[] params) {
        Class<?>[] mcls_params;
        for (Method m : mcls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == type) {
                mcls_params = m.getParameterTypes();
                if (mcls_params.length == arity) {
                    boolean b = true;
                    for (int p = 0; p < arity; ++p) {
                        if (mcls_params[p] != params[p]) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same interface-first recursion as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(final Class<?> mcls, final String name, final Class<?> type, final int arity, final Class<?>[] params) {
        Method method = findMethod(mcls, name, type, arity, params);
        if (method != null) {
            return method;
        }
        Class<?>[] mcls_i = mcls.getInterfaces();
        if (mcls_i != null) {
            for (int i = 0; i < mcls_i.length; ++i) {
                if ((method = findMethodInHierarchy(mcls_i[i], name, type, arity, params)) != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * After the owner and the name come type keys, each ending with char 8, with the return type
     * last. For "O\bN\bP\bR\b", the counting loop finds 2 types, so there is 1 parameter (P) and
     * the return type is R.
     */
    private static Method resolveMethod(final long left, final long right) {
        final int index = resolveIndex(left, right);
        Object entry = RulerPainter.data[index];
        if (!(entry instanceof String)) {
            return (Method) entry;
        }
        final String decoded = RulerPainter.decoded[index];
        int j = decoded.indexOf(8);
        final Class<?> cls0 = loadClass(Long.parseLong(decoded.substring(0, j), 36), 0);
        int k = j + 1;
        j = decoded.indexOf(8, k);
        final String name = decoded.substring(k, j);
        final int nameEnd = j;
        int arity = -1;
        do {
            arity += 1;
            j += 1;
        } while ((j = decoded.indexOf(8, j)) > -1);
        final int narity = arity - 1;
        final Class<?>[] params = new Class[narity];
        Class<?> type = null;
        j = nameEnd + 1;
        // Every type key is loaded. Only the first narity go into params, and the last one loaded
        // stays in type as the return type.
        for (int i = 0; i < arity; ++i) {
            k = decoded.indexOf(8, j);
            type = loadClass(Long.parseLong(decoded.substring(j, k), 36), 0);
            if (i < narity) {
                params[i] = type;
            }
            j = k + 1;
        }
        Method method;
        Class<?> cls = cls0;
        // The first pass walks the superclass chain checking declared methods only. The second
        // pass below repeats the walk, checking each class's interfaces.
        do {
            if ((method = findMethod(cls, name, type, narity, params)) != null) {
                RulerPainter.data[index] = method;
                return method;
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                loadClass(284983143660484L, 0);
                break;
            }
        } while (true);
        cls = cls0;
        do {
            Class<?>[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((method = findMethodInHierarchy(interfaces[i], name, type, narity, params)) != null) {
                        RulerPainter.data[index] = method;
                        return method;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                cls = loadClass(284983143660484L, 0);
            }
        } while (true);
        // Reached only when neither pass finds a match. The message lists the owner, return type,
        // name and parameter type names.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(cls0.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < narity; ++i) {
            buffer.append(params[i].getName());
            if ((i + 1) < narity) {
                buffer.append("");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    /**
     * The first character of the call-site name picks the kind of handle. Z, Ö, e and O give a
     * field getter, setter, static getter and static setter. For methods, Ã gives a virtual
     * handle, É a static one, and any other character a special handle whose caller is the owner.
     */
    private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long left, long right) {
        final char indy_type = name.charAt(0);
        Method target = null;
        Field fTarget = null;
        MethodHandle handle;
        try {
            if (indy_type == 'Z' || indy_type == 'Ö' || indy_type == 'e' || indy_type == 'O') {
                fTarget = resolveField(left, right);
                Class<?> owner = fTarget.getDeclaringClass();
                String fieldName = fTarget.getName();
                Class<?> fieldType = fTarget.getType();
                if (indy_type == 'Z') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (indy_type == 'Ö') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (indy_type == 'e') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                target = resolveMethod(left, right);
                Class<?> owner = target.getDeclaringClass();
                String methodName = target.getName();
                MethodType mtype = MethodType.methodType(target.getReturnType(), target.getParameterTypes());
                if (indy_type == 'Ã') {
                    handle = lookup.findVirtual(owner, methodName, mtype);
                } else if (indy_type == 'É') {
                    handle = lookup.findStatic(owner, methodName, mtype);
                } else {
                    handle = lookup.findSpecial(owner, methodName, mtype, owner);
                }
            }
            // Two ignored long parameters are added before the last two positions of the site
            // type. For a site type (RenderException, long, long) returning RenderException, a
            // one-argument handle gains the two longs at index 1, so the key arguments match and
            // are dropped.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException naming the exception class, the
            // resolved member if there is one, and the original message.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append("");
            builder.append(fTarget != null ? fTarget.toString() : (target != null ? target.toString() : " null "));
            builder.append("").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The last two call arguments are the key pair that picks the table slot.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            long left = (long) args[args.length - 2];
            long right = (long) args[args.length - 1];
            MethodHandle handle = bootstrapHandle(lookup, callSite, name, type, left, right);
            // Replaces the site's target with the resolved handle, so only the first call through
            // a site goes through resolution. Later calls hit the member directly.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call's arguments are spread into the new handle, so this call returns the
            // real result too.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable fault) {
            throw rethrow(fault);
        }
    }

    /**
     * The site's initial target is the handle from linkHandle1, with the lookup, the site, the
     * name and the type bound in front and the remaining arguments collected into an Object array.
     * It matches bootstrapInvoke's parameter list.
     */
    private static CallSite linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(linkHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("").append("").append(name).append("").append(type.toString());
            throw new RuntimeException(builder.toString(), e);
        }
        return callSite;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, escape without a throws clause. It
     * never returns, and callers write throw rethrow(...) only to satisfy the compiler.
     */
    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Uses slot 0. The first call builds the call site through Linkage.bsc and stores either the
     * site or the LinkageError, and every later call reuses that stored result. invokeExact needs
     * the (long, long) to String type of linkType1 exactly, so the cast and the argument types
     * must not change.
     */
    private static String linkSite0(long fp0, long fp1) {
        Linkage lnk = Linkage.data.get(0);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(0, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 1. It caches a static handle of this class with linkType0's signature, which is
     * the shape of linkCallSite, and stores a lookup failure as a LinkageError for every later
     * call.
     */
    private static MethodHandle linkHandle0() {
        Linkage lnk = Linkage.data.get(1);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(1, MethodHandles.lookup().findStatic(RulerPainter.class, "", linkType0()), null);
            } catch (ReflectiveOperationException e) {
                lnk = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                lnk = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) lnk.get();
    }

    /**
     * The bootstrap shape: takes a lookup, a name and a type, and returns a CallSite.
     */
    private static MethodType linkType0() {
        final Class<?>[] cpTypes = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        };
        return MethodType.methodType(CallSite.class, cpTypes);
    }

    /**
     * The type of the flag site in paint: two longs in, a String out.
     */
    private static MethodType linkType1() {
        final Class<?>[] cpTypes = {
                long.class,
                long.class,
        };
        return MethodType.methodType(String.class, cpTypes);
    }

    /**
     * Uses slot 2. paint calls it when filling the background or reading the horizontal grid
     * switch throws. The call site type is linkType2, so the argument and return types must stay
     * exactly RenderException, long and long.
     */
    private static RenderException linkSite1(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(2);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(2, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(2, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by every exception-passing site from linkSite1 to linkSite21: takes a RenderException
     * and two longs, and returns a RenderException.
     */
    private static MethodType linkType2() {
        final Class<?>[] cpTypes = {
                RenderException.class,
                long.class,
                long.class,
        };
        return MethodType.methodType(RenderException.class, cpTypes);
    }

    /**
     * Uses slot 3. It is the innermost of the three chained sites in the handler for the left-edge
     * test of the horizontal grid.
     */
    private static RenderException linkSite2(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(3);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(3, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(3, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 4. It is the middle site of that same chain.
     */
    private static RenderException linkSite3(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(4);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(4, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(4, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 5. It ends the chain for the top-edge test and is also used alone for the
     * bottom-edge test of the horizontal grid.
     */
    private static RenderException linkSite4(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(5);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(5, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(5, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 6, and guards the keyLow and flag check that opens the tick pass.
     */
    private static RenderException linkSite5(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(6);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(6, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(6, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slots 7 to 9 with linkSite7 and linkSite8, chained the same way for the left-axis tick
     * edge tests.
     */
    private static RenderException linkSite6(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(7);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(7, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(7, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static RenderException linkSite7(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(8);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(8, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(8, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static RenderException linkSite8(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(9);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(9, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(9, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 10. It begins the three-site chain for the right-axis tick edge tests, continued
     * by linkSite10 and linkSite11.
     */
    private static RenderException linkSite9(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(10);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(10, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(10, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static RenderException linkSite10(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(11);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(11, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(11, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static RenderException linkSite11(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(12);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(12, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(12, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 13, and guards the read of the vertical grid switch after the tick pass.
     */
    private static RenderException linkSite12(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(13);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(13, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(13, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 14 and, with linkSite14 in slot 15, guards the keyHigh choice before the
     * bottom-axis loop.
     */
    private static RenderException linkSite13(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(14);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(14, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(14, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static RenderException linkSite14(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(15);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(15, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(15, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slots 16 and 17 with linkSite16, chained for the left-edge test of each bottom-axis
     * column.
     */
    private static RenderException linkSite15(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(16);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(16, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(16, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static RenderException linkSite16(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(17);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(17, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(17, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 18, and guards the right-edge test of a bottom-axis column.
     */
    private static RenderException linkSite17(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(18);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(18, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(18, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 19, and guards the flag check before a vertical grid line.
     */
    private static RenderException linkSite18(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(19);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(19, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(19, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 20 and, with linkSite20 in slot 21, guards the keyMid inside test and the grid
     * switch read in a column.
     */
    private static RenderException linkSite19(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(20);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(20, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(20, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static RenderException linkSite20(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(21);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(21, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(21, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 22, the last exception site, and guards the outline drawing step.
     */
    private static RenderException linkSite21(RenderException fp0, long fp1, long fp2) {
        Linkage lnk = Linkage.data.get(22);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(22, Linkage.bsc(linkHandle0(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                lnk = Linkage.keep(22, null, e);
            }
        }
        try {
            return (RenderException) ((CallSite) lnk.get()).getTarget().invokeExact(fp0, fp1, fp2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 23, the last of the 24 slots. It caches a static handle with linkType3's
     * signature, which is the shape of bootstrapInvoke.
     */
    private static MethodHandle linkHandle1() {
        Linkage lnk = Linkage.data.get(23);
        if (lnk == null) {
            try {
                lnk = Linkage.keep(23, MethodHandles.lookup().findStatic(RulerPainter.class, "", linkType3()), null);
            } catch (ReflectiveOperationException e) {
                lnk = Linkage.keep(23, null, Linkage.failure(e));
            } catch (LinkageError e) {
                lnk = Linkage.keep(23, null, e);
            }
        }
        return (MethodHandle) lnk.get();
    }

    /**
     * Takes the lookup, the site, the name, the site type and the collected arguments, and returns
     * the result as an Object.
     */
    private static MethodType linkType3() {
        final Class<?>[] cpTypes = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class,
        };
        return MethodType.methodType(Object.class, cpTypes);
    }

    /**
     * Each instance holds either a resolved value or the LinkageError that stopped it. Neither
     * field changes after construction.
     */
    private static final class Linkage {

        /**
         * Slots 0 to 23 map one to one onto linkSite0 to linkSite21 and the two linkHandle
         * methods.
         */
        final static AtomicReferenceArray<Linkage> data = new AtomicReferenceArray<Linkage>(24);

        final Object v;

        final LinkageError t;

        Linkage(Object v, LinkageError t) {
            this.v = v;
            this.t = t;
        }

        /**
         * compareAndSet stores only into an empty slot, so racing threads all end up with
         * whichever entry landed first. A stored failure is also kept for good.
         */
        static Linkage keep(int n, Object v, LinkageError t) {
            data.compareAndSet(n, null, new Linkage(v, t));
            return data.get(n);
        }

        /**
         * A slot that failed throws the same stored error on every use rather than retrying.
         */
        Object get() {
            if (this.t != null) {
                throw this.t;
            }
            return this.v;
        }

        /**
         * args holds the lookup, the name and the site type in that order. The site's target type
         * must equal args[2], and any non-Error failure is wrapped in BootstrapMethodError.
         */
        static Object bsc(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object o = bootstrapMethod.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result goes
         * through an identity handle of the class in args[2], so a result of the wrong type fails
         * there.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, with the cause set to the original cause or to the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            t.initCause(e.getCause() != null ? e.getCause() : e);
            return t;
        }

        /**
         * Uses the same unchecked-throw trick as rethrow, so the Throwable caught from a call site
         * reaches the caller unwrapped.
         */
        @SuppressWarnings({"unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
