/*
 * Paints scatter series onto a Graphics2D. paint walks the context's series, maps each x/y pair
 * through the domain range and the series' axis range into the plot area, and draws a filled,
 * outlined circle whose diameter comes from the series' size values. It can also add a per-point
 * label or formatted x and y text. Each step that can throw a RenderException hands it to a
 * numbered rethrow helper. That helper's call site is linked lazily through a slot of
 * CallLinkage.cells and bootstrapped by the static reflection helpers, which turn cache1 entries
 * into names in cache0 and then into cached Class, Field or Method objects.
 */
package render.text;

import app.builders.SeriesData;
import app.charts.builders.settings.PlotSettings;
import app.chart.core.render.ChartMath;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Generic over the settings and series types so the context supplies matching getters; the only
 * instance state is the settings object captured at construction.
 */
public class ScatterPainter<ST extends PlotSettings, S extends SeriesData>
        extends ChartRenderer<ST, S> {

    /**
     * Settings captured from the context at construction; paint reads the scale and both log flags
     * from here, but reads the show-values flag through context.getSettings() on each call.
     */
    private final ST source;

    /**
     * Package-private, so instances are built inside render.text; the context must already hold
     * its settings, because they are read here once.
     */
    ScatterPainter(ChartContext<ST, S> context) {
        super(context);
        this.source = context.getSettings();
    }

    // Draws every visible series as circles sized by its size values, with optional labels.
    @Override
    public void paint(int keyHigh, long keyLow, Graphics2D g2) {
        // Packs both key parts into one long: keyHigh fills the upper 32 bits, and the shift pair
        // keeps only the low 32 bits of keyLow. For example, keyHigh 1 and keyLow -1 give
        // 0x1_FFFF_FFFF.
        long key = (long) keyHigh << 32 | keyLow << 32 >>> 32;
        long plotKey = key ^ 0x140a3b996a15L;
        // Splits the mixed key into three plot-area arguments: the upper 32 bits, bits 24 to 31 as
        // a byte, and the low 24 bits. Every getPlotArea call in this method passes the same three
        // values.
        int plotKeyHigh = (int) (plotKey >>> 32);
        int plotKeyMid = (int) (plotKey << 32 >>> 56);
        int plotKeyLow = (int) (plotKey << 40 >>> 40);

        // The scaled width is the settings scale times the plot-area width; the x margin is
        // whatever ChartMath.offset derives from the integer width and that scaled width.
        var scaledWidth = source.getScale() * getPlotArea(plotKeyHigh, (byte) plotKeyMid, plotKeyLow).getWidth();
        final double xMargin = ChartMath.offset((int) getPlotArea(plotKeyHigh, (byte) plotKeyMid, plotKeyLow)
                .getWidth(), scaledWidth);
        // Same derivation for the vertical axis; yMargin is later subtracted from the plot height
        // because screen y grows downward.
        var scaledHeight = source.getScale() * getPlotArea(plotKeyHigh, (byte) plotKeyMid, plotKeyLow).getHeight();
        final double yMargin = ChartMath.offset((int) getPlotArea(plotKeyHigh, (byte) plotKeyMid, plotKeyLow)
                .getHeight(), scaledHeight);

        // Every later branch tests this result. When it is null, the normal drawing path runs: log
        // transforms apply, invisible series are skipped and points are drawn.
        String guard = resolveGuard(4911332031982775115L, key);
        double xMin = context.getDomainRange().getMin();
        double xMax = context.getDomainRange().getMax();

        boolean logX;
        // A RenderException from the log-x flag is not handled here; it goes through
        // rethrowLogCheck and whatever that call site returns is thrown.
        try {
            logX = source.isLogX();
        } catch (RenderException e) {
            throw rethrowLogCheck(e, 4911294163437725986L, key);
        }
        boolean showValues;
        // On the non-null guard path, showValues takes the log-x flag and the domain range stays
        // untransformed.
        if (guard != null) {
            showValues = logX;
        } else {
            // With log x, the range itself moves to log10 space so it matches the transformed x
            // values. A domain of 1 to 1000 becomes 0 to 3.
            if (logX) {
                xMin = Math.log10(xMin);
                xMax = Math.log10(xMax);
            }
            showValues = context.getSettings().isShowValues();
        }

        // Raw iterator over the series map's values; each element is cast to SeriesData, so the
        // map must hold only SeriesData values.
        Iterator iterator = context.getSeries().values().iterator();
        seriesLoop:
        while (true) {
            // The flag is recomputed on every pass of seriesLoop. Once the iterator is empty, the
            // element loop is skipped and control reaches the return check at the bottom.
            int condition = iterator.hasNext() ? 1 : 0;
            elementLoop:
            while (condition != 0) {
                Object element = iterator.next();
                datumLoop:
                while (true) {
                    SeriesData datum = (SeriesData) element;
                    try {
                        // Invisible series are skipped only on the normal path; continue
                        // seriesLoop fetches the next series without drawing any point.
                        if (guard == null && !datum.isVisible()) {
                            continue seriesLoop;
                        }
                    } catch (RenderException e) {
                        // A failing visibility check passes through two rethrow sites: a
                        // RenderException thrown by the first is handed to the second.
                        try {
                            throw rethrowVisibility(e, 4911294163437725986L, key);
                        } catch (RenderException again) {
                            throw rethrowVisibilityAgain(again, 4911294163437725986L, key);
                        }
                    }

                    // A null labels array is allowed and only turns off per-point labels; the
                    // value labels can still be drawn.
                    String[] labels = datum.getLabels();
                    boolean hasLabels = labels != null;
                    // Each series picks its own vertical range through its axis key, so series on
                    // different axes scale independently.
                    double start = context.getRange(datum.getAxisKey()).getMin();
                    double end = context.getRange(datum.getAxisKey()).getMax();

                    RenderException failure;
                    rangeBlock:
                    {
                        try {
                            // The shared condition variable holds the log-y flag here; if reading
                            // it throws, the failure is kept and rethrown after rangeBlock.
                            condition = source.isLogY() ? 1 : 0;
                        } catch (RenderException e) {
                            failure = e;
                            break rangeBlock;
                        }
                        while (true) {
                            rangeLog:
                            {
                                try {
                                    if (guard != null) {
                                        break rangeLog;
                                    }
                                } catch (RenderException e) {
                                    failure = e;
                                    break;
                                }
                                // The axis range goes to log10 space, like the domain range. A
                                // range of 10 to 10000 becomes 1 to 4.
                                if (condition != 0) {
                                    start = Math.log10(start);
                                    end = Math.log10(end);
                                }
                                // Resets the shared flag so the point index below starts at 0 on
                                // the normal path.
                                condition = 0;
                            }
                            int i = condition;
                            while (true) {
                                // xValues sets the point count. Y values, sizes and labels are
                                // read at the same index, so each must be at least as long as
                                // xValues.
                                if (i < datum.getXValues().length) {
                                    double xValueReal = datum.getXValues()[i];
                                    // The shared condition is reused once more, now for the log-x
                                    // flag that decides whether this point's x is transformed.
                                    condition = source.isLogX() ? 1 : 0;
                                    if (guard != null) {
                                        continue elementLoop;
                                    }
                                    String resume;
                                    after:
                                    {
                                        advance:
                                        {
                                            point:
                                            {
                                                double yValueReal;
                                                yRead:
                                                {
                                                    nanCheck:
                                                    {
                                                        try {
                                                            // A negative keyHigh leaves the point loop at once,
                                                            // before this point is drawn.
                                                            if (keyHigh < 0) {
                                                                break;
                                                            }
                                                            if (guard != null) {
                                                                break nanCheck;
                                                            }
                                                        } catch (RenderException e) {
                                                            throw rethrowXLog(e, 4911294163437725986L, key);
                                                        }
                                                        // The point's x is replaced by its log10, so the
                                                        // value label below also prints the transformed x.
                                                        if (condition != 0) {
                                                            xValueReal = Math.log10(xValueReal);
                                                        }
                                                        try {
                                                            yValueReal = datum.getYValues()[i];
                                                            if (guard != null) {
                                                                break yRead;
                                                            }
                                                            // Marks NaN y values; such points are skipped before
                                                            // any drawing.
                                                            condition = Double.isNaN(yValueReal) ? 1 : 0;
                                                        } catch (RenderException e) {
                                                            throw rethrowYRead(e, 4911294163437725986L, key);
                                                        }
                                                    }
                                                    try {
                                                        try {
                                                            // On the normal path a NaN y ends this point early;
                                                            // break point jumps to the index increment.
                                                            if (condition != 0 && guard == null) {
                                                                break point;
                                                            }
                                                        } catch (RenderException e) {
                                                            throw rethrowNaNCheck(e, 4911294163437725986L, key);
                                                        }
                                                        // Leaving nanCheck early skips the first y read, so
                                                        // y is read again here; every path into the mapping
                                                        // then has a y value.
                                                        yValueReal = datum.getYValues()[i];
                                                    } catch (RenderException e) {
                                                        throw rethrowYReread(e, 4911294163437725986L, key);
                                                    }
                                                }

                                                double yValue;
                                                // Log y maps the value to log10 space to match the
                                                // transformed axis range; the raw y is kept for the
                                                // value label.
                                                if (source.isLogY()) {
                                                    yValue = Math.log10(yValueReal);
                                                    if (keyLow >= 0L && guard != null) {
                                                        yValue = yValueReal;
                                                    }
                                                } else {
                                                    yValue = yValueReal;
                                                }

                                                // Linear map into the scaled width. With xMin 0,
                                                // xMax 10, x 5, scaledWidth 200 and xMargin 20, the
                                                // point lands at 20 + 0.5 × 200 = 120.
                                                double xRPoint = xMargin
                                                        + (xValueReal - xMin) / (xMax - xMin) * scaledWidth;
                                                // Screen y is flipped, so larger values sit higher.
                                                // With height 300, yMargin 10, half of a 200 scaled
                                                // height gives 300 − (10 + 100) = 190.
                                                double yRPoint = getPlotArea(plotKeyHigh, (byte) plotKeyMid, plotKeyLow)
                                                        .getHeight()
                                                        - (yMargin + (yValue - start) / (end - start) * scaledHeight);

                                                // A flat axis range puts the point in the middle of the plot area.
                                                double centerX;
                                                centering:
                                                {
                                                    double shift;
                                                    yCentering:
                                                    {
                                                        boolean spanIsZero;
                                                        ySpan:
                                                        {
                                                            xSpan:
                                                            {
                                                                try {
                                                                    // A zero-width domain would divide by zero in the
                                                                    // mapping above; this test detects that case so x
                                                                    // can be replaced by the plot-area centre.
                                                                    spanIsZero = Math.abs(xMax - xMin) / 5.0 == 0.0;
                                                                    if (guard != null) {
                                                                        break ySpan;
                                                                    }
                                                                    if (!spanIsZero) {
                                                                        break xSpan;
                                                                    }
                                                                } catch (RenderException e) {
                                                                    throw rethrowXSpan(e, 4911294163437725986L,
                                                                            key);
                                                                }
                                                                // Half the plot width: with a flat domain, every
                                                                // point is drawn on the horizontal centre line.
                                                                xRPoint = getPlotArea(plotKeyHigh, (byte) plotKeyMid,
                                                                        plotKeyLow).getWidth() / 2.0;
                                                            }
                                                            try {
                                                                // centerX briefly holds the vertical span divided by
                                                                // 5; when keyHigh is not positive, that value is
                                                                // used unchanged as the x centre.
                                                                centerX = Math.abs(end - start) / 5.0;
                                                                if (keyHigh <= 0) {
                                                                    break centering;
                                                                }
                                                                shift = 0.0;
                                                                if (guard != null) {
                                                                    break yCentering;
                                                                }
                                                                spanIsZero = centerX == shift;
                                                            } catch (RenderException e) {
                                                                throw rethrowYSpan(e, 4911294163437725986L,
                                                                        key);
                                                            }
                                                        }
                                                        // With a zero vertical span, y is moved to half the
                                                        // plot height, the same way x is centred above.
                                                        if (spanIsZero) {
                                                            yRPoint = getPlotArea(plotKeyHigh, (byte) plotKeyMid,
                                                                    plotKeyLow).getHeight() / 2.0;
                                                        }
                                                        // The plot-area origin is added to the relative
                                                        // point, turning plot-relative coordinates into
                                                        // Graphics2D coordinates.
                                                        centerX = getPlotArea(plotKeyHigh, (byte) plotKeyMid,
                                                                plotKeyLow).getX();
                                                        shift = xRPoint;
                                                    }
                                                    centerX += shift;
                                                }
                                                // The same origin offset for y: the plot area's top
                                                // plus the flipped relative y.
                                                double centerY = getPlotArea(plotKeyHigh, (byte) plotKeyMid,
                                                        plotKeyLow).getY() + yRPoint;

                                                try {
                                                    if (guard != null) {
                                                        break advance;
                                                    }
                                                    // Without a sizes array, no point of the series gets
                                                    // a circle or label; every index just advances.
                                                    if (datum.getSizes() == null) {
                                                        break point;
                                                    }
                                                } catch (RenderException e) {
                                                    throw rethrowSizeCheck(e, 4911294163437725986L, key);
                                                }
                                                // The size value is used as the circle's diameter.
                                                // With size 8 and centre (100, 50), the bounding box
                                                // starts at (96, 46) and is 8 by 8.
                                                double radius = datum.getSizes()[i];
                                                Ellipse2D.Double ellipse = new Ellipse2D.Double(
                                                        centerX - radius / 2.0, centerY - radius / 2.0, radius, radius
                                                );

                                                RenderException drawFailure;
                                                drawing:
                                                {
                                                    try {
                                                        // Fills first and outlines second, so the outline
                                                        // stays visible over the fill; the stroke is set
                                                        // just before draw, because fill does not use it.
                                                        g2.setColor(datum.getFillColor());
                                                        g2.fill(ellipse);

                                                        g2.setColor(datum.getOutlineColor());
                                                        g2.setStroke(datum.getStroke());
                                                        g2.draw(ellipse);
                                                        resume = guard;
                                                        if (keyHigh <= 0) {
                                                            break after;
                                                        }
                                                        if (resume != null) {
                                                            break advance;
                                                        }
                                                        // Without show-values, or with a non-positive
                                                        // keyLow, only the circle is drawn for this point.
                                                        if (!showValues || keyLow <= 0L) {
                                                            break point;
                                                        }
                                                    } catch (RenderException e) {
                                                        try {
                                                            throw rethrowDraw(e, 4911294163437725986L, key);
                                                        } catch (RenderException again) {
                                                            drawFailure = again;
                                                            break drawing;
                                                        }
                                                    }

                                                    RenderException labelFailure;
                                                    labelling:
                                                    {
                                                        valueLabels:
                                                        {
                                                            try {
                                                                // A series without a labels array goes straight to
                                                                // the formatted x/y value label.
                                                                if (!hasLabels) {
                                                                    break valueLabels;
                                                                }
                                                            } catch (RenderException e) {
                                                                drawFailure = e;
                                                                break drawing;
                                                            }
                                                            // Indexed like the other per-point arrays, so labels
                                                            // must be at least as long as xValues; a null entry
                                                            // draws nothing.
                                                            String label = labels[i];
                                                            String labelCheck;
                                                            labelGuard:
                                                            {
                                                                try {
                                                                    labelCheck = label;
                                                                    if (keyHigh < 0) {
                                                                        break labelGuard;
                                                                    }
                                                                    if (labelCheck != null) {
                                                                        // The per-point label is drawn around the circle's
                                                                        // bounds at its centre, with 0.0 as the fourth
                                                                        // argument.
                                                                        context.textRenderer.drawLabel(
                                                                                ellipse,
                                                                                centerX,
                                                                                centerY,
                                                                                0.0,
                                                                                label
                                                                        );
                                                                    }
                                                                } catch (RenderException e) {
                                                                    throw rethrowLabel(e, 4911294163437725986L,
                                                                            key);
                                                                }
                                                                try {
                                                                    if (keyLow < 0L) {
                                                                        break point;
                                                                    }
                                                                    labelCheck = guard;
                                                                } catch (RenderException e) {
                                                                    labelFailure = e;
                                                                    break labelling;
                                                                }
                                                            }
                                                            try {
                                                                // On the normal path the null guard ends the point
                                                                // here, so a series with a labels array never also
                                                                // gets the x/y value label.
                                                                if (labelCheck == null) {
                                                                    break point;
                                                                }
                                                            } catch (RenderException e) {
                                                                labelFailure = e;
                                                                break labelling;
                                                            }
                                                        }
                                                        try {
                                                            // The value label passes x and y through the
                                                            // context's two formatters; x is the log-transformed
                                                            // value when log x applies, and y is the raw value.
                                                            context.textRenderer.drawLabel(
                                                                    ellipse, centerX, centerY, 0.0,
                                                                    context.getXFormat().format(xValueReal),
                                                                    context.getYFormat().format(yValueReal)
                                                            );
                                                            break point;
                                                        } catch (RenderException e) {
                                                            labelFailure = e;
                                                        }
                                                    }
                                                    // A label failure is not swallowed: it goes through
                                                    // its own rethrow site, like every other step.
                                                    throw rethrowValueLabel(labelFailure, 4911294163437725986L,
                                                            key);
                                                }
                                                // Reached only when a fill, outline or label step
                                                // failed; its failure is passed through a separate
                                                // rethrow site.
                                                throw rethrowDrawFailure(drawFailure, 4911294163437725986L,
                                                        key);
                                            }
                                            // Skipped points (NaN y, missing sizes, finished
                                            // labels) all land here, so the index always advances
                                            // by one after a point is handled.
                                            i++;
                                        }
                                        resume = guard;
                                    }
                                    // With a null guard, the next index is processed; the point
                                    // loop ends only through the bound check or the
                                    // negative-keyHigh exit.
                                    if (resume == null) {
                                        continue;
                                    }
                                }
                                // The series' points are done; with a null guard and positive
                                // keyHigh, control moves to the next series.
                                element = guard;
                                if (keyHigh > 0) {
                                    if (element != null) {
                                        break datumLoop;
                                    }
                                    continue seriesLoop;
                                }
                                continue datumLoop;
                            }
                        }
                    }
                    // A failure while reading the log-y flag or the guard ends painting through
                    // the range rethrow site.
                    throw rethrowRange(failure, 4911294163437725986L, key);
                }
                break;
            }
            // Painting ends after the last series when keyHigh is non-negative; a negative keyHigh
            // restarts the series walk.
            if (keyHigh >= 0) {
                return;
            }
        }
    }

    /**
     * Returns the exception it was given unchanged, without wrapping it.
     */
    private static RenderException passThrough(RenderException error) {
        return error;
    }

    // Decodes the encoded table entry selected by the key once and returns its index.
    private static int decodeIndex(long seed, long rndSeed) {
        // Folds the second seed into both its low and high bits before mixing. The top 18 bits of
        // the result pick the slot, which must lie from 0 to 6 to fit both cache arrays.
        long key = seed ^ (rndSeed << 48 | rndSeed);
        int index = (int) (key >>> 46);

        // Already decoded, so the cached string is reused.
        if (cache0[index] != null)
            return index;

        Object o = cache1[index];

        // A slot that already holds a resolved Class, Field or Method is not decoded again.
        if (!(o instanceof String))
            return index;

        int offset;
        // Six key bits pick a per-entry offset through this fixed table.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: offset = 52; break;
            case 1: offset = 30; break;
            case 2: offset = 13; break;
            case 3: offset = 3; break;
            case 4: offset = 46; break;
            case 5: offset = 34; break;
            case 6: offset = 41; break;
            case 7: offset = 26; break;
            case 8: offset = 12; break;
            case 9: offset = 58; break;
            case 10: offset = 38; break;
            case 11: offset = 56; break;
            case 12: offset = 59; break;
            case 13: offset = 5; break;
            case 14: offset = 7; break;
            case 15: offset = 10; break;
            case 16: offset = 21; break;
            case 17: offset = 31; break;
            case 18: offset = 1; break;
            case 19: offset = 60; break;
            case 20: offset = 6; break;
            case 21: offset = 18; break;
            case 22: offset = 35; break;
            case 23: offset = 9; break;
            case 24: offset = 28; break;
            case 25: offset = 54; break;
            case 26: offset = 0; break;
            case 27: offset = 36; break;
            case 28: offset = 39; break;
            case 29: offset = 19; break;
            case 30: offset = 32; break;
            case 31: offset = 63; break;
            case 32: offset = 42; break;
            case 33: offset = 47; break;
            case 34: offset = 37; break;
            case 35: offset = 23; break;
            case 36: offset = 24; break;
            case 37: offset = 48; break;
            case 38: offset = 40; break;
            case 39: offset = 20; break;
            case 40: offset = 33; break;
            case 41: offset = 45; break;
            case 42: offset = 4; break;
            case 43: offset = 14; break;
            case 44: offset = 51; break;
            case 45: offset = 62; break;
            case 46: offset = 8; break;
            case 47: offset = 29; break;
            case 48: offset = 49; break;
            case 49: offset = 16; break;
            case 50: offset = 27; break;
            case 51: offset = 44; break;
            case 52: offset = 53; break;
            case 53: offset = 43; break;
            case 54: offset = 17; break;
            case 55: offset = 61; break;
            case 56: offset = 57; break;
            case 57: offset = 25; break;
            case 58: offset = 15; break;
            case 59: offset = 55; break;
            case 60: offset = 2; break;
            case 61: offset = 22; break;
            case 62: offset = 50; break;
            default: offset = 11; break;
        }

        int[] base = new int[6];
        for (int i = 0; i < 6; i++) {
            // Builds six 7-bit deltas from the key, each minus the offset and wrapped modulo 128.
            // A field of 3 with offset 10 gives −7, which wraps to 121.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0)
                value += 128;
            base[i] = value;
        }

        char[] chars = ((String) o).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int delta = base[i % base.length];
            // A zero delta stops decoding at that character, leaving the rest of the string as
            // stored.
            if (delta == 0) break;
            chars[i] ^= delta;
        }

        // The decoded name is kept in cache0 while cache1 keeps the encoded entry until a resolver
        // replaces it.
        cache0[index] = new String(chars);
        return index;
    }

    /**
     * Decoded strings, one slot per encoded entry; null until decodeIndex fills the slot.
     */
    private static final String[] cache0 = new String[7];

    /**
     * Holds each entry first as its encoded string, then as the Class, Field or Method resolved
     * from it, so later lookups skip decoding and reflection.
     */
    private static final Object[] cache1 = new Object[7];

    static {
        // Static initializers run in textual order, so the two arrays above already exist when
        // this fills them, before any decodeIndex call.
        initEncoded();
    }

    private static void initEncoded() {
        cache1[0] = "";
        cache1[1] = "";
        cache1[2] = "";
        cache1[3] = "";
        cache1[4] = "";
        cache1[5] = "";
        cache1[6] = "";
    }

    /**
     * Loads the class named by the decoded entry once and stores the Class in cache1, so later
     * calls return it directly.
     */
    private static Class resolveClass(long seed, long seed1) {
        int i = decodeIndex(seed, seed1);
        Object o = cache1[i];
        Class k;
        try {
            if (o instanceof String) {
                k = Class.forName(cache0[i]);
                cache1[i] = k;
                return k;
            }
        } catch (Exception ex) {
            // Any loading failure becomes an unchecked RuntimeException carrying only the original
            // exception's text.
            throw new
                    RuntimeException(ex.toString());
        }
        k = (Class) o;
        return k;
    }

    /**
     * Matches the field name and the exact declared type, and searches only this class's own
     * fields, without its supertypes.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fs = owner.getDeclaredFields();
        for (Field f : fs) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }

        return null;
    }

    /**
     * Depth-first over a type and the interfaces it extends; the first match found wins.
     */
    private static Field findInterfaceField
            (Class owner, String name, Class type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) {
            return f;
        }

        Class[] ifs = owner.getInterfaces();
        if (ifs != null) {
            for (int i=0; i < ifs.length; i++) {
                f = findInterfaceField(ifs[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    /**
     * The decoded entry holds three parts split by char code 8: a base-36 class key for the owner,
     * the field name, and a base-36 class key for the field type.
     */
    private static Field resolveField(long seed, long seed1) {
        int i = decodeIndex(seed, seed1);
        Object o = cache1[i];
        if (o instanceof String) {
            String s = cache0[i];
            int pos = s.indexOf(8);
            Class owner = resolveClass(Long.parseLong(s.substring(0, pos), 36), 0L);
            pos++;
            int pos1 = s.indexOf(8, pos);
            String fieldName = s.substring(pos, pos1);
            pos1++;
            Class type = resolveClass(Long.parseLong(s.substring(pos1), 36), 0L);
            Class c = owner;
            // Walks the owner's superclasses, checking each class's own fields and then its
            // interfaces, until a match or java.lang.Object.
            while (true) {
                Field f = findDeclaredField(c, fieldName, type);
                if (f != null) {
                    cache1[i] = f;
                    return f;
                }

                Class[] ifs = c.getInterfaces();
                if (ifs != null) {
                    for (int j2=0; j2 < ifs.length; j2++) {
                        f = findInterfaceField(ifs[j2], fieldName, type);
                        if (f != null) {
                            cache1[i] = f;
                            return f;
                        }
                    }
                }

                // No match by java.lang.Object ends the search with a RuntimeException naming the
                // owner, the type and the field.
                if (c.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(owner.getName());
                    sb.append(' ');
                    sb.append(type.getName());
                    sb.append(' ');
                    sb.append(fieldName);
                    throw new RuntimeException(sb.toString());
                }

                c = c.getSuperclass();
                // Types without a superclass continue the search from the class resolved from this
                // fixed key.
                if (c == null) {
                    c = resolveClass(304198348443405L, 0L);
                }
            }
        }
        return (Field) o;
    }

    /**
     * A match needs the same name and return type and the identical parameter classes in order;
     * assignable types do not count.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class retType, int paramCount,
            Class[] paramType) {

        Method[] fs = owner.getDeclaredMethods();
        for (Method m : fs) {
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class[] paramTs = m.getParameterTypes();
                if (paramTs.length == paramCount) {
                    boolean matches = true;
                    for (int i=0; i < paramCount; i++) {
                        if (paramTs[i] != paramType[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return m;
                    }
                }
            }
        }

        return null;
    }

    private static Method findInterfaceMethod(Class owner, String name, Class retType, int paramCount,
            Class[] paramType) {
        Method m = findDeclaredMethod(owner, name, retType, paramCount, paramType);
        if (m != null) {
            return m;
        }

        Class[] ifs = owner.getInterfaces();
        if (ifs != null) {
            for (int i=0; i < ifs.length; i++) {
                m = findInterfaceMethod(ifs[i], name, retType, paramCount, paramType);
                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Resolves a method entry: owner key, name, then type keys, each followed by char code 8. The
     * last key is the return type and the others are parameters.
     */
    private static Method resolveMethod(long seed, long seed1) {
        int i = decodeIndex(seed, seed1);
        Object o = cache1[i];
        if (o instanceof String) {
            String s = cache0[i];
            int pos = s.indexOf(8);
            Class owner = resolveClass(Long.parseLong(s.substring(0, pos), 36), 0L);
            pos++;
            int pos1 = s.indexOf(8, pos);
            String methodName = s.substring(pos, pos1);
            int typeCount = -1;
            int scan = pos1;
            // Counts separators after the name. With two type keys, each with its separator,
            // typeCount ends at 2, so paramCount is 1 and the second key is the return type.
            do {
                typeCount++;
                scan++;
            } while ((scan = s.indexOf(8, scan)) > -1);
            int paramCount;
            Class[] paramType = new Class[paramCount = typeCount - 1];
            Class retType = null;
            int start = pos1 + 1;
            // Every key is resolved, and retType ends as the last one; only the first paramCount
            // keys go into paramType.
            for (int i1 = 0; i1 < typeCount; i1++) {
                int end = s.indexOf(8, start);
                retType = resolveClass(Long.parseLong(s.substring(start, end), 36), 0L);
                if (i1 < paramCount) {
                    paramType[i1] = retType;
                }
                start = end + 1;
            }

            Class c = owner;
            // First pass: the methods each class declares, up the superclass chain to
            // java.lang.Object.
            while (true) {
                Method m = findDeclaredMethod(c, methodName, retType, paramCount, paramType);
                if (m != null) {
                    cache1[i] = m;
                    return m;
                }
                if (c.getName().
                        equals("java.lang.Object")) {
                    break;
                }
                if ((c = c.getSuperclass()) == null) {
                    resolveClass(304198348443405L, 0L);
                    break;
                }
            }

            Class[] ifs = null;
            Class cc = owner;
            // Second pass: the interfaces of the owner and each of its superclasses, searched
            // recursively, so class declarations take precedence over interface ones.
            while (true) {
                if ((ifs = cc.getInterfaces()) != null) {
                    for (int i1=0; i1 < ifs.length; i1++) {
                        Method m = findInterfaceMethod(ifs[i1], methodName, retType, paramCount, paramType);
                        if (m != null) {
                            cache1[i] = m;
                            return m;
                        }
                    }
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cc = cc.getSuperclass()) == null) {
                    cc = resolveClass(304198348443405L, 0L);
                }
            }

            // Neither pass matched, so a RuntimeException names the owner, the return type, the
            // method name and the parameter types.
            StringBuffer sb = new
                    StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(retType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');
            for (int i1=0; i1 < paramCount; i1++) {
                sb.append(paramType[i1].getName());
                if (i1+1 < paramCount) {
                    sb.append("");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) o;
    }

    private static MethodHandle findTarget(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
            MethodType type, long xorSeed, long clsSeed) {
        // The first char of the call-site name picks the handle kind: codes 240, 233, 68 and 196
        // select a field handle, and any other code selects a method.
        char ch = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle target;
            if (ch != 240 && ch != 233 &&
                    ch != 68 && ch != 196) {
                method = resolveMethod(xorSeed, clsSeed);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt =
                        MethodType.methodType(
                                method.getReturnType(), method.getParameterTypes());

                // Code 108 gives a virtual handle and code 115 a static one; any other code gives
                // a special handle with the owner as caller class.
                if (ch == 108) {
                    target = caller.findVirtual(
                            owner, methodName, mt);
                } else if (ch == 115) {
                    target = caller.findStatic(
                            owner, methodName, mt);
                } else {
                    target = caller.findSpecial(
                            owner, methodName, mt, owner);
                }
            } else {
                field = resolveField(xorSeed, clsSeed);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                // The four field codes map in order to instance getter, instance setter, static
                // getter and static setter.
                if (ch == 240) {
                    target = caller.findGetter(
                            owner, fieldName, fieldType);
                } else if (ch == 233) {
                    target = caller.findSetter(
                            owner, fieldName, fieldType);
                } else if (ch == 68) {
                    target = caller.findStaticGetter(
                            owner, fieldName, fieldType);
                } else {
                    target = caller.findStaticSetter(
                            owner, fieldName, fieldType);
                }
            }

            // Inserts two ignored long parameters before the last two positions, so the handle
            // accepts the two trailing key arguments every call site passes.
            return MethodHandles.dropArguments(
                    target, type.parameterCount() - 2,
                    long.class, long.class);
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException that includes the exception's class
            // name, the resolved member if there was one, and its text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().
                    getName());
            sb.append("");
            sb.append(field != null ? field.toString() :
                    (method != null ? method.toString() : " null "));
            sb.append("");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on a call site's first invocation. It reads the last two arguments as seeds, resolves
     * the member and installs it as the site's target, so later calls go straight to it.
     */
    private static Object bootstrapFieldOrMethod(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
            MethodType type, Object[] args) {
        try {
            long seed = (Long) args[args.length - 2];
            long classSeed = (Long) args[args.length - 1];
            MethodHandle target = findTarget(caller, callSite, name, type, seed, classSeed);
            // Casts the resolved handle to the site's exact type; a mismatch fails here instead of
            // on a later invokeExact.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // Completes the first call with the resolved handle. Because it accepts the trailing
            // longs, spreading all the arguments matches its arity.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Builds a mutable call site whose first target collects all call arguments into an array and
     * hands them to the linker handle, with caller, site, name and type inserted in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle target  = MethodHandles.insertArguments(
                    linkerHandle().asCollector(Object[].
                            class, type.parameterCount()), 0, caller, callSite, name, type);

            target = MethodHandles.explicitCastArguments(target, type);

            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + ("") +
                    name + "" + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased, so any Throwable is thrown without being declared; the return
        // type lets callers write throw rethrow(e).
        throw (T)t;
    }

    /**
     * Slot 0 caches the call site for the guard lookup; it is linked on first use with a (long,
     * long) to String type.
     */
    private static String resolveGuard(long key, long state) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        guardType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the slot, so every later call throws the same
                // error instead of retrying.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the site's type to match guardType exactly, so the argument and
            // result types here must not change.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, state);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the static handle used to bootstrap call sites; a reflection failure is turned
     * into a LinkageError and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ScatterPainter.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Standard bootstrap signature: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class[]{
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class
                }
        );
    }

    private static MethodType guardType() {
        return MethodType.methodType(
                String.class,
                new Class[]{
                        long.class,
                        long.class
                }
        );
    }

    // Every exception pass-through site links lazily through its own cell.
    private static RenderException linkRethrow(int cell, RenderException cause, long key, long state) {
        CallLinkage linked = CallLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        rethrowType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            // The site's result is returned for the caller to throw; if the site itself throws,
            // CallLinkage.pass rethrows it unchanged.
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(cause, key, state);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static RenderException rethrowLogCheck(RenderException cause, long key, long state) {
        return linkRethrow(2, cause, key, state);
    }

    /**
     * Shared call-site type for all rethrow sites: the cause plus the two long keys, returning a
     * RenderException.
     */
    private static MethodType rethrowType() {
        return MethodType.methodType(
                RenderException.class,
                new Class[]{
                        RenderException.class,
                        long.class,
                        long.class
                }
        );
    }

    private static RenderException rethrowVisibility(RenderException cause, long key, long state) {
        return linkRethrow(3, cause, key, state);
    }

    private static RenderException rethrowVisibilityAgain(RenderException cause, long key, long state) {
        return linkRethrow(4, cause, key, state);
    }

    private static RenderException rethrowXLog(RenderException cause, long key, long state) {
        return linkRethrow(5, cause, key, state);
    }

    private static RenderException rethrowYRead(RenderException cause, long key, long state) {
        return linkRethrow(6, cause, key, state);
    }

    private static RenderException rethrowNaNCheck(RenderException cause, long key, long state) {
        return linkRethrow(7, cause, key, state);
    }

    private static RenderException rethrowYReread(RenderException cause, long key, long state) {
        return linkRethrow(8, cause, key, state);
    }

    private static RenderException rethrowXSpan(RenderException cause, long key, long state) {
        return linkRethrow(9, cause, key, state);
    }

    private static RenderException rethrowYSpan(RenderException cause, long key, long state) {
        return linkRethrow(10, cause, key, state);
    }

    private static RenderException rethrowSizeCheck(RenderException cause, long key, long state) {
        return linkRethrow(11, cause, key, state);
    }

    private static RenderException rethrowDraw(RenderException cause, long key, long state) {
        return linkRethrow(12, cause, key, state);
    }

    private static RenderException rethrowLabel(RenderException cause, long key, long state) {
        return linkRethrow(13, cause, key, state);
    }

    private static RenderException rethrowValueLabel(RenderException cause, long key, long state) {
        return linkRethrow(14, cause, key, state);
    }

    private static RenderException rethrowDrawFailure(RenderException cause, long key, long state) {
        return linkRethrow(15, cause, key, state);
    }

    private static RenderException rethrowRange(RenderException cause, long key, long state) {
        return linkRethrow(16, cause, key, state);
    }

    /**
     * Slot 17 caches the handle that bootstrap installs as each site's first target; its type is
     * linkerType.
     */
    private static MethodHandle linkerHandle() {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, MethodHandles.lookup().findStatic(ScatterPainter.class, "",
                        linkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(17, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(17, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkerType() {
        return MethodType.methodType(
                Object.class,
                new Class[]{
                        MethodHandles.Lookup.class,
                        MutableCallSite.class,
                        String.class,
                        MethodType.class,
                        Object[].class
                }
        );
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced. The 18 slots are used
     * as 0 for the guard, 1 for the bootstrap handle, 2 to 16 for rethrow sites and 17 for the
     * linker.
     */
    private static final class CallLinkage {
        final Object value;
        final LinkageError error;

        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(18);

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when threads race, and the value read back
         * is whichever one won.
         */
        static CallLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is thrown again on every access, so a broken link fails the same way
         * each time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type. The result must be a CallSite
         * whose target type equals the requested MethodType in args[2].
         */
        static Object site(MethodHandle bots, Object... args) {
            try {
                Object value = bots.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                // Errors propagate as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(MethodHandle bots, Object... args) {
            try {
                if (bots.type().parameterCount() >= 2
                        && bots.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bots.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflection failure to the matching LinkageError subtype: an existing LinkageError
         * cause is returned as is, otherwise it is chosen by exception class with
         * IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow, so callers can write throw pass(t) for any Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
