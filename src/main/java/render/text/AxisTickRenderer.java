/*
 * Draws the tick marks and axis line of one chart axis onto a Graphics2D and records the rectangle
 * the ticks occupy, which getBounds later returns. draw reads the style from the context, chooses
 * a vertical (Y) or horizontal (X) layout from the alignment, places ticks relative to the plot
 * area and skips any tick that lands on or outside the edges of that rectangle. A string lookup
 * and the handling of every caught RenderException go through method-handle call sites that are
 * linked on first use: a bootstrap creates a MutableCallSite whose first call resolves a class
 * member from a descriptor in a small static cache and relinks the site to that member.
 * LinkageCell slots keep each linked site, or the error from linking it, so later calls reuse the
 * first stored result.
 */
package render.text;

import app.builders.chart.render.model.ChartModel;
import app.builders.state.FontStyle;
import app.charts.builders.settings.PathSegment;
import app.errors.RenderException;

import java.awt.Graphics2D;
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
 * Implements Drawable through draw and getBounds. Each instance is bound to one context, alignment
 * and axis, and its only mutable state is bounds, which every completed draw call replaces.
 */
public class AxisTickRenderer<ST extends FontStyle, S extends ChartModel> implements Drawable {
    /**
     * Supplies the style on every draw. On the X path it also supplies the axis and plot area used
     * for placement, while the Y path reads them from the axis field.
     */
    private final ChartContext<ST, S> context;
    /**
     * Compared first with Axis.Alignment.Y and then with Axis.Alignment.X. Any other value skips
     * both drawing paths, and draw ends by setting bounds to an empty rectangle.
     */
    private final Axis.Alignment alignment;
    /**
     * The Y path reads the axis position, its bounds, its tick positions and, through getChart,
     * the plot area from this field.
     */
    private final Axis axis;
    /**
     * Null until the first draw has run, because the constructor does not set it. After that it
     * holds either the rectangle covered by the ticks or an empty Rectangle2D.Double.
     */
    private Rectangle2D bounds;

    /**
     * Package-private and stores the three references without checks, so a null context or axis
     * only shows up when draw first dereferences it.
     */
    AxisTickRenderer(ChartContext<ST, S> context, Axis.Alignment alignment, Axis axis) {
        this.context = context;
        this.alignment = alignment;
        this.axis = axis;
    }


    /**
     * Seven slots, each starting as a String and replaced by the Class, Field or Method resolved
     * from it. The runtime type of an entry is what tells decodeIndex and the resolvers whether a
     * slot has already been resolved.
     */
    private static final Object[] cache = new Object[7];
    /**
     * Parallel to cache. Slot i holds the decoded text for cache[i]; decodeIndex fills it once and
     * returns early on every later call for the same slot.
     */
    private static final String[] decodedStrings = new String[7];
    static {
        // The cache must be filled before any resolver reads it. Running initCache from the static
        // initializer guarantees that happens before any static method of the class can be called.
        initCache();
    }


