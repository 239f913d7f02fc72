/*
 * Paints a radial gauge onto a Graphics2D and carries a static layer that resolves classes, fields
 * and methods lazily for dynamically linked call sites. paint splits its two key arguments into
 * sub-keys for slice and bounds helpers, fits a scaled chart rectangle into the area, fills up to
 * three ring ranges, draws tick dividers and labels, then draws each visible target's title, value
 * text and needle. decodeEntry maps a pair of longs to a slot of two parallel 13-entry tables, and
 * resolveClass, resolveField and resolveMethod turn the decoded text of that slot into reflective
 * objects cached back in resolvedRefs. bootstrap, invokeLinked and makeHandle build a
 * MutableCallSite whose first call resolves its target and relinks the site. CallSiteLinkage keeps
 * 34 write-once cells so each linkN helper, bootstrapHandle and invokeHandle builds its call site
 * or handle once and reuses it, or rethrows the stored LinkageError.
 */
package render.text;

import app.charts.builders.settings.PathSegment;
import app.builders.state.PaintState;
import app.builders.PaintTarget;
import app.errors.RenderException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RadialChartPainter<ST extends PaintState, S extends PaintTarget> extends ChartRenderer<ST, S> {

    /**
     * Settings taken from the context at construction; paint reads every geometry, color, font and
     * visibility option from this reference on each call rather than caching the values.
     */
    private final ST settings;

    /**
     * Fallback formatter used when a target has no value text and the settings give no pattern; a
     * percent instance multiplies by 100, so a value of 0.42 prints as 42% in the default locale.
     */
    private final NumberFormat percentFormat = DecimalFormat.getPercentInstance();

    /**
     * Parallel to decodedStrings: a slot starts as a String and is replaced by the Class, Field or
     * Method resolved from it, so a non-String entry means the slot is already resolved.
     */
    private static final Object[] resolvedRefs = new Object[13];
    /**
     * Decoded text per slot, filled once by decodeEntry; the index that decodeEntry computes must
     * fall in 0..12 or both array reads fail.
     */
    private static final String[] decodedStrings = new String[13];

    static {
        // Must run before any resolve method, because decodeEntry reads resolvedRefs slots without
        // checking them for null.
        initTables();
    }

    /**
     * Constructs a RadialChartPainter from the given chart context.
     * @param context Context.
     */
    RadialChartPainter(ChartContext<ST, S> context) {
        super(context);
        // The settings reference is fixed for the life of this painter, while the series map is
        // read through context on every paint.
        this.settings = context.getSettings();
    }

    /**
     * Draws a radial gauge: up to three colored ranges, optional tick dividers with labels,
     * and for every visible target its title, value text and needle.
     */
    @Override
    public void paint(int keyHigh, long keyLow, Graphics2D graphics) {
        // Joins keyHigh as the upper 32 bits with the low 32 bits of keyLow; the shift pair clears
        // keyLow's sign extension, so keyHigh 1 and keyLow -1 give 0x00000001FFFFFFFF instead of
        // -1.
        long key = ((long) keyHigh << 32) | (keyLow << 32 >>> 32);
        long sliceSalt = 0x0056a127a3a715L;
        // The salted key is cut into bits 32..63, bits 8..31 and bits 0..7, which are the three
        // values passed to SliceShapes.createSlice.
        int sliceKeyHigh = (int) ((key ^ sliceSalt) >>> 32);
        int sliceKeyMid = (int) (((key ^ sliceSalt) << 32) >>> 40);
        int sliceKeyLow = (int) (((key ^ sliceSalt) << 56) >>> 56);
        long boundsSalt = 0x00140a3b996a15L;
        // Here the salted key is cut into bits 32..63, bits 24..31 (narrowed to a byte when
        // passed) and bits 0..23, the argument triple used by every getBounds call below.
        int boundsKeyHigh = (int) ((key ^ boundsSalt) >>> 32);
        int boundsKeyMid = (int) ((((key ^ boundsSalt) << 32) >>> 56));
        int boundsKeyLow = (int) ((((key ^ boundsSalt) << 40) >>> 40));

        double scale = settings.getScale();
        // Half of the unused fraction, so the scaled chart stays centered: scale 0.8 gives offset
        // 0.1, a 10 percent inset on each side.
        double offset = (1 - scale) / 2.0;

        double areaWidth = getBounds(boundsKeyHigh, (byte) boundsKeyMid, boundsKeyLow).getWidth();
        double areaHeight = getBounds(boundsKeyHigh, (byte) boundsKeyMid, boundsKeyLow).getHeight();

        double minSide = Math.min(areaWidth, areaHeight);

        final double chartWidth = settings.isSquare() ? minSide : areaWidth;
        // Worked case: area at 0,0 sized 400x300, square on, scale 0.8 gives chart sides 300,
        // offset 0.1, so bounds become x 80, y 30, width 240, height 240.
        final double chartHeight = settings.isSquare() ? minSide : areaHeight;

        // Chart bounds, centered in the available area and scaled
        final Rectangle2D.Double bounds = new Rectangle2D.Double(
                getBounds(boundsKeyHigh, (byte) boundsKeyMid, boundsKeyLow).getX() + areaWidth / 2.0 - chartWidth / 2.0 + chartWidth * offset,
                getBounds(boundsKeyHigh, (byte) boundsKeyMid, boundsKeyLow).getY() + areaHeight / 2.0 - chartHeight / 2.0 + chartHeight * offset,
                chartWidth * scale,
                chartHeight * scale
        );

        boolean renderNumbers = settings.isShowTickLabels();

        // Degrees covered by the whole gauge; every tick position, range bound and target value is
        // a fraction of this sweep, with 0 at the start and 1 at the end.
        double sweepAngle = settings.getSweepAngle();

        // Fraction of the radius taken by the ring; the inner edge sits at radius times (1 -
        // ringThickness), so 0.2 leaves the inner 80 percent free for labels and the needle.
        double ringThickness = settings.getRingThickness();
        // Pixels subtracted from each radius before the ring factor is applied, pulling tick
        // labels inward from the ring's inner edge.
        int labelPadding = settings.getLabelPadding();

        // Tick positions
        final double[] tickPositions = settings.getTickPositions();
        // tickLabels is indexed with the same counter as tickPositions, so when labels are shown
        // it needs at least tickCount entries.
        final int tickCount = tickPositions.length;

        // Tick labels and range bounds
        final String[] tickLabels = settings.getTickLabels();
        // Index 0, 1 and 2 of the start, end and color arrays describe one range each, so the
        // three arrays must stay the same length and order.
        final double[] rangeStarts = {
                settings.getFirstRangeStart(),
                settings.getSecondRangeStart(),
                settings.getThirdRangeStart()
        };

        final double[] rangeEnds = {
                settings.getFirstRangeEnd(),
                settings.getSecondRangeEnd(),
                settings.getThirdRangeEnd()
        };

        // Colors for the ranges
        final Color[] chartColors = {
                settings.getFirstRangeColor(),
                settings.getSecondRangeColor(),
                settings.getThirdRangeColor()
        };

        // Angle in degrees, counterclockwise from the positive x axis, where fraction 0 lies; with
        // sweep 270 this is 225 (lower left) and fraction 1 lands at -45 (lower right), leaving
        // the gap centered at the bottom.
        double startAngle = sweepAngle / 2.0 + 90.0;

        // Ranges are painted in array order, so a later range overlapping an earlier one covers
        // it.
        for (int range = 0; range < chartColors.length; range++) {

            double position = rangeStarts[range];
            double end = rangeEnds[range];

            // Skip empty, reversed or negative ranges
            if (end <= position || end < 0 || position < 0) {
                continue;
            }

            // Converts the start fraction to degrees and the range length to an arc size; sweep
            // 270 with range 0.25..0.5 gives finalAngle 157.5 and extent 67.5, so the slice spans
            // 90 to 157.5 degrees.
            double finalAngle = startAngle - (position * sweepAngle);
            double extent = (end - position) * sweepAngle;

            // The arc starts at the range end and runs counterclockwise back to the range start,
            // so the extent passed is always positive.
            Shape slice = SliceShapes.createSlice(sliceKeyHigh, sliceKeyMid, bounds, ringThickness, finalAngle - extent, extent, (byte) sliceKeyLow);
            graphics.setColor(chartColors[range]);
            graphics.fill(slice);
            // The outline uses whatever stroke the Graphics2D holds at this point, because the
            // tick stroke is set only afterwards.
            graphics.draw(slice);
        }

        // Calculate radii
        double radiusX = bounds.getWidth() / 2.0;
        // Separate horizontal and vertical radii let non-square bounds turn the gauge into an
        // ellipse; every point below is scaled by both.
        double radiusY = bounds.getHeight() / 2.0;

        // Center of the chart
        double centerX = bounds.getX() + radiusX;
        double centerY = bounds.getY() + radiusY;

        // Draw slice dividers
        if (tickCount > 0 && settings.isShowTicks()) {
            // Color and stroke are set here and again inside the loop, because drawing a label
            // switches the color to the text color before the next divider.
            graphics.setColor(settings.getTickColor());
            graphics.setStroke(settings.getTickStroke());

            for (int i = 0; i < tickCount; i++) {
                // Calculate angle for this slice divider (in radians)
                double angleRadians = Math.toRadians(-tickPositions[i] * sweepAngle + sweepAngle / 2.0 + 90);

                // Calculate divider endpoints
                double outerX = centerX + Math.cos(angleRadians) * radiusX;
                // The sine term is subtracted because Java2D's y axis grows downward, so positive
                // angles move up the screen.
                double outerY = centerY - Math.sin(angleRadians) * radiusY;

                // Inner end of the divider on the ring's inner edge; ringThickness 1 would
                // collapse this point onto the center.
                double innerX = centerX + Math.cos(angleRadians) * radiusX * (1 - ringThickness);
                double innerY = centerY - Math.sin(angleRadians) * radiusY * (1 - ringThickness);

                Line2D.Double divider = new Line2D.Double(innerX, innerY, outerX, outerY);

                graphics.setColor(settings.getTickColor());
                graphics.setStroke(settings.getTickStroke());
                graphics.draw(divider);

                // The divider is already drawn, so turning labels off only skips the text for this
                // tick.
                if (!renderNumbers) continue;

                String numberText = tickLabels[i];
                if (numberText == null || numberText.isEmpty()) continue;

                // Identity transform, antialiasing on and fractional metrics off; the outline is
                // built at the origin with the baseline at y 0, so its bounds give the size used
                // for alignment.
                FontRenderContext frc = new FontRenderContext(null, true, false);
                // The glyphs are filled as a shape, so the label font given here decides their
                // look; the font set on graphics further down does not change them.
                Shape textShape = new TextLayout(numberText, settings.getLabelFont(), frc).getOutline(null);
                Rectangle2D textBounds = textShape.getBounds2D();

                double textWidth = textBounds.getWidth();
                double textHeight = textBounds.getHeight();

                double textX = 0;
                double textY = 0;

                // Align the label according to the side of the gauge it sits on
                if (!(tickPositions[i] < 0.49)) {
                    if (tickPositions[i] > 0.51) {
                        textX = -textWidth;
                    } else {
                        textX = -textWidth / 2.0;
                        textY = textHeight / 2.0;
                    }
                }

                // Anchor lies inside the ring: radius 120, padding 10 and thickness 0.2 put it
                // (120 - 10) * 0.8 = 88 pixels from the center.
                double anchorX = centerX + Math.cos(angleRadians) * (radiusX - labelPadding) * (1 - ringThickness);
                double anchorY = centerY - Math.sin(angleRadians) * (radiusY - labelPadding) * (1 - ringThickness);

                textX = anchorX + textX;
                // The outline sits mostly above its baseline, so adding half its height moves the
                // label's middle near the anchor instead of its bottom.
                textY = anchorY + textY + (textHeight / 2.0);

                graphics.setColor(settings.getTextColor());
                graphics.setFont(settings.getValueFont());

                // The translation is undone after each fill so the next divider, label or needle
                // is not drawn shifted.
                var oldTransform = graphics.getTransform();
                var transform = new AffineTransform();
                transform.translate(textX, textY);
                graphics.transform(transform);
                graphics.fill(textShape);

                graphics.setTransform(oldTransform);
            }
        }

        // Draw every visible target
        for (S target : context.getSeries().values()) {

            // Hidden targets draw nothing, neither text nor needle.
            if (!target.isVisible()) continue;

            if (settings.isShowTitle() && target.getTitle() != null && !target.getTitle().isEmpty()) {
                // Render the title
                FontRenderContext frc = new FontRenderContext(null, true, false);
                Shape textShape = new TextLayout(target.getTitle(), settings.getLabelFont(), frc).getOutline(null);
                Rectangle2D textBounds = textShape.getBounds2D();

                double textWidth = textBounds.getWidth();
                double textHeight = textBounds.getHeight();

                double textX = centerX - textWidth / 2.0;
                // The title is centered horizontally and placed half a radius above the center,
                // between the center and the top of the ring.
                double textY = centerY - radiusY / 2.0 + textHeight / 2.0;

                graphics.setColor(settings.getTextColor());
                graphics.setFont(settings.getLabelFont());

                var oldTransform = graphics.getTransform();
                var transform = new AffineTransform();
                transform.translate(textX, textY);
                graphics.transform(transform);
                graphics.fill(textShape);
                graphics.setTransform(oldTransform);
            }

            // Same fraction scale as the tick positions; it feeds both the value text and the
            // needle angle, and values outside 0..1 point the needle past the ends of the sweep.
            double percentage = target.getValue();

            // Draw the value text
            if (settings.isShowValue()) {
                String chartNumberText = target.getValueText();
                // Text precedence is the target's own value text, then a new DecimalFormat built
                // from the settings pattern, then the shared percent formatter; pattern 0.0 turns
                // 0.42 into 0.4.
                if (chartNumberText == null) {
                    chartNumberText = settings.getValueFormat() != null
                            ? new DecimalFormat(settings.getValueFormat()).format(percentage)
                            : percentFormat.format(percentage);
                }

                // An explicitly empty value text suppresses the value label while the needle is
                // still drawn.
                if (!chartNumberText.isEmpty()) {
                    // Center the text below the center of the chart
                    FontRenderContext frc = new FontRenderContext(null, true, false);
                    Shape textShape = new TextLayout(chartNumberText, settings.getValueFont(), frc).getOutline(null);
                    Rectangle2D textBounds = textShape.getBounds2D();

                    double textWidth = textBounds.getWidth();
                    double textHeight = textBounds.getHeight();

                    double textX = centerX - textWidth / 2.0;
                    // Placed half a radius below the center, mirroring the title above it.
                    double textY = centerY + radiusY / 2.0 - textHeight / 2.0;

                    graphics.setColor(settings.getTextColor());
                    // As with the title, the filled outline already carries the value font chosen
                    // above; the font set here does not change the glyphs.
                    graphics.setFont(settings.getLabelFont());

                    var oldTransform = graphics.getTransform();
                    var transform = new AffineTransform();
                    transform.translate(textX, textY);
                    graphics.transform(transform);
                    graphics.fill(textShape);
                    graphics.setTransform(oldTransform);
                }
            }

            // Uses the same angle mapping as ticks and ranges, so a value equal to a tick position
            // points exactly along that divider.
            double angleDegreesNeedle = -percentage * sweepAngle + sweepAngle / 2.0 + 90;

            double angleRadians = Math.toRadians(angleDegreesNeedle);

            // needleLength scales the tip distance as a fraction of the radius, needleWidth is an
            // angle offset in degrees for the two base points, and needleBase is their distance as
            // a fraction of the tip distance.
            double radiusScale = settings.getNeedleLength();
            double width = settings.getNeedleWidth();
            double depth = settings.getNeedleBase();

            double tipX = centerX + Math.cos(angleRadians) * (radiusX * radiusScale);
            // Tip position, also used as the anchor of the needle label.
            double tipY = centerY - Math.sin(angleRadians) * (radiusY * radiusScale);

            // Create the path
            Path2D.Double p = new Path2D.Double();

            // Label text follows the same precedence as the value text; drawLabel receives the
            // path before any segment is added and a point 10 pixels below the tip.
            if (settings.isShowNeedleLabel()) {
                String needleText = target.getValueText();
                if (needleText == null) {
                    needleText = settings.getValueFormat() != null
                            ? new DecimalFormat(settings.getValueFormat()).format(percentage)
                            : percentFormat.format(percentage);
                }
                context.textRenderer.drawLabel(p, tipX, tipY + 10.0, 0.0, needleText);
            }
            // Every needle starts at the chart center, so the finished path is a four-point
            // outline: center, one base point, tip, other base point.
            p.moveTo(centerX, centerY);

            // Each row is an angle offset in degrees and a length fraction; angle 90, width 5,
            // base 0.1 and length 0.9 give points at 95 degrees and 0.09 radius, the tip at 90
            // degrees and 0.9 radius, and 85 degrees and 0.09 radius.
            double[][] relativePath = {
                    {-width, depth},
                    {0, 1},
                    {width, depth}
            };

            // Draw the needle
            for (double[] point : relativePath) {
                double angleOffsetDegrees = point[0];
                double actualLength = point[1] * radiusScale;

                // The offset is subtracted, so the first row with -width lands counterclockwise of
                // the needle and the last row clockwise of it.
                angleOffsetDegrees = angleDegreesNeedle - angleOffsetDegrees;
                angleRadians = Math.toRadians(angleOffsetDegrees);

                double pX = centerX + Math.cos(angleRadians) * (radiusX * actualLength);
                double pY = centerY - Math.sin(angleRadians) * (radiusY * actualLength);

                p.lineTo(pX, pY);
            }
            // Closing returns from the last base point to the center, completing the outline
            // before fill and draw.
            p.closePath();

            graphics.setColor(target.getFillColor());
            graphics.fill(p);
            graphics.setColor(target.getOutlineColor());
            // The outline color is drawn over the fill with the stroke left by the tick code or
            // the caller, when tick drawing was skipped.
            graphics.draw(p);
        }
    }

    /**
     * Returns the given exception unchanged.
     */
    private static RenderException sameException(RenderException exception) {
        return exception;
    }

    /**
     * Decodes the table entry selected by the key pair once and caches it.
     */
    private static int decodeEntry(long encrypted, long seed) {
        // The seed is copied into bit 48 upward and into the low bits before the XOR; resolveClass
        // passes seed 0, so there the key is the encrypted value itself.
        long key = encrypted ^ ((seed << 48) | seed);
        // The top 18 bits select the slot, so callers must supply pairs whose result lies in
        // 0..12.
        int index = (int)(key >>> 46);
        // A slot is decoded at most once; later calls only return its index.
        if (decodedStrings[index] != null) return index;

        Object cached = resolvedRefs[index];
        // A slot that already holds a Class, Field or Method, or was preset by initTables, needs
        // no decoding.
        if (!(cached instanceof String)) return index;

        int shift;
        // Bits 42..47 pick one of 64 fixed shift values; only the low 7 bits of the chosen value
        // are used below.
        switch((int)((key >>> 42) & 63)) {
            case 0: shift = 0x0032; break;
            case 1: shift = 0x003c; break;
            case 2: shift = 0x002a; break;
            case 3: shift = 0x0000; break;
            case 4: shift = 0x0012; break;
            case 5: shift = 0x0035; break;
            case 6: shift = 0x001e; break;
            case 7: shift = 0x003d; break;
            case 8: shift = 0x002d; break;
            case 9: shift = 0x0028; break;
            case 10: shift = 0x0021; break;
            case 11: shift = 0x0027; break;
            case 12: shift = 0x0011; break;
            case 13: shift = 0x0017; break;
            case 14: shift = 0x000f; break;
            case 15: shift = 0x0004; break;
            case 16: shift = 0x003f; break;
            case 17: shift = 0x0031; break;
            case 18: shift = 0x001d; break;
            case 19: shift = 0x0024; break;
            case 20: shift = 0x001f; break;
            case 21: shift = 0x000b; break;
            case 22: shift = 0x0033; break;
            case 23: shift = 0x0007; break;
            case 24: shift = 0x003b; break;
            case 25: shift = 0x0008; break;
            case 26: shift = 0x0015; break;
            case 27: shift = 0x0029; break;
            case 28: shift = 0x0036; break;
            case 29: shift = 0x001b; break;
            case 30: shift = 0x0039; break;
            case 31: shift = 0x003a; break;
            case 32: shift = 0x001c; break;
            case 33: shift = 0x0014; break;
            case 34: shift = 0x0003; break;
            case 35: shift = 0x0013; break;
            case 36: shift = 0x002b; break;
            case 37: shift = 0x0009; break;
            case 38: shift = 0x003e; break;
            case 39: shift = 0x0037; break;
            case 40: shift = 0x002e; break;
            case 41: shift = 0x0001; break;
            case 42: shift = 0x0022; break;
            case 43: shift = 0x0030; break;
            case 44: shift = 0x0020; break;
            case 45: shift = 0x0002; break;
            case 46: shift = 0x0023; break;
            case 47: shift = 0x0025; break;
            case 48: shift = 0x0038; break;
            case 49: shift = 0x000a; break;
            case 50: shift = 0x0016; break;
            case 51: shift = 0x000c; break;
            case 52: shift = 0x0010; break;
            case 53: shift = 0x0026; break;
            case 54: shift = 0x0005; break;
            case 55: shift = 0x0034; break;
            case 56: shift = 0x0006; break;
            case 57: shift = 0x0018; break;
            case 58: shift = 0x001a; break;
            case 59: shift = 0x0019; break;
            case 60: shift = 0x002c; break;
            case 61: shift = 0x000e; break;
            case 62: shift = 0x002f; break;
            default: shift = 0x000d;
        }
        int[] mask = new int[6];
        for (int i = 0; i < mask.length; i++) {
            // Six 7-bit fields of the key, from bits 35..41 down to bits 0..6, each reduced by the
            // shift modulo 128; field 5 with shift 10 gives -5, wrapped to 123.
            int value = (int)((key >>> (7 * (5 - i))) & 127) - (shift & 127);
            if (value < 0) value += 128;
            mask[i] = value;
        }
        char[] data = ((String)cached).toCharArray();
        for (int i = 0; i < data.length; i++) {
            // The six values are XORed into the characters in turn; the first position whose value
            // is 0 stops the loop, leaving that character and all later ones unchanged.
            if (mask[i % mask.length] == 0) break;
            data[i] ^= mask[i % mask.length];
        }
        // Decoding is not synchronized; two threads racing on the same slot compute the same text
        // from the same inputs, so the last write stores an equal value.
        decodedStrings[index] = new String(data);
        return index;
    }

    /**
     * Fills every slot before first use; all slots hold String values except slot 6, which is
     * preset to a Class with its decoded text, so resolveClass returns it without loading
     * anything.
     */
    private static void initTables() {
        resolvedRefs[0] = "";
        resolvedRefs[1] = "";
        resolvedRefs[2] = "";
        resolvedRefs[3] = "";
        resolvedRefs[4] = "";
        resolvedRefs[5] = "";
        resolvedRefs[6] = void.class;
        decodedStrings[6] = "java/lang/Void";
        resolvedRefs[7] = "";
        resolvedRefs[8] = "";
        resolvedRefs[9] = "";
        resolvedRefs[10] = "";
        resolvedRefs[11] = "";
        resolvedRefs[12] = "";
    }

    /**
     * Resolves a slot to a class via Class.forName on its decoded text and caches the Class in
     * place of the String.
     */
    private static Class resolveClass(long encrypted, long seed) {
        int index = decodeEntry(encrypted, seed);
        Object cached = resolvedRefs[index];
        try {
            if (cached instanceof String) {
                cached = Class.forName(decodedStrings[index]);
                resolvedRefs[index] = cached;
            }
        } catch(Exception e) {
            // Any loading failure becomes a RuntimeException that keeps only the original
            // exception's text, not the exception as its cause.
            throw new RuntimeException(e.toString());
        }
        return (Class)cached;
    }

    /**
     * Matches only fields declared directly on owner, of any access, with equal name and the
     * identical type object; returns null when none match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Searches owner, then its interfaces depth first in declaration order, returning the first
     * match or null.
     */
    private static Field findInterfaceField(Class owner, String name, Class type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) return f;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces == null) return null;

        for (int i=0; i<interfaces.length; i++) {
            f = findInterfaceField(interfaces[i], name, type);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * The decoded text holds an owner id, the field name and a type id, separated by character
     * code 8; ids are base-36 longs, so 1z reads as 71, resolved through resolveClass with seed 0.
     */
    private static Field resolveField(long encrypted, long seed) {
        int index = decodeEntry(encrypted, seed);
        Object cached = resolvedRefs[index];
        if (cached instanceof String) {
            String s = decodedStrings[index];
            int start = 0;
            int end;
            end = s.indexOf(8, start);
            Class owner = resolveClass(Long.parseLong(s.substring(start, end), 36), 0);
            start = end + 1;
            end = s.indexOf(8, start);
            String name = s.substring(start, end);
            start = end + 1;
            Class type = resolveClass(Long.parseLong(s.substring(start), 36), 0);
            Class targetClass = owner;
            Field f = null;
            // Each level checks declared fields, then the interface tree, then moves to the
            // superclass; reaching java.lang.Object without a match throws a RuntimeException
            // naming owner, type and field.
            while (true) {
                f = findDeclaredField(targetClass, name, type);
                if (f != null) break;

                Class[] interfaces = targetClass.getInterfaces();
                if (interfaces != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        f = findInterfaceField(interfaces[i], name, type);
                        if (f != null) break;
                    }
                }
                if (f != null) break;

                if (targetClass.getName().equals("java.lang.Object")) {
                    StringBuffer sbuf = new StringBuffer();
                    sbuf.append("NoSuchFieldException");
                    sbuf.append(" in ");
                    sbuf.append(owner.getName());
                    sbuf.append(' ');
                    sbuf.append(type.getName());
                    sbuf.append(' ');
                    sbuf.append(name);
                    throw new RuntimeException(sbuf.toString());
                }
                targetClass = targetClass.getSuperclass();
                // A null superclass, as for an interface owner, continues the walk from the class
                // that resolveClass returns for a fixed id.
                if (targetClass == null) targetClass = resolveClass(609088143434329L, 0);
            }
            // The Field replaces the String in the slot, so the next call skips parsing and
            // searching.
            cached = resolvedRefs[index] = f;
        }
        return (Field)cached;
    }

    /**
     * Matches only methods declared directly on owner by name, identical return type, parameter
     * count and identical parameter types; the labeled continue moves to the next method on the
     * first parameter mismatch.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int numParams, Class[] params) {
        Method[] methods = owner.getDeclaredMethods();
        search:
        for (Method m : methods) {
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != returnType) continue;
            Class[] p = m.getParameterTypes();
            if (p.length != numParams) continue;
            for (int i=0; i<numParams; i++) if (p[i] != params[i]) continue search;
            return m;
        }
        return null;
    }

    /**
     * Depth-first search over owner and its interfaces, returning the first match or null.
     */
    private static Method findInterfaceMethod(Class owner, String name, Class returnType, int numParams, Class[] params) {
        Method f = findDeclaredMethod(owner, name, returnType, numParams, params);
        if (f != null) return f;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces == null) return null;

        for (int i=0; i<interfaces.length; i++) {
            f = findInterfaceMethod(interfaces[i], name, returnType, numParams, params);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * The decoded text is owner id, name, then one or more type ids, each followed by character
     * code 8; all but the last id are parameter types and the last is the return type.
     */
    private static Method resolveMethod(long encrypted, long seed) {
        int index = decodeEntry(encrypted, seed);
        Object cached = resolvedRefs[index];
        if (cached instanceof String) {
            String s = decodedStrings[index];
            int start = 0;
            int end = -1, next = -1;
            end = s.indexOf(8, start);
            Class owner = resolveClass(Long.parseLong(s.substring(start, end), 36), 0);
            start = end + 1;
            end = s.indexOf(8, start);
            String name = s.substring(start, end);
            int numParams = -1;
            next = end;
            // Counts the separators after the name, which equals the number of type ids; three ids
            // give numParams 3 and a two-element params array.
            do {
                numParams++;
                next++;
            } while ((next = s.indexOf(8, next)) > -1);
            Class[] params = new Class[numParams - 1];
            Class returnType = null;
            start = end + 1;
            // Every id, including the last, is read up to its trailing separator, so text without
            // a final separator makes substring fail.
            for (int i=0; i<numParams; i++) {
                end = s.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(s.substring(start, end), 36), 0);
                if (i < params.length) params[i] = returnType;
                start = end + 1;
            }
            Class targetClass = owner;
            Method m = null;
            // First pass walks owner and its superclasses looking only at declared methods; a null
            // superclass calls resolveClass with a fixed id and ends this pass.
            while (true) {
                m = findDeclaredMethod(targetClass, name, returnType, numParams - 1, params);
                if (m != null) break;
                if (targetClass.getName().equals("java.lang.Object")) break;
                targetClass = targetClass.getSuperclass();
                if (targetClass == null) {
                    resolveClass(609088143434329L, 0);
                    break;
                }
            }
            // A method found in the first pass is cached in the slot and returned without
            // searching interfaces.
            if (m != null) {
                return (Method)(resolvedRefs[index] = m);
            }
            // Second pass searches the interface trees of owner and each superclass, caching and
            // returning the first match; when none is found the exception lists owner, return
            // type, name and parameter types.
            targetClass = owner;
            m = null;
            while (true) {
                Class[] interfaces = targetClass.getInterfaces();
                if (interfaces != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        m = findInterfaceMethod(interfaces[i], name, returnType, numParams - 1, params);
                        if (m != null) return (Method)(resolvedRefs[index] = m);
                    }
                }
                if (targetClass.getName().equals("java.lang.Object")) break;
                targetClass = targetClass.getSuperclass();
                if (targetClass == null) targetClass = resolveClass(609088143434329L, 0);
            }
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("NoSuchMethodException");
            sbuf.append(" in ");
            sbuf.append(owner.getName());
            sbuf.append(' ');
            sbuf.append(returnType.getName());
            sbuf.append(' ');
            sbuf.append(name);
            sbuf.append('(');
            for (int i=0; i<params.length; i++) {
                sbuf.append(params[i].getName());
                if (i + 1 < params.length) sbuf.append("");
            }
            sbuf.append(')');
            throw new RuntimeException(sbuf.toString());
        }
        return (Method)cached;
    }

    /**
     * The first character of the descriptor selects the kind of handle:
     * field getter/setter (instance or static) or virtual/static/special method.
     */
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callSiteDescriptor, MethodType methodType, long encrypted, long seed) {
        // The descriptor's first character code selects the handle: 198 instance getter, 208
        // instance setter, 82 static getter, 104 static setter, 109 virtual method, 75 static
        // method, and any other code a special method looked up with the owner as caller.
        char type = callSiteDescriptor.charAt(0);
        Method m = null;
        Field f = null;
        MethodHandle h;
        try {
            if (type == 198 || type == 208 || type == 82 || type == 104) {
                f = resolveField(encrypted, seed);
                Class owner = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();
                if (type == 198) { h = lookup.findGetter(owner, name, fieldType); }
                else if (type == 208) { h = lookup.findSetter(owner, name, fieldType); }
                else if (type == 82) { h = lookup.findStaticGetter(owner, name, fieldType); }
                else { h = lookup.findStaticSetter(owner, name, fieldType); }
            }
            else {
                m = resolveMethod(encrypted, seed);
                Class owner = m.getDeclaringClass();
                String name = m.getName();
                MethodType mType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (type == 109) { h = lookup.findVirtual(owner, name, mType); }
                else if (type == 75) { h = lookup.findStatic(owner, name, mType); }
                else { h = lookup.findSpecial(owner, name, mType, owner); }
            }
            // Every linked call passes the encrypted pair as its last two long arguments; the
            // resolved member does not take them, so the handle is widened to accept and ignore
            // both.
            h = MethodHandles.dropArguments(h, methodType.parameterCount() - 2, long.class, long.class);
            return h;
        }
        catch(Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append("");
            // The message names the exception class, the member resolved so far when there is one,
            // and the exception text.
            builder.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
            builder.append("");
            builder.append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The final two arguments are the encrypted pair that selects the member; they are read before
     * the handle is built.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String callSiteDescriptor, MethodType methodType, Object[] args) {
        Object result;
        try {
            long encrypted = (Long)args[args.length - 2];
            long seed = (Long)args[args.length - 1];
            MethodHandle h = makeHandle(lookup, site, callSiteDescriptor, methodType, encrypted, seed);
            // Relinking the site means later calls go straight to the resolved handle and bypass
            // this method.
            site.setTarget(MethodHandles.explicitCastArguments(h, methodType));
            h = h.asSpreader(Object[].class, args.length);
            // The current call is finished through the new handle by spreading the collected
            // arguments, so the first caller gets a normal result.
            result = h.invoke(args);
        }
        catch(Throwable t) { throw rethrow(t); }
        return result;
    }

    /**
     * The initial target is invokeLinked with lookup, site, descriptor and type bound in front and
     * all call arguments collected into one Object array, so the first call on the site resolves
     * and relinks it.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String callSiteDescriptor, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            MethodHandle h = invokeHandle();
            h = h.asCollector(Object[].class, methodType.parameterCount());
            h = MethodHandles.insertArguments(h, 0, lookup, site, callSiteDescriptor, methodType);
            // explicitCastArguments adapts the generic Object-based handle to the site's exact
            // type, which a MutableCallSite requires of every target.
            site.setTarget(MethodHandles.explicitCastArguments(h, methodType));
            return site;
        }
        catch(Exception e) {
            StringBuilder builder = new StringBuilder("");
            builder.append("");
            builder.append(callSiteDescriptor);
            builder.append("");
            builder.append(methodType.toString());
            throw new RuntimeException(builder.toString(), e);
        }
    }

    /**
     * The generic cast is erased, so any Throwable, checked ones included, propagates as is; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Result of one lazy link: either the linked object or the LinkageError raised while creating
     * it, never both from the shown code.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 serves link0, cell 1 the bootstrap handle, cells 2..32 link1 through link31
         * (linkN uses cell N+1), and cell 33 the invokeLinked handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(34);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet from null means the first stored result wins; the method returns whatever
         * the cell holds, so threads racing on one cell all use the same object.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Calls the bootstrap and accepts only a CallSite whose target type equals args[2]; Errors
         * pass through unchanged and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then passes its result through an identity handle of the type in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * A cause that already is a LinkageError is reused; otherwise access, missing-method and
         * missing-field exceptions map to their Error counterparts and anything else to
         * IncompatibleClassChangeError, with the cause set to the original cause or the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
            LinkageError final_error_variable = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException) final_error_variable = new IllegalAccessError(exception.getMessage());
            if(exception instanceof NoSuchMethodException) final_error_variable = new NoSuchMethodError(exception.getMessage());
            if(exception instanceof NoSuchFieldException) final_error_variable = new NoSuchFieldError(exception.getMessage());
            final_error_variable.initCause(exception.getCause()==null?exception:exception.getCause());
            return final_error_variable;
        }
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T { throw (T)exception; }
    }

    /**
     * The call site is created once and stored in cell 0; the (String) cast and the two long
     * arguments form exactly the type from decodeType, which invokeExact requires, so changing
     * either throws WrongMethodTypeException.
     */
    private static String link0(long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
            linkage = CallSiteLinkage.keep(0, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, null, error);
        }
        try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Looks up a static method of this class with the bootstrapType signature and caches it in
     * cell 1; a failed lookup is stored as a LinkageError and thrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try {
            MethodHandle handle = MethodHandles.lookup().findStatic(RadialChartPainter.class, "", bootstrapType());
            linkage = CallSiteLinkage.keep(1, handle, null);
        }
        catch (ReflectiveOperationException exception) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Lookup, String and MethodType in, CallSite out: the shape CallSiteLinkage.site expects and
     * that bootstrap has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    /**
     * Type of the decoding call site: two longs in, String out.
     */
    private static MethodType decodeType() {
        Class<?>[] classes = { long.class, long.class };
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same lazy pattern as link0 with cell 2 and throwType; the call passes the exception plus the
     * key pair and returns a RenderException.
     */
    private static RenderException link1(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(2, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Exception plus key pair in, exception out; shared by every RenderException link helper.
     */
    private static MethodType throwType() {
        Class<?>[] classes = { RenderException.class, long.class, long.class };
        return MethodType.methodType(RenderException.class, classes);
    }

    /**
     * Cell 3, otherwise identical to link1, so each helper owns an independent call site that can
     * be linked to a different member.
     */
    private static RenderException link2(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(3, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 4 with the throwType site.
     */
    private static RenderException link3(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(4, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(4, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 5 with the throwType site.
     */
    private static RenderException link4(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(5, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(5, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 6; the site has type segmentsType, and invokeExact without a cast matches its void
     * result.
     */
    private static void link5(PathSegment[] segments, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", segmentsType());
            linkage = CallSiteLinkage.keep(6, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(6, null, error);
        }
        try { ((CallSite)linkage.get()).getTarget().invokeExact(segments, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Segment array plus key pair in, nothing returned.
     */
    private static MethodType segmentsType() {
        Class<?>[] classes = { PathSegment[].class, long.class, long.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * Cell 7 with the throwType site.
     */
    private static RenderException link6(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(7, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(7, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 8 with the throwType site.
     */
    private static RenderException link7(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(8, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(8, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 9 with the throwType site.
     */
    private static RenderException link8(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(9, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(9, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 10 with the throwType site.
     */
    private static RenderException link9(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(10, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(10, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 11 with the throwType site.
     */
    private static RenderException link10(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(11, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(11, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 12 with the throwType site.
     */
    private static RenderException link11(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(12, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(12, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 13 with the throwType site.
     */
    private static RenderException link12(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(13, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(13, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 14 with the throwType site.
     */
    private static RenderException link13(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(14, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(14, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 15 with the throwType site.
     */
    private static RenderException link14(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(15, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(15, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 16 with the throwType site.
     */
    private static RenderException link15(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(16, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(16, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 17 with the throwType site.
     */
    private static RenderException link16(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(17, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(17, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 18 with the throwType site.
     */
    private static RenderException link17(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(18, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(18, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 19 with the throwType site.
     */
    private static RenderException link18(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(19, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(19, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 20 with the throwType site.
     */
    private static RenderException link19(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(20, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(20, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 21 with the throwType site.
     */
    private static RenderException link20(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(21, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(21, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 22 with the throwType site.
     */
    private static RenderException link21(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(22, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(22, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 23 with the throwType site.
     */
    private static RenderException link22(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(23, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(23, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 24 with the throwType site.
     */
    private static RenderException link23(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(24);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(24, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(24, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 25 with the throwType site.
     */
    private static RenderException link24(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(25);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(25, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(25, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 26 with the throwType site.
     */
    private static RenderException link25(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(26);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(26, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(26, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 27 with the throwType site.
     */
    private static RenderException link26(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(27);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(27, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(27, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 28 with the throwType site.
     */
    private static RenderException link27(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(28);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(28, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(28, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 29 with the throwType site.
     */
    private static RenderException link28(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(29);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(29, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(29, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 30 with the throwType site.
     */
    private static RenderException link29(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(30);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(30, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(30, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 31 with the throwType site.
     */
    private static RenderException link30(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(31);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(31, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(31, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Cell 32, the last call-site cell; cell 33 is kept for the invokeLinked handle.
     */
    private static RenderException link31(RenderException exception, long key, long seed) {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(32);
        if (linkage == null) try {
            Object callsite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwType());
            linkage = CallSiteLinkage.keep(32, callsite, null);
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(32, null, error);
        }
        try { return (RenderException)((CallSite)linkage.get()).getTarget().invokeExact(exception, key, seed); }
        catch (Throwable _throwable) { throw CallSiteLinkage.pass(_throwable); }
    }

    /**
     * Looks up a static method of this class with invokeLinkedType and caches it in cell 33;
     * bootstrap fetches it for every new call site, so the lookup runs at most once per successful
     * store.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage linkage;
        linkage = CallSiteLinkage.cells.get(33);
        if (linkage == null) try {
            MethodHandle handle = MethodHandles.lookup().findStatic(RadialChartPainter.class, "", invokeLinkedType());
            linkage = CallSiteLinkage.keep(33, handle, null);
        }
        catch (ReflectiveOperationException exception) {
            linkage = CallSiteLinkage.keep(33, null, CallSiteLinkage.failure(exception));
        }
        catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(33, null, error);
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Must match invokeLinked's parameters exactly, ending in Object[] so that asCollector in
     * bootstrap can gather all call arguments into that array.
     */
    private static MethodType invokeLinkedType() {
        Class<?>[] classes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, classes);
    }
}