    /**
     * Sets the stroke, then takes the Y path if the alignment is Y, or the X path if it is X. Each
     * path checks axis visibility, sets the axis colour, stores the tick rectangle in bounds,
     * draws the ticks that fall strictly inside it and then draws the axis line. Hidden axes and
     * other alignments reach the final step, which replaces bounds with an empty rectangle. A
     * caught RenderException is passed through one or more rethrow call sites, and what they
     * return is thrown.
     */
    @Override
    public void draw(int keyHigh, Graphics2D g, char keyMid, short keyLow) {
        // the three parameters together form the key from which the arguments of the keyed calls are derived
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // With keyHigh 1, keyMid 2 and keyLow 3, the key above is 0x100020003. A negative keyLow
        // such as -1 contributes only its 16 bits, 0xFFFF, because the shift pair clears the sign
        // extension. The slices below take the high 32 bits, then bits 24 to 31 as a byte-sized
        // value, then the low 24 bits. These widths match the int, byte and int parameters of
        // getBounds.
        long plotAreaKey = key ^ 0x26b1912c0a59L;
        int plotAreaHigh = (int) (plotAreaKey >>> 32);
        int plotAreaMid = (int) (plotAreaKey << 32 >>> 56);
        int plotAreaLow = (int) (plotAreaKey << 40 >>> 40);
        // Slices the high 32 bits, the 16 bits at positions 16 to 31, and the low 16 bits. The
        // middle slice is later narrowed to char for getXAxisColor.
        long xColorKey = key ^ 0x75b970e49ba9L;
        int xColorHigh = (int) (xColorKey >>> 32);
        int xColorMid = (int) (xColorKey << 32 >>> 48);
        int xColorLow = (int) (xColorKey << 48 >>> 48);
        // Slices the same widths as the X colour slices. The middle and low values are narrowed to
        // short for getYAxisColor, which also takes the axis position between them.
        long yColorKey = key ^ 0x9b87e284168L;
        int yColorHigh = (int) (yColorKey >>> 32);
        int yColorMid = (int) (yColorKey << 32 >>> 48);
        int yColorLow = (int) (yColorKey << 48 >>> 48);
        // XORs with the same constant as plotAreaKey, so the three axis-bounds slices are equal to
        // the plot-area slices. Each getBounds call receives identical arguments.
        long axisBoundsKey = key ^ 0x26b1912c0a59L;
        int axisBoundsHigh = (int) (axisBoundsKey >>> 32);
        int axisBoundsMid = (int) (axisBoundsKey << 32 >>> 56);
        int axisBoundsLow = (int) (axisBoundsKey << 40 >>> 40);
        // value fetched through a linked call site; its null check steers the branches below
        String flag = decodeSite(2622359261218281032L, key);
        // Read once and used for nearly every style query. The Y bounds rectangle is the one
        // exception: it reads the tick length again through context.getStyle().
        FontStyle style = this.context.getStyle();
        // Set to this on each route that reaches the end of the resetBounds block, so the
        // assignment after that block writes to this instance.
        AxisTickRenderer target;
        // Each labelled block is left with break to jump forward past the code it encloses. The
        // rethrow blocks work in a fixed way: an inner catch stores the exception in that block's
        // local and breaks out, and the statement right after the block throws it through a
        // rethrow site.
        resetBounds: {
            RenderException finalError;
            rethrowFinal: {
                noAxis: {
                    RenderException xColorError;
                    rethrowXColor: {
                        RenderException xVisibleError;
                        rethrowXVisible: {
                            RenderException xCheckError;
                            rethrowXCheck: {
                                FontStyle xStyle;
                                xAxis: {
                                    Axis.Alignment current;
                                    Axis.Alignment expected;
                                    compareAlignment: {
                                        RenderException switchError;
                                        rethrowSwitch: {
                                            RenderException yEndError;
                                            rethrowYEnd: {
                                                yAxisDone: {
                                                    RenderException yColorError;
                                                    rethrowYColor: {
                                                        RenderException yVisibleError;
                                                        rethrowYVisible: {
                                                            RenderException yCheckError;
                                                            rethrowYCheck: {
                                                                try {
                                                                    // The stroke is applied before any drawing, so every
                                                                    // Y tick and the Y axis line use it. The X path sets
                                                                    // the stroke again just before its axis line.
                                                                    g.setStroke(style.getStroke());
                                                                    current = this.alignment;
                                                                    expected = Axis.Alignment.Y;
                                                                    // A non-null flag jumps to the comparison after
                                                                    // compareAlignment while expected is still Y. A
                                                                    // Y-aligned axis then runs the X drawing steps, and
                                                                    // any other alignment ends with empty bounds.
                                                                    if (flag != null) {
                                                                        break compareAlignment;
                                                                    }
                                                                    // An alignment other than Y leaves the Y path at
                                                                    // yAxisDone. From there the alignment is compared
                                                                    // with X.
                                                                    if (current != expected) {
                                                                        break yAxisDone;
                                                                    }
                                                                } catch (RenderException e) {
                                                                    try {
                                                                        // The caught exception goes to the first rethrow
                                                                        // site, and its result is thrown at once. If that
                                                                        // throw is a RenderException it is caught right away
                                                                        // and carried to rethrowSite7, and then on through
                                                                        // rethrowSite8 and rethrowSite9.
                                                                        throw rethrowSite1(e, 2622370321968537801L, key);
                                                                    } catch (RenderException e2) {
                                                                        yCheckError = e2;
                                                                        break rethrowYCheck;
                                                                    }
                                                                }
                                                                int yValue;
                                                                yLength: {
                                                                    try {
                                                                        try {
                                                                            // A hidden Y axis exits at yAxisDone. Because the
                                                                            // alignment is Y, the later X comparison fails and
                                                                            // draw ends with bounds set to an empty rectangle.
                                                                            yValue = style.isYAxisVisible() ? 1 : 0;
                                                                            if (flag != null) {
                                                                                break yLength;
                                                                            }
                                                                        } catch (RenderException e) {
                                                                            yCheckError = e;
                                                                            break rethrowYCheck;
                                                                        }
                                                                        if (yValue == 0) {
                                                                            break yAxisDone;
                                                                        }
                                                                    } catch (RenderException e) {
                                                                        yVisibleError = e;
                                                                        break rethrowYVisible;
                                                                    }
                                                                    try {
                                                                        // The colour is chosen from the two Y colour slices
                                                                        // and the axis position. yValue is then reused to
                                                                        // hold the tick length, so after this block it no
                                                                        // longer means visibility.
                                                                        g.setColor(style.getYAxisColor(yColorHigh, (short) yColorMid,
                                                                                this.axis.getPosition(), (short) yColorLow));
                                                                        yValue = style.getTickLength();
                                                                    } catch (RenderException e) {
                                                                        yColorError = e;
                                                                        break rethrowYColor;
                                                                    }
                                                                }
                                                                int tickLength = yValue;
                                                                int left;
                                                                try {
                                                                    // Yields 1 only when the style places this axis
                                                                    // position on the LEFT. Every other placement uses
                                                                    // the right-hand layout below.
                                                                    left = style.getPlacement(this.axis.getPosition())
                                                                            == PathSegment.Placement.LEFT ? 1 : 0;
                                                                } catch (RenderException e) {
                                                                    throw rethrowSite2(e, 2622370321968537801L, key);
                                                                }
                                                                // axisBounds gives the vertical extent of the ticks
                                                                // and the axis line. plotBounds gives the horizontal
                                                                // anchor, since ticks sit just outside the plot area
                                                                // on the chosen side.
                                                                Rectangle2D axisBounds = this.axis.getBounds(axisBoundsHigh,
                                                                        (byte) axisBoundsMid, axisBoundsLow);
                                                                Rectangle2D plotBounds = this.axis.getChart().getPlotArea()
                                                                        .getBounds(plotAreaHigh, (byte) plotAreaMid, plotAreaLow);
                                                                double tickStartX;
                                                                double lineX;
                                                                // Left placement puts the ticks in front of the plot
                                                                // area, separated by the gap. With plot x 50, gap 5
                                                                // and tick length 8, tickStartX is 50 - 5 - 8 = 37
                                                                // and each tick spans x 37 to 45.
                                                                if (left != 0) {
                                                                    tickStartX = plotBounds.getX() - style.getAxisGap() - tickLength;
                                                                    lineX = tickStartX;
                                                                    // The axis line position depends on keyLow. If
                                                                    // keyLow is not positive the line goes at the tick
                                                                    // end nearest the plot (45 in the example).
                                                                    // Otherwise it stays at tickStartX (37), unless a
                                                                    // non-null flag moves the whole layout to the right
                                                                    // side.
                                                                    if (keyLow <= 0) {
                                                                        lineX = tickStartX + tickLength;
                                                                    } else if (flag != null) {
                                                                        tickStartX = plotBounds.getX() + plotBounds.getWidth()
                                                                                + style.getAxisGap();
                                                                        lineX = tickStartX + tickLength;
                                                                    }
                                                                } else {
                                                                    // Right placement starts the ticks after the plot
                                                                    // area plus the gap. With plot x 50, width 400 and
                                                                    // gap 5, tickStartX is 455, and with tick length 8
                                                                    // the axis line is at 463.
                                                                    tickStartX = plotBounds.getX() + plotBounds.getWidth()
                                                                            + style.getAxisGap();
                                                                    lineX = tickStartX + tickLength;
                                                                }
                                                                // The top of the axis bounds. Tick positions are
                                                                // measured upward from the bottom edge, y plus the
                                                                // height.
                                                                double y = axisBounds.getY();
                                                                int state;
                                                                yAxisLine: {
                                                                    yTicksDone: {
                                                                        try {
                                                                            // The stored rectangle starts at tickStartX and the
                                                                            // axis top, is one tick length wide and as tall as
                                                                            // the axis bounds. getBounds hands this rectangle
                                                                            // out after draw returns normally.
                                                                            this.bounds = new Rectangle2D.Double(tickStartX, y,
                                                                                    this.context.getStyle().getTickLength(),
                                                                                    this.axis.getBounds(axisBoundsHigh,
                                                                                            (byte) axisBoundsMid, axisBoundsLow)
                                                                                            .getHeight());
                                                                            // Hidden ticks skip the loop but still fall through
                                                                            // to the axis-line check. The line can therefore be
                                                                            // drawn without any ticks.
                                                                            state = style.isTicksVisible() ? 1 : 0;
                                                                            if (flag != null) {
                                                                                break yAxisLine;
                                                                            }
                                                                            if (state == 0) {
                                                                                break yTicksDone;
                                                                            }
                                                                        } catch (RenderException e) {
                                                                            throw rethrowSite3(e, 2622370321968537801L, key);
                                                                        }
                                                                        int index = 0;
                                                                        // The loop bound comes from the size of the tick
                                                                        // values, but each offset is read from the positions
                                                                        // list at the same index. positions must hold at
                                                                        // least as many entries as values, or get throws
                                                                        // IndexOutOfBoundsException.
                                                                        while (index < this.axis.getTicks().getValues().size()) {
                                                                            double offset = this.axis.getTicks()
                                                                                    .getPositions().get(index);
                                                                            // Converts an offset measured from the bottom into a
                                                                            // screen y. With axis top 20 and height 300, offset
                                                                            // 100 gives 20 + 300 - 100 = 220.
                                                                            double tickY = y + axisBounds.getHeight() - offset;
                                                                            String guard;
                                                                            yTickNext: {
                                                                                yTickReset: {
                                                                                    RenderException tickError;
                                                                                    rethrowYTick: {
                                                                                        try {
                                                                                            guard = flag;
                                                                                            if (keyHigh <= 0) {
                                                                                                break yTickNext;
                                                                                            }
                                                                                            if (guard != null) {
                                                                                                break yTickReset;
                                                                                            }
                                                                                            double minY = this.bounds.getY();
                                                                                            // A three-way comparison with the rectangle's top
                                                                                            // edge: 1 above, 0 equal, -1 below. Only a result of
                                                                                            // 1 lets the tick be drawn.
                                                                                            state = tickY > minY ? 1 : tickY == minY ? 0 : -1;
                                                                                            if (flag != null) {
                                                                                                break yAxisLine;
                                                                                            }
                                                                                        } catch (RenderException e) {
                                                                                            try {
                                                                                                throw rethrowSite4(e, 2622370321968537801L, key);
                                                                                            } catch (RenderException e2) {
                                                                                                try {
                                                                                                    throw rethrowSite5(e2, 2622370321968537801L, key);
                                                                                                } catch (RenderException e3) {
                                                                                                    tickError = e3;
                                                                                                    break rethrowYTick;
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        yTickSkip: {
                                                                                            try {
                                                                                                // Both edges are excluded. With top 20 and height
                                                                                                // 300, offset 0 gives tickY 320, which is not below
                                                                                                // 320, and offset 300 gives tickY 20, which equals
                                                                                                // the top. So ticks at the very ends are never
                                                                                                // drawn.
                                                                                                if (state <= 0 || !(tickY
                                                                                                        < this.bounds.getY() + this.bounds.getHeight())) {
                                                                                                    break yTickSkip;
                                                                                                }
                                                                                            } catch (RenderException e) {
                                                                                                tickError = e;
                                                                                                break rethrowYTick;
                                                                                            }
                                                                                            // Draws a horizontal mark one tick length long at
                                                                                            // the tick's y, starting at tickStartX.
                                                                                            g.draw(new Line2D.Double(tickStartX, tickY,
                                                                                                    tickStartX + tickLength, tickY));
                                                                                        }
                                                                                        // Advancing the index and breaking out of yTickReset
                                                                                        // skips the rethrowSite6 throw below. Control then
                                                                                        // reaches the guard assignment, which decides
                                                                                        // whether the loop continues.
                                                                                        index++;
                                                                                        break yTickReset;
                                                                                    }
                                                                                    // Reached only through a break out of rethrowYTick.
                                                                                    // tickError has then been set by one of the catch
                                                                                    // blocks above.
                                                                                    throw rethrowSite6(tickError, 2622370321968537801L, key);
                                                                                }
                                                                                guard = flag;
                                                                            }
                                                                            // With a null flag the loop runs on to the next
                                                                            // tick. A non-null flag ends it after the first
                                                                            // pass.
                                                                            if (guard != null) {
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                    xStyle = style;
                                                                    // A keyHigh that is not positive leaves the Y path
                                                                    // here and jumps to the X visibility check, with
                                                                    // xStyle already set to the same style.
                                                                    if (keyHigh <= 0) {
                                                                        break xAxis;
                                                                    }
                                                                    // Reached after the tick loop, or directly when
                                                                    // ticks are hidden. It decides whether the axis line
                                                                    // below is drawn.
                                                                    state = xStyle.isAxisLineVisible() ? 1 : 0;
                                                                }
                                                                if (state != 0) {
                                                                    // The vertical axis line runs the full axis height
                                                                    // at lineX. In the right-placement example it lies
                                                                    // at x 463, the tick end farthest from the plot.
                                                                    g.draw(new Line2D.Double(lineX, y, lineX,
                                                                            y + axisBounds.getHeight()));
                                                                }
                                                                try {
                                                                    // The normal Y exit, which keeps the tick rectangle
                                                                    // in bounds. A negative keyLow or a non-null flag
                                                                    // instead goes on to yAxisDone; the X comparison
                                                                    // then fails for a Y axis and bounds end up empty.
                                                                    if (keyLow >= 0 && flag == null) {
                                                                        return;
                                                                    }
                                                                    break yAxisDone;
                                                                } catch (RenderException e) {
                                                                    yEndError = e;
                                                                    break rethrowYEnd;
                                                                }
                                                            }
                                                            try {
                                                                // The second stage of the Y-check chain. Whatever
                                                                // rethrowSite7 throws as a RenderException is
                                                                // carried to rethrowSite8, and its result in turn to
                                                                // rethrowSite9.
                                                                throw rethrowSite7(yCheckError, 2622370321968537801L, key);
                                                            } catch (RenderException e) {
                                                                yVisibleError = e;
                                                            }
                                                        }
                                                        try {
                                                            throw rethrowSite8(yVisibleError, 2622370321968537801L, key);
                                                        } catch (RenderException e) {
                                                            yColorError = e;
                                                        }
                                                    }
                                                    // The last stage for Y colour errors and for the
                                                    // chains above it. The returned exception is thrown
                                                    // out of draw.
                                                    throw rethrowSite9(yColorError, 2622370321968537801L, key);
                                                }
                                                try {
                                                    try {
                                                        // Reached when the Y path has not returned. The
                                                        // alignment is read again so it can be compared with
                                                        // X.
                                                        target = this;
                                                        if (flag != null) {
                                                            break resetBounds;
                                                        }
                                                    } catch (RenderException e) {
                                                        yEndError = e;
                                                        break rethrowYEnd;
                                                    }
                                                    current = target.alignment;
                                                    expected = Axis.Alignment.X;
                                                    // Breaking out of compareAlignment runs the shared
                                                    // comparison with expected set to X, which either
                                                    // enters the X path or ends with empty bounds.
                                                    break compareAlignment;
                                                } catch (RenderException e) {
                                                    switchError = e;
                                                    break rethrowSwitch;
                                                }
                                            }
                                            try {
                                                // Errors from the Y exit or from the X comparison
                                                // setup pass through rethrowSite10, and then
                                                // rethrowSite11 throws its result.
                                                throw rethrowSite10(yEndError, 2622370321968537801L, key);
                                            } catch (RenderException e) {
                                                switchError = e;
                                            }
                                        }
                                        throw rethrowSite11(switchError, 2622370321968537801L, key);
                                    }
                                    try {
                                        // An alignment that is neither Y nor X goes to noAxis,
                                        // where target is set and bounds is replaced by an empty
                                        // rectangle.
                                        if (current != expected) {
                                            break noAxis;
                                        }
                                        xStyle = style;
                                    } catch (RenderException e) {
                                        xCheckError = e;
                                        break rethrowXCheck;
                                    }
                                }
                                int xValue;
                                xLength: {
                                    try {
                                        try {
                                            // A hidden X axis goes to noAxis and ends with empty
                                            // bounds, as a hidden Y axis does.
                                            xValue = xStyle.isXAxisVisible() ? 1 : 0;
                                            if (flag != null) {
                                                break xLength;
                                            }
                                        } catch (RenderException e) {
                                            xCheckError = e;
                                            break rethrowXCheck;
                                        }
                                        if (xValue == 0) {
                                            break noAxis;
                                        }
                                    } catch (RenderException e) {
                                        xVisibleError = e;
                                        break rethrowXVisible;
                                    }
                                    try {
                                        // The X colour takes the high slice, the middle slice
                                        // narrowed to char and the low slice. The axis position is
                                        // not part of the call.
                                        g.setColor(style.getXAxisColor(xColorHigh, (char) xColorMid, xColorLow));
                                        xValue = style.getTickLength();
                                    } catch (RenderException e) {
                                        xColorError = e;
                                        break rethrowXColor;
                                    }
                                }
                                int tickLength = xValue;
                                // The X path reads the axis from the context, not from the axis
                                // field, for both the left edge and the width.
                                double x = this.context.getAxis().getBounds(axisBoundsHigh, (byte) axisBoundsMid,
                                        axisBoundsLow).getX();
                                // Ticks hang just above the plot area. With plot y 40 and gap 5,
                                // baseY is 35, and with tick length 8 the ticks reach up to y 27.
                                double baseY = this.context.getAxis().getChart().getPlotArea().getBounds(plotAreaHigh,
                                        (byte) plotAreaMid, plotAreaLow).getY() - style.getAxisGap();
                                xAxisLineDone: {
                                    int state;
                                    xAxisLine: {
                                        xTicksDone: {
                                            try {
                                                // The rectangle spans the full axis width and the
                                                // one tick length above baseY. In the example its
                                                // top is 27 and its height 8.
                                                this.bounds = new Rectangle2D.Double(x, baseY - tickLength,
                                                        this.context.getAxis().getBounds(axisBoundsHigh,
                                                                (byte) axisBoundsMid, axisBoundsLow).getWidth(),
                                                        tickLength);
                                                // Hidden ticks skip the loop and go straight to the
                                                // axis-line check, as on the Y path.
                                                state = style.isTicksVisible() ? 1 : 0;
                                                if (keyMid < '\0' || flag != null) {
                                                    break xAxisLine;
                                                }
                                                if (state == 0) {
                                                    break xTicksDone;
                                                }
                                            } catch (RenderException e) {
                                                throw rethrowSite12(e, 2622370321968537801L, key);
                                            }
                                            int index = 0;
                                            // As on the Y path, the bound is the size of the
                                            // values list while offsets are read from positions at
                                            // the same index.
                                            while (index < this.context.getAxis().getTicks().getValues().size()) {
                                                double offset = this.context.getAxis().getTicks().getPositions()
                                                        .get(index);
                                                // Offsets are measured rightward from the axis's
                                                // left edge. With x 60 and offset 120, tickX is 180.
                                                double tickX = x + offset;
                                                String guard;
                                                xTickNext: {
                                                    xTickReset: {
                                                        RenderException tickError;
                                                        rethrowXTick: {
                                                            try {
                                                                guard = flag;
                                                                if (keyLow < 0) {
                                                                    break xTickNext;
                                                                }
                                                                if (guard != null) {
                                                                    break xTickReset;
                                                                }
                                                                double minX = this.bounds.getX();
                                                                // Compares with the rectangle's left edge; only a
                                                                // result of 1 allows drawing. A tick exactly at x is
                                                                // therefore skipped.
                                                                state = tickX > minX ? 1 : tickX == minX ? 0 : -1;
                                                                if (flag != null) {
                                                                    break xAxisLine;
                                                                }
                                                            } catch (RenderException e) {
                                                                try {
                                                                    throw rethrowSite13(e, 2622370321968537801L, key);
                                                                } catch (RenderException e2) {
                                                                    try {
                                                                        throw rethrowSite14(e2, 2622370321968537801L, key);
                                                                    } catch (RenderException e3) {
                                                                        tickError = e3;
                                                                        break rethrowXTick;
                                                                    }
                                                                }
                                                            }
                                                            xTickSkip: {
                                                                try {
                                                                    // Both horizontal ends are excluded, so offsets of 0
                                                                    // and of the full width produce no tick.
                                                                    if (state <= 0
                                                                            || !(tickX < this.bounds.getX() + this.bounds.getWidth())) {
                                                                        break xTickSkip;
                                                                    }
                                                                } catch (RenderException e) {
                                                                    tickError = e;
                                                                    break rethrowXTick;
                                                                }
                                                                // A vertical mark from baseY up to baseY minus the
                                                                // tick length. Both x coordinates equal tickX,
                                                                // because tickX is x plus offset.
                                                                g.draw(new Line2D.Double(tickX, baseY, x + offset,
                                                                        baseY - tickLength));
                                                            }
                                                            // As on the Y path, this step skips the
                                                            // rethrowSite15 throw and goes to the guard check,
                                                            // which ends the loop when flag is non-null.
                                                            index++;
                                                            break xTickReset;
                                                        }
                                                        throw rethrowSite15(tickError, 2622370321968537801L, key);
                                                    }
                                                    guard = flag;
                                                }
                                                if (guard != null) {
                                                    break;
                                                }
                                            }
                                        }
                                        // A keyHigh that is not positive skips the axis line
                                        // entirely. Control then falls to the exit, keeping the
                                        // tick rectangle in bounds.
                                        if (keyHigh <= 0) {
                                            break xAxisLineDone;
                                        }
                                        state = style.isAxisLineVisible() ? 1 : 0;
                                    }
                                    try {
                                        if (state != 0) {
                                            // The stroke is set again before the line. drawLine
                                            // takes ints, so every coordinate is truncated toward
                                            // zero; for example, 27.9 becomes 27.
                                            g.setStroke(style.getStroke());
                                            // The line lies along the top edge of the tick
                                            // rectangle, at baseY minus the tick length, and spans
                                            // the axis width from x.
                                            g.drawLine((int) x, (int) (baseY - tickLength),
                                                    (int) (x + this.context.getAxis().getBounds(axisBoundsHigh,
                                                            (byte) axisBoundsMid, axisBoundsLow).getWidth()),
                                                    (int) (baseY - tickLength));
                                        }
                                    } catch (RenderException e) {
                                        throw rethrowSite16(e, 2622370321968537801L, key);
                                    }
                                }
                                try {
                                    // The normal X exit returns with the tick rectangle kept in
                                    // bounds. A non-null flag instead goes to noAxis, which
                                    // replaces bounds with an empty rectangle.
                                    if (flag != null) {
                                        break noAxis;
                                    }
                                    return;
                                } catch (RenderException e) {
                                    finalError = e;
                                    break rethrowFinal;
                                }
                            }
                            try {
                                // The X-check chain first passes through rethrowSite17. What that
                                // throws as a RenderException is carried to rethrowSite18, and its
                                // result to rethrowSite19.
                                throw rethrowSite17(xCheckError, 2622370321968537801L, key);
                            } catch (RenderException e) {
                                xVisibleError = e;
                            }
                        }
                        try {
                            throw rethrowSite18(xVisibleError, 2622370321968537801L, key);
                        } catch (RenderException e) {
                            xColorError = e;
                        }
                    }
                    // The last stage for X colour errors and the chains before it. The returned
                    // exception leaves draw.
                    throw rethrowSite19(xColorError, 2622370321968537801L, key);
                }
                try {
                    // Both the hidden-axis route and the unmatched-alignment route arrive here,
                    // and then the empty-bounds assignment runs.
                    target = this;
                    break resetBounds;
                } catch (RenderException e) {
                    finalError = e;
                }
            }
            // Errors from the X exit pass through rethrowSite20 only.
            throw rethrowSite20(finalError, 2622370321968537801L, key);
        }
        // An empty Rectangle2D.Double has zero position and size. A caller of getBounds after such
        // a draw gets a rectangle with no area rather than the previous tick area.
        target.bounds = new Rectangle2D.Double();
    }

    @Override
    public Rectangle2D getBounds(int i, byte b, int n) {
        return this.bounds;
    }

    /**
     * Returns the given exception unchanged.
     */
    private static RenderException identity(RenderException error) {
        return error;
    }

    // decodes the cached string at the index derived from id and salt and keeps the result
    private static int decodeIndex(long id, long salt) {
        // Folds the salt into the id: its low 16 bits go to the top and the whole value is ORed in
        // at the bottom. The nested resolveClass calls pass salt 0, so for them mixed is just id.
        long mixed = id ^ (salt << 48 | salt);
        // The top 18 bits select the slot. They must come out between 0 and 6 for the seven-slot
        // arrays, or the read below throws ArrayIndexOutOfBoundsException.
        int index = (int) (mixed >>> 46);
        // A slot is decoded only once. Later calls return at once, whatever salt they pass.
        if (decodedStrings[index] != null) {
            return index;
        }
        Object raw = cache[index];
        // An entry that is no longer a String has already been resolved into a Class, Field or
        // Method, so there is nothing to decode.
        if (!(raw instanceof String)) {
            return index;
        }
        int start = 0;
        int shift;
        // Bits 42 to 47 pick one of 64 offsets from the table. Values 0 to 62 have their own case
        // and 63 takes the default.
        switch ((int) (mixed >>> 42 & 0x3fL)) {
            case 0:
                shift = 13;
                break;
            case 1:
                shift = 44;
                break;
            case 2:
                shift = 16;
                break;
            case 3:
                shift = 20;
                break;
            case 4:
                shift = 53;
                break;
            case 5:
                shift = 36;
                break;
            case 6:
                shift = 23;
                break;
            case 7:
                shift = 57;
                break;
            case 8:
                shift = 58;
                break;
            case 9:
                shift = 50;
                break;
            case 10:
                shift = 54;
                break;
            case 11:
                shift = 60;
                break;
            case 12:
                shift = 39;
                break;
            case 13:
                shift = 46;
                break;
            case 14:
                shift = 41;
                break;
            case 15:
                shift = 45;
                break;
            case 16:
                shift = 7;
                break;
            case 17:
                shift = 27;
                break;
            case 18:
                shift = 11;
                break;
            case 19:
                shift = 17;
                break;
            case 20:
                shift = 21;
                break;
            case 21:
                shift = 63;
                break;
            case 22:
                shift = 55;
                break;
            case 23:
                shift = 47;
                break;
            case 24:
                shift = 37;
                break;
            case 25:
                shift = 15;
                break;
            case 26:
                shift = 34;
                break;
            case 27:
                shift = 9;
                break;
            case 28:
                shift = 18;
                break;
            case 29:
                shift = 0;
                break;
            case 30:
                shift = 56;
                break;
            case 31:
                shift = 14;
                break;
            case 32:
                shift = 26;
                break;
            case 33:
                shift = 5;
                break;
            case 34:
                shift = 59;
                break;
            case 35:
                shift = 29;
                break;
            case 36:
                shift = 62;
                break;
            case 37:
                shift = 32;
                break;
            case 38:
                shift = 38;
                break;
            case 39:
                shift = 12;
                break;
            case 40:
                shift = 42;
                break;
            case 41:
                shift = 10;
                break;
            case 42:
                shift = 6;
                break;
            case 43:
                shift = 1;
                break;
            case 44:
                shift = 31;
                break;
            case 45:
                shift = 24;
                break;
            case 46:
                shift = 49;
                break;
            case 47:
                shift = 43;
                break;
            case 48:
                shift = 28;
                break;
            case 49:
                shift = 4;
                break;
            case 50:
                shift = 30;
                break;
            case 51:
                shift = 51;
                break;
            case 52:
                shift = 40;
                break;
            case 53:
                shift = 8;
                break;
            case 54:
                shift = 3;
                break;
            case 55:
                shift = 35;
                break;
            case 56:
                shift = 22;
                break;
            case 57:
                shift = 52;
                break;
            case 58:
                shift = 48;
                break;
            case 59:
                shift = 19;
                break;
            case 60:
                shift = 61;
                break;
            case 61:
                shift = 25;
                break;
            case 62:
                shift = 2;
                break;
            default:
                shift = 33;
                break;
        }
        int offset = shift;
        int[] keys = new int[6];
        for (int j = 0; j < 6; j++) {
            // Builds six 7-bit keys from bits 41 down to 0. The first key uses bits 35 to 41 and
            // the last uses bits 0 to 6, and each is reduced by the offset.
            int k = (int) (mixed >>> 7 * (5 - j) & 0x7fL) - offset;
            // Wraps the difference back into 0 to 127. A slice of 10 with an offset of 30 gives
            // -20, which becomes 108.
            if (k < 0) {
                k += 128;
            }
            keys[j] = k;
        }
        char[] chars = ((String) raw).toCharArray();
        // XORs each character with the keys in turn, repeating every six characters. At the first
        // key equal to zero the loop stops, and all later characters stay unchanged.
        for (int j = 0; j < chars.length; j++) {
            int k = keys[j % keys.length];
            if (k == 0) {
                break;
            }
            chars[j] ^= k;
        }
        // The result is stored before returning, so callers read the text from decodedStrings at
        // the returned index and never decode the same slot twice.
        decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Fills each of the seven slots with a String, the state that decodeIndex and the resolvers
     * treat as not yet resolved.
     */
    private static void initCache() {
        cache[0] = "";
        cache[1] = "";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
        cache[5] = "";
        cache[6] = "";
    }

    /**
     * Decodes the slot's text and loads the class with Class.forName, then replaces the slot with
     * that Class so later calls return it directly. Any failure, such as an unknown class name, is
     * rethrown as a RuntimeException carrying the original exception's text.
     */
    private static Class resolveClass(long id, long salt) {
        Object resolved = null;
        int index = decodeIndex(id, salt);
        Object entry = cache[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(decodedStrings[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    /**
     * Searches only the fields declared by this exact class. It needs an exact name match and the
     * very same type object, and returns null when nothing matches.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for (int j = 0; j < fields.length; ++j) {
            if (fields[j].getName().equals(name) && fields[j].getType() == type) {
                return fields[j];
            }
        }

        return null;
    }

    /**
     * Checks the class itself first and then each of its interfaces in declared order, recursing
     * depth-first. The first match wins; it returns null if the whole tree has none.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; ++j) {
                    field = findFieldInHierarchy(interfaces[j], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Resolves a field from a descriptor made of three parts separated by the character with code
     * 8: the owner class id, the field name and the type class id. Both ids are written in base
     * 36. The found Field replaces the descriptor in its slot.
     */
    private static Field resolveField(long id, long salt) {
        int index = decodeIndex(id, salt);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = decodedStrings[index];
            int start = descriptor.indexOf(8);
            // Parses the owner id in base 36, for example "z" is 35 and "10" is 36, and resolves
            // it with salt 0 so that its own slot is found from the id alone.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            // The type id runs from after the second separator to the end of the descriptor, with
            // no trailing separator.
            Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36), 0L);
            Class current = owner;

            // Walks from the owner up through its superclasses. At each level it tries the
            // declared fields and then the interface trees, stopping at java.lang.Object.
            while (true) {
                Field field = findField(current, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        field = findFieldInHierarchy(interfaces[j], name, type);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // A null superclass, which is what interfaces and primitive types report, is
                // replaced by a class resolved from a fixed id, so the walk can go on.
                if (current == null) {
                    current = resolveClass(337696224554994L, 0L);
                }
            }

            // Reached only when the walk ends at java.lang.Object without a match. The message
            // names the owner, the type and the field.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buffer.toString());
        } else {
            return (Field) entry;
        }
    }

    /**
     * Needs an exact name, the same return type object, an equal parameter count and identical
     * parameter types in order. A mismatch at any position moves on to the next declared method.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        candidates:
        for (int j = 0; j < methods.length; ++j) {
            if (methods[j].getName().equals(name) && methods[j].getReturnType() == returnType) {
                Class[] declared = methods[j].getParameterTypes();
                if (declared.length == parameterCount) {
                    for (int k = 0; k < parameterCount; ++k) {
                        if (declared[k] != parameterTypes[k]) {
                            continue candidates;
                        }
                    }

                    return methods[j];
                }
            }
        }

        return null;
    }

    /**
     * Tries the class and then recurses depth-first through its interfaces, returning the first
     * match or null.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; ++j) {
                    method = findMethodInHierarchy(interfaces[j], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Resolves a method from a descriptor of owner id, name, and then a run of type ids that each
     * end with the code-8 separator; the last type is the return type. The found Method replaces
     * the descriptor in its slot.
     */
    private static Method resolveMethod(long id, long salt) {
        int index = decodeIndex(id, salt);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = decodedStrings[index];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);

            // counts the type entries after the name; the last one is the return type
            int count = -1;
            // With types A, B and R each followed by a separator, the loop finds three separators
            // after the name, so count is 3. That gives parameterCount 2, parameters A and B, and
            // return type R.
            int position = end;
            do {
                count++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);

            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            Class type = null;
            int from = end + 1;
            // Resolves each type in order. After the loop, type holds the last one, which is why
            // it can be passed as the return type below.
            for (int j = 0; j < count; j++) {
                int to = descriptor.indexOf(8, from);
                type = resolveClass(Long.parseLong(descriptor.substring(from, to), 36), 0L);
                if (j < parameterCount) {
                    parameterTypes[j] = type;
                }
                from = to + 1;
            }

            Class current = owner;

            // First pass: declared methods only, up the superclass chain until java.lang.Object or
            // a null superclass ends it.
            while (true) {
                Method method = findMethod(current, name, type, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(337696224554994L, 0L);
                    break;
                }
            }

            Class search = owner;

            // Second pass: restarts at the owner and searches each class's interface trees,
            // climbing superclasses. A null superclass is replaced by a class resolved from a
            // fixed id.
            while (true) {
                Class[] interfaces;
                if ((interfaces = search.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        Method method = findMethodInHierarchy(interfaces[j], name, type, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (search.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((search = search.getSuperclass()) == null) {
                    search = resolveClass(337696224554994L, 0L);
                }
            }

            // The message lists the owner, the return type, the name and the parameter type names
            // inside parentheses.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');

            int j = 0;
            while (j < parameterCount) {
                buffer.append(parameterTypes[j].getName());
                if (++j < parameterCount) {
                    buffer.append("");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            return (Method) entry;
        }
    }

    /**
     * Turns a resolved member into a method handle for a call site. The site's type ends in two
     * long parameters, id and salt, that the member does not take. The first character of the
     * call-site name decides whether a field or a method is resolved and which lookup is used.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long id, long salt) {
        char kind = name.charAt(0);
        Object resolved = null;
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind != 'X' && kind != '\u00dc' && kind != '\u00e7' && kind != 'E') {
                method = resolveMethod(id, salt);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'S') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == '\u00e5') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(id, salt);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'X') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00dc') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00e7') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // Adds the two long parameters as ignored arguments just before the end. For a rethrow
            // site typed (RenderException, long, long) they go in at position 1, so the member
            // must take exactly one leading argument; for the decode site typed (long, long) the
            // member takes none.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            // Any lookup or access failure becomes a RuntimeException whose message combines the
            // exception class, the member if one was resolved, and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append("").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append("").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on the first call through a site. It builds the real handle, relinks the site to it and
     * completes this first call itself. Later calls reach the member directly without coming back
     * here.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // The last two collected arguments are the boxed id and salt from the call site's two
            // trailing long parameters.
            MethodHandle handle = createHandle(lookup, site, name, type, (Long) arguments[arguments.length - 2], (Long) arguments[arguments.length - 1]);
            // explicitCastArguments adapts the handle to the site's exact type, so later
            // invokeExact calls with that type succeed.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Spreads all collected arguments, id and salt included, into the handle. The dropped
            // parameters accept the two longs and discard them.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Rethrows whatever the member throws without wrapping it, so callers see the original
            // exception type.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a MutableCallSite of the requested type. Its first target collects every call
     * argument into an Object[] and forwards it, together with the lookup, the site, the name and
     * the type, to the bootstrapEntry handle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle collector = bootstrapEntry().asCollector(Object[].class, type.parameterCount());
            // The four inserted values fill the leading parameters of the entry handle. Casting to
            // the site type turns the Object result into the site's declared return type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collector, 0, new Object[]{lookup, site, name, type}), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
        }
    }

    /**
     * Uses an unchecked generic cast so that any Throwable, checked exceptions included, can be
     * thrown without being declared. It never returns; the return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links the string lookup site once, through cell 0, and then calls it with the exact (long,
     * long) to String type. If linking failed, the stored LinkageError is thrown again on every
     * call.
     */
    private static String decodeSite(long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // LinkageCell.site calls the bootstrap with this class's lookup, a name and the
                // decode type, and checks that the returned site has that type.
                linked = LinkageCell.keep(0, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the static types at this call to match decodeType exactly. The
            // String cast and the two long arguments provide that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable thrown) {
            // Failures from the target pass out unchanged, including checked exceptions.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method handle once and keeps it in cell 1. A reflective failure is
     * converted to the matching LinkageError and stored, so every later call throws that same
     * error.
     */
    private static MethodHandle lookupBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(AxisTickRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The shape of bootstrap: (Lookup, String, MethodType) returning CallSite. LinkageCell.site
     * passes its three arguments in this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The call-site type used by decodeSite; its two longs are the trailing id and salt parameters
     * that createHandle drops.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{long.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links its own call site once, in cell 2, using the rethrow type. It then passes the
     * exception with the id and salt and returns whatever exception the site produces, for draw to
     * throw.
     */
    private static RenderException rethrowSite1(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * (RenderException, long, long) returning RenderException. Every rethrow site shares this
     * type, so createHandle adds the ignored longs at position 1 for each of them.
     */
    private static MethodType rethrowType() {
        Class<?>[] parameters = new Class<?>[]{RenderException.class, long.class, long.class};
        return MethodType.methodType(RenderException.class, parameters);
    }

    /**
     * Same pattern as rethrowSite1, but with its own site kept in cell 3.
     */
    private static RenderException rethrowSite2(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site kept in cell 4; used when the Y bounds or tick-visibility step
     * fails.
     */
    private static RenderException rethrowSite3(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 5; the first stage for Y tick-comparison errors.
     */
    private static RenderException rethrowSite4(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 6; the second stage for Y tick-comparison errors.
     */
    private static RenderException rethrowSite5(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 7; it throws the collected Y tick error out of the loop.
     */
    private static RenderException rethrowSite6(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 8; second stage of the Y-check chain.
     */
    private static RenderException rethrowSite7(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 9; receives Y visibility errors and the chain from
     * before.
     */
    private static RenderException rethrowSite8(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 10; final stage for Y colour errors.
     */
    private static RenderException rethrowSite9(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 11; handles errors from the Y exit step.
     */
    private static RenderException rethrowSite10(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 12; final stage before the alignment comparison.
     */
    private static RenderException rethrowSite11(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 13; used when the X bounds or tick-visibility step
     * fails.
     */
    private static RenderException rethrowSite12(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 14; first stage for X tick-comparison errors.
     */
    private static RenderException rethrowSite13(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 15; second stage for X tick-comparison errors.
     */
    private static RenderException rethrowSite14(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 16; throws the collected X tick error out of the loop.
     */
    private static RenderException rethrowSite15(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 17; handles errors while drawing the X axis line.
     */
    private static RenderException rethrowSite16(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 18; first stage of the X-check chain.
     */
    private static RenderException rethrowSite17(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 19; receives X visibility errors and the chain from
     * before.
     */
    private static RenderException rethrowSite18(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 20; final stage for X colour errors.
     */
    private static RenderException rethrowSite19(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, with its site in cell 21; handles errors from the final exit steps.
     */
    private static RenderException rethrowSite20(RenderException failure, long id, long salt) {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }

        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, id, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Finds, once, the static handle that bootstrap installs as each site's first target, and
     * keeps it in cell 22. Reflective failures are converted and stored like those in
     * lookupBootstrap.
     */
    private static MethodHandle bootstrapEntry() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, MethodHandles.lookup().findStatic(AxisTickRenderer.class, "", entryType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(22, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same parameter
     * shape as bootstrapInvoke. The Object[] receives the collected call arguments.
     */
    private static MethodType entryType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds one linked value or the LinkageError from linking it. The static array gives each
     * call-site helper its own slot.
     */
    private static final class LinkageCell {
        /**
         * Twenty-three slots, numbered 0 to 22. Slot 0 is the string lookup, 1 the bootstrap
         * handle, 2 to 21 the twenty rethrow sites and 22 the entry handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot. When threads race, the first stored cell
            // wins, and every caller gets back the slot's contents, not necessarily the cell it
            // built.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals the third argument, the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap that takes at least two parameters with a Lookup first. It calls the
         * bootstrap and passes the result through an identity handle for the class given as the
         * third argument, which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the original exception's own cause when it has one, and otherwise
                // the original exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked-throw technique as rethrow. It lets the call-site helpers pass on any
         * Throwable from invokeExact without wrapping or declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
