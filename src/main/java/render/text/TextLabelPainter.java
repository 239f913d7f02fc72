/*
 * Paints one chart text element onto a Graphics2D: either a label rotated a quarter turn beside a
 * Y-aligned axis, or a title centred horizontally at the bottom of the title box. It then keeps
 * the rectangle it used so that getBounds can report it. paint reads text, colours, fonts and
 * placement from the shared ChartContext and Axis. Checked RenderExceptions are passed through
 * chains of static linkedThrow helpers before being thrown. Those helpers, and linkedName, each
 * build a CallSite once and cache it in one slot of the shared 24-slot LinkageCell array. A first
 * call through a bootstrap-made site resolves a field or method by reflection, rebinds the site
 * and invokes it.
 */
package render.text;

import app.builders.state.FontStyle;
import app.charts.builders.settings.PathSegment;
import app.charts.builders.render.elements.Element;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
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

// Bootstrap-linked method handle invocations replace direct method calls
public class TextLabelPainter<ST extends FontStyle, S extends Element> implements Drawable {

	/**
	 * Source of the style, the axis label text, the title text and the title box that paint reads
	 * from.
	 */
	private final ChartContext<ST, S> context;

    /**
     * Only Axis.Alignment.Y can take the rotated-label branch; every other value goes to the title
     * code.
     */
    private final Axis.Alignment alignment;

    /**
     * Gives the axis area bounds, the tick label bounds and the position used to look up label
     * placement.
     */
    private final Axis axis;

    /**
     * Index passed unchanged to getLabel and getAxisLabelColor to choose which label and colour
     * apply.
     */
    private final int slot;

    /**
     * Result of the most recent paint; it stays null until paint has run once and is replaced on
     * every call.
     */
    private Rectangle2D bounds;

    /**
     * Stores the references without checking them; a null argument only shows up later, when paint
     * uses it.
     */
    TextLabelPainter(ChartContext<ST, S> context, Axis.Alignment alignment, Axis axis, int slot) {
        this.context = context;
        this.alignment = alignment;
        this.axis = axis;
        this.slot = slot;
    }

    /**
     * The int, char and short arguments are not drawing data; they form the key and the branch
     * conditions described below.
     */
    @Override
    public void paint(int keyHigh, Graphics2D g2, char keyMid, short keyLow) {
        // The trailing parameters are packed into a key whose parts are passed on to the calls below
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // key holds keyHigh in bits 32–63, keyMid in bits 16–31 and keyLow as an unsigned 16-bit
        // value in bits 0–15; for example keyHigh 1, keyMid 2 and keyLow -1 give
        // 0x0000000100020FFFF's layout 0x00000001_0002_FFFF. The tick key is then split into the
        // top 32 bits, bits 24–31 (later narrowed to a byte) and the low 24 bits; for tickKey
        // 0x1_AB123456 that gives 1, 0xAB (byte -85) and 0x123456.
        long tickKey = key ^ 0x26b1912c0a59L;
        int tickKeyHigh = (int) (tickKey >>> 32);
        int tickKeyMid = (int) (tickKey << 32 >>> 56);
        int tickKeyLow = (int) (tickKey << 40 >>> 40);
        // The label key keeps its top 32 bits as a long and its low 32 bits as an int, which are
        // handed to getLabel around slot.
        long labelKey = key ^ 0x3cfd5156df13L;
        long labelKeyHigh = labelKey >>> 32;
        int labelKeyLow = (int) (labelKey << 32 >>> 32);
        // XORed with the same constant as tickKey, so its three parts equal the tick parts; it is
        // split the same way for axis and title box bounds.
        long areaKey = key ^ 0x26b1912c0a59L;
        int areaKeyHigh = (int) (areaKey >>> 32);
        int areaKeyMid = (int) (areaKey << 32 >>> 56);
        int areaKeyLow = (int) (areaKey << 40 >>> 40);
        // Top 8 bits become a byte and the low 56 bits a long; both go to getAxisLabelColor.
        long colorKey = key ^ 0x600730d279fbL;
        int colorKeyHigh = (int) (colorKey >>> 56);
        long colorKeyLow = colorKey << 8 >>> 8;
        // Fixed tag passed together with key to every linkedThrow call in this method.
        final long rethrowKey = 2622317982028596192L;

        // Reset before any other work, so an exception thrown further down leaves an empty
        // rectangle instead of the previous paint's bounds.
        bounds = new Rectangle2D.Double();
        // Only whether this is null matters for branching; its value is used only as the
        // comparison target on the label path when keyLow is not positive.
        final String flowMarker = linkedName(2622362163105152467L, key);
        // The base colour and font are set before either branch, so they stay in force wherever a
        // specific label or title colour is absent.
        g2.setColor(context.getStyle().getColor());
        g2.setFont(context.getStyle().getFont());

        // Label path: flowMarker must be null and the axis Y-aligned; it always returns at its end
        // and never reaches the title code.
        if (flowMarker == null && alignment == Axis.Alignment.Y) {
            // Label text for this slot, fetched with the two label key parts around it.
            final String label = context.getLabel(labelKeyHigh, slot, labelKeyLow);
            boolean drawLabel = false;
            // With a positive keyLow and a null label nothing is compared, drawLabel stays false,
            // and the empty-strip bounds below are used.
            if (!(keyLow > 0 && label == null)) {
                String compared = label;
                String expected = flowMarker;
                // A positive keyLow turns the test into "is the trimmed label blank"; otherwise
                // the label is compared with flowMarker, which is null here, and
                // equalsIgnoreCase(null) returns false.
                if (keyLow > 0) {
                    compared = label.trim();
                    expected = "";
                }
                final boolean equal = compared.equalsIgnoreCase(expected);
                // A positive keyMid draws only a non-matching label and only if the style allows
                // axis labels; otherwise it draws exactly when the strings matched. Example:
                // keyLow 1, keyMid 1 and label " Sales " give "Sales" versus "", so drawLabel
                // follows isAxisLabelVisible.
                if (keyMid > 0) {
                    try {
                        drawLabel = !equal && context.getStyle().isAxisLabelVisible();
                    } catch (RenderException e) {
                        throw linkedThrow11(e, rethrowKey, key);
                    }
                } else {
                    drawLabel = equal;
                }
            }
            // When drawing, the label colour may override the base colour, the text is laid out,
            // positioned, filled rotated, and its rectangle recorded.
            if (drawLabel) {
                final boolean hasLabelColor;
                try {
                    // Checked first so that a null colour leaves the base style colour at 67 in
                    // place instead of being passed to setColor.
                    hasLabelColor = context.getStyle().getAxisLabelColor(slot, (byte) colorKeyHigh, colorKeyLow) != null;
                } catch (RenderException e) {
                    // The exception goes through linkedThrow4 and then linkedThrow5, and whatever
                    // the last one returns is thrown.
                    throw linkedThrow5(linkedThrow4(e, rethrowKey, key), rethrowKey, key);
                }
                if (hasLabelColor) {
                    try {
                        g2.setColor(context.getStyle().getAxisLabelColor(slot, (byte) colorKeyHigh, colorKeyLow));
                    } catch (RenderException e) {
                        throw linkedThrow5(e, rethrowKey, key);
                    }
                }
                // The layout's bounds are for unrotated text: width runs along the baseline and
                // height is the glyph height.
                final FontRenderContext frc = g2.getFontRenderContext();
                final TextLayout layout = new TextLayout(label, context.getStyle().getFont(), frc);
                final Rectangle2D labelBounds = layout.getBounds();
                // The placement is looked up for this axis's position; only OUTSIDE puts the label
                // past the tick labels, and any other value puts it against the axis area.
                final boolean labelsOutside;
                try {
                    labelsOutside = context.getStyle().getPlacement(axis.getPosition()) == PathSegment.Placement.OUTSIDE;
                } catch (RenderException e) {
                    throw linkedThrow6(e, rethrowKey, key);
                }
                int x;

                // After rotation the text's height lies along x, and x is its right edge. Adding
                // the label height to the tick labels' right edge places the text's left edge
                // there: tick labels at x 10 with width 30 and label height 12 give x 52, with the
                // text spanning 40 to 52.
                if (labelsOutside) {
                    x = (int) (axis.getTickLabels().getBounds(tickKeyHigh, (byte) tickKeyMid, tickKeyLow).getX()
                            + axis.getTickLabels().getBounds(tickKeyHigh, (byte) tickKeyMid, tickKeyLow).getWidth()
                            + labelBounds.getHeight());
                } else {
                    try {
                        // Other placements align the rotated text's left edge with the axis area's
                        // left edge.
                        x = (int) (axis.getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getX() + labelBounds.getHeight());
                    } catch (RenderException e) {
                        throw linkedThrow8(e, rethrowKey, key);
                    }
                }
                // The rotated text spans y minus the label width up to y, so adding half of (axis
                // height + label width) centres it; axis y 20, height 200 and label width 80 give
                // y 160, spanning 80 to 160 around the centre at 120.
                int y = (int) ((axis.getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getHeight() + labelBounds.getWidth()) / 2
                        + axis.getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getY());
                // A -90° turn about the origin maps a glyph point (x, y) to (y, -x), so text that
                // starts at the origin runs upward, with its ascent to the left of x.
                final AffineTransform rotate = AffineTransform.getRotateInstance(-Math.PI / 2, 0, 0);
                final Shape rotateText = layout.getOutline(rotate);
                // The caller's transform is saved and restored right after the fill, so later
                // drawing on g2 is not shifted by this label's translation.
                final AffineTransform original = g2.getTransform();
                final AffineTransform translate = new AffineTransform();
                try {
                    translate.translate(x, y);
                    g2.transform(translate);
                    g2.fill(rotateText);
                    g2.setTransform(original);
                    // Covers the rotated text, from x minus its height to x plus the style padding
                    // horizontally and its full width vertically.
                    bounds = new Rectangle2D.Double(
                            x - labelBounds.getHeight(),
                            y - labelBounds.getWidth(),
                            labelBounds.getHeight() + context.getStyle().getPadding(),
                            labelBounds.getWidth());
                } catch (RenderException e) {
                    throw linkedThrow12(e, rethrowKey, key);
                }
            } else {
                // When nothing is drawn, the bounds are a zero-width strip on the axis area's left
                // edge with the area's full height, so layout code still gets a position.
                bounds = new Rectangle2D.Double(
                        axis.getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getX(),
                        axis.getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getY(),
                        0,
                        axis.getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getHeight());
            }
            return;
        }

        // Title path: reached when flowMarker is non-null or the alignment is not Y; a non-null
        // flowMarker skips straight to the empty bounds at the end.
        boolean drawTitle = false;
        if (flowMarker == null) {
            final boolean hasTitle;
            try {
                // A failure here passes through linkedThrow14 up to linkedThrow20 in order. Later
                // checks use shorter tails of the same sequence, always ending with linkedThrow20.
                hasTitle = context.getTitle() != null;
            } catch (RenderException e) {
                throw linkedThrow20(
                        linkedThrow19(
                                linkedThrow18(
                                        linkedThrow17(
                                                linkedThrow16(
                                                        linkedThrow15(
                                                                linkedThrow14(e, rethrowKey, key),
                                                                rethrowKey, key),
                                                        rethrowKey, key),
                                                rethrowKey, key),
                                        rethrowKey, key),
                                rethrowKey, key),
                        rethrowKey, key);
            }
            // The title is only considered when it exists and keyHigh is positive; otherwise
            // drawTitle stays false.
            if (hasTitle && keyHigh > 0) {
                final boolean blankTitle;
                try {
                    // Blank means empty after trimming, so a title made only of spaces is treated
                    // as having no text.
                    blankTitle = context.getTitle().trim().equalsIgnoreCase("");
                } catch (RenderException e) {
                    throw linkedThrow20(
                            linkedThrow19(
                                    linkedThrow18(
                                            linkedThrow17(
                                                    linkedThrow16(e, rethrowKey, key),
                                                    rethrowKey, key),
                                            rethrowKey, key),
                                    rethrowKey, key),
                            rethrowKey, key);
                }
                if (!blankTitle && keyHigh >= 0) {
                    try {
                        // Even a non-blank title is drawn only if the style's title visibility
                        // flag allows it.
                        drawTitle = context.getStyle().isTitleVisible();
                    } catch (RenderException e) {
                        throw linkedThrow20(
                                linkedThrow19(
                                        linkedThrow18(e, rethrowKey, key),
                                        rethrowKey, key),
                                rethrowKey, key);
                    }
                }
            }
        }

        // When drawing, the title colour may override the base colour, the text is centred in the
        // title box, filled, and its rectangle recorded.
        if (drawTitle) {
            final boolean hasTitleColor;
            try {
                // The null check keeps the base colour from 67 when the style has no title colour.
                hasTitleColor = context.getStyle().getTitleColor() != null;
            } catch (RenderException e) {
                throw linkedThrow20(linkedThrow19(e, rethrowKey, key), rethrowKey, key);
            }
            if (hasTitleColor) {
                try {
                    g2.setColor(context.getStyle().getTitleColor());
                } catch (RenderException e) {
                    throw linkedThrow20(e, rethrowKey, key);
                }
            }
            final FontRenderContext frc = g2.getFontRenderContext();
            final TextLayout layout = new TextLayout(context.getTitle(), context.getStyle().getFont(), frc);
            final Rectangle2D labelBounds = layout.getBounds();
            // Centred horizontally: a box at x 0 with width 400 and text width 100 gives x 150.
            final double x = context.getTitleBox().getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getX()
                    + (context.getTitleBox().getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getWidth() - labelBounds.getWidth()) / 2.0;
            // The top of the text is set one text height above the title box's bottom edge, so the
            // title sits at the bottom of the box.
            final double y = (context.getTitleBox().getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getY() + context.getTitleBox()
                    .getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getHeight()) - labelBounds.getHeight();

            // A null transform gives the outline as laid out, with the baseline at y 0 and glyphs
            // above it.
            final Shape outline = layout.getOutline(null);

            final AffineTransform originalTransform = g2.getTransform();
            final AffineTransform translate = new AffineTransform();
            try {
                // TextLayout bounds are measured from the baseline, so getY is negative (minus the
                // ascent). Subtracting it moves the baseline down so the glyph tops land at y: y
                // 50 with bounds y -10 puts the baseline at 60.
                translate.translate((float) x, (float) (y - labelBounds.getY()));
                g2.transform(translate);
                g2.fill(outline);
                g2.setTransform(originalTransform);
                // Only a non-negative keyLow records the drawn rectangle, extended upward by the
                // padding, and returns. A negative keyLow draws the title but falls through to the
                // empty bounds below.
                if (keyLow >= 0) {
                    bounds = new Rectangle2D.Double(
                            x, y - context.getStyle().getPadding(),
                            labelBounds.getWidth(),
                            labelBounds.getHeight() + context.getStyle().getPadding());
                    return;
                }
            } catch (RenderException e) {
                throw linkedThrow21(e, rethrowKey, key);
            }
        }
        // Fallback: a zero-height rectangle along the title box's bottom edge, spanning its width.
        bounds = new Rectangle2D.Double(
                context.getTitleBox().getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getX(),
                context.getTitleBox().getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getY() + context.getTitleBox()
                        .getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getHeight(),
                context.getTitleBox().getBounds(areaKeyHigh, (byte) areaKeyMid, areaKeyLow).getWidth(),
                0
        );
    }

    /**
     * Ignores its arguments and returns the field set by the last paint, which is null if paint
     * has never run.
     */
    @Override
    public Rectangle2D getBounds(int i, byte b, int n) {
        return bounds;
    }

	/**
	 * One entry per table index: it starts as a String and is replaced by the Class, Field or
	 * Method it resolves to, so later lookups skip reflection.
	 */
	private static final Object[] resolvedObjects = new Object[7];

	/**
	 * Decoded text for each index, filled in by resolveIndex on first use and read by the resolve
	 * methods while the matching object entry is still a String.
	 */
	private static final String[] resolvedStrings = new String[7];

	static {
		// Fills the object table when the class initialises, before any resolution can read it.
		initResolvedObjects();
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static final RenderException passThrough(final RenderException ae) {
		return ae;
	}

	/**
	 * Mixes source with master, which is copied both into the top bits and into the low bits, and
	 * takes the top 18 bits as the table index. That index has to fall within the seven-entry
	 * tables.
	 */
	private static final int resolveIndex(final long source, final long master) {
		long seed = source ^ (master << 48 | master);
		int limit = (int) (seed >>> 46);
		// A string that is already decoded, or an entry already resolved to a non-String object,
		// is returned at once without repeating the work.
		if (resolvedStrings[limit] != null) {
			return limit;
		}
		Object obj = resolvedObjects[limit];
		if (!(obj instanceof String)) {
			return limit;
		}
		// Bits 42–47 select a delta from the 64-way switch below; the delta is applied to every
		// segment.
		int offset = (int) (seed >>> 42 & 63);
		int delta;
		switch (offset) {
			case 0:
				delta = 47;
				break;
			case 1:
				delta = 1;
				break;
			case 2:
				delta = 46;
				break;
			case 3:
				delta = 41;
				break;
			case 4:
				delta = 62;
				break;
			case 5:
				delta = 4;
				break;
			case 6:
				delta = 23;
				break;
			case 7:
				delta = 14;
				break;
			case 8:
				delta = 35;
				break;
			case 9:
				delta = 52;
				break;
			case 10:
				delta = 63;
				break;
			case 11:
				delta = 5;
				break;
			case 12:
				delta = 57;
				break;
			case 13:
				delta = 39;
				break;
			case 14:
				delta = 18;
				break;
			case 15:
				delta = 30;
				break;
			case 16:
				delta = 38;
				break;
			case 17:
				delta = 31;
				break;
			case 18:
				delta = 2;
				break;
			case 19:
				delta = 45;
				break;
			case 20:
				delta = 15;
				break;
			case 21:
				delta = 59;
				break;
			case 22:
				delta = 54;
				break;
			case 23:
				delta = 12;
				break;
			case 24:
				delta = 9;
				break;
			case 25:
				delta = 60;
				break;
			case 26:
				delta = 8;
				break;
			case 27:
				delta = 11;
				break;
			case 28:
				delta = 24;
				break;
			case 29:
				delta = 22;
				break;
			case 30:
				delta = 19;
				break;
			case 31:
				delta = 29;
				break;
			case 32:
				delta = 58;
				break;
			case 33:
				delta = 17;
				break;
			case 34:
				delta = 32;
				break;
			case 35:
				delta = 33;
				break;
			case 36:
				delta = 20;
				break;
			case 37:
				delta = 25;
				break;
			case 38:
				delta = 37;
				break;
			case 39:
				delta = 43;
				break;
			case 40:
				delta = 42;
				break;
			case 41:
				delta = 28;
				break;
			case 42:
				delta = 34;
				break;
			case 43:
				delta = 51;
				break;
			case 44:
				delta = 50;
				break;
			case 45:
				delta = 36;
				break;
			case 46:
				delta = 7;
				break;
			case 47:
				delta = 10;
				break;
			case 48:
				delta = 3;
				break;
			case 49:
				delta = 21;
				break;
			case 50:
				delta = 6;
				break;
			case 51:
				delta = 56;
				break;
			case 52:
				delta = 55;
				break;
			case 53:
				delta = 27;
				break;
			case 54:
				delta = 49;
				break;
			case 55:
				delta = 61;
				break;
			case 56:
				delta = 16;
				break;
			case 57:
				delta = 44;
				break;
			case 58:
				delta = 13;
				break;
			case 59:
				delta = 0;
				break;
			case 60:
				delta = 26;
				break;
			case 61:
				delta = 53;
				break;
			case 62:
				delta = 48;
				break;
			default:
				delta = 40;
		}
		// Six 7-bit fields are read from bits 35–41 down to bits 0–6. Each is reduced by delta and
		// wrapped into 0–127; a field of 5 with delta 47 gives -42, which becomes 86.
		final int n = 6;
		int[] segments = new int[n];
		for (int k = 0; k < n; k++) {
			int result = (int) (seed >>> 7 * (5 - k) & 127) - delta;
			if (result < 0) {
				result += 128;
			}
			segments[k] = result;
		}
		char[] chars = ((String) obj).toCharArray();
		// Each character is XORed with the segments in turn, cycling every six characters. A zero
		// segment stops the loop and leaves the rest unchanged.
		for (int m = 0; m < chars.length; m++) {
			int key = segments[m % segments.length];
			if (key == 0) {
				break;
			}
			chars[m] ^= key;
		}
		// Cached so that the decoding runs at most once per index.
		resolvedStrings[limit] = new String(chars);
		return limit;
	}

	private static void initResolvedObjects() {
		resolvedObjects[0] = "";
		resolvedObjects[1] = "";
		resolvedObjects[2] = "";
		resolvedObjects[3] = "";
		resolvedObjects[4] = "";
		resolvedObjects[5] = "";
		resolvedObjects[6] = "";
	}

	/**
	 * Loads the class named by the decoded string at the index the keys select, and replaces the
	 * table entry with the Class so later calls return it directly.
	 */
	private static final Class loadClass(final long source, final long master) {
		Class result = null;
		int index = resolveIndex(source, master);
		Object obj = resolvedObjects[index];
		try {
			if (obj instanceof String) {
				result = Class.forName(resolvedStrings[index]);
				resolvedObjects[index] = result;
				return result;
			}
		} catch (final Exception e) {
			// Only the exception's text is kept; the original exception is not attached as the
			// cause.
			throw new RuntimeException(e.toString());
		}
		result = (Class) obj;
		return result;
	}

	/**
	 * Matches only fields declared directly on clazz, by exact name and identical type; it returns
	 * null when none match.
	 */
	private static final Field findField(final Class clazz, final String name, final Class type) {
		Field[] fields = clazz.getDeclaredFields();
		for (int k = 0; k < fields.length; k++) {
			Field field = fields[k];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * After clazz itself, it searches its interfaces depth-first and recursively; superclasses are
	 * not searched here.
	 */
	private static final Field findFieldInHierarchy(final Class clazz, final String name, final Class type) {
		Field field = findField(clazz, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int k = 0; k < interfaces.length; k++) {
				field = findFieldInHierarchy(interfaces[k], name, type);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded string has three parts separated by '\b': a base-36 key for the owner class, the
	 * field name, and a base-36 key for the field type. "1z" parses to 71, which goes to loadClass
	 * with master 0.
	 */
	private static final Field resolveField(final long source, final long master) {
		int index = resolveIndex(source, master);
		Object obj = resolvedObjects[index];
		if (obj instanceof String) {
			String string = resolvedStrings[index];
			int marker = string.indexOf('\b');
			Class clazz = loadClass(Long.parseLong(string.substring(0, marker), 36), 0L - 0);
			int pos = marker + 1;
			marker = string.indexOf('\b', pos);
			String fieldName = string.substring(pos, marker);
			pos = marker + 1;
			Class type = loadClass(Long.parseLong(string.substring(pos), 36), 0L - 0);
			Class search = clazz;
			Field field;
			// Tries the class itself, then its interfaces, then moves to the superclass, and stops
			// after java.lang.Object; the first match is cached in place of the string.
			while (true) {
				field = findField(search, fieldName, type);
				if (field != null) {
					resolvedObjects[index] = field;
					return field;
				}
				Class[] interfaces = search.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; k++) {
						field = findFieldInHierarchy(interfaces[k], fieldName, type);
						if (field != null) {
							resolvedObjects[index] = field;
							return field;
						}
					}
				}
				if (search.getName().equals("java.lang.Object")) {
					break;
				}
				search = search.getSuperclass();
				// When there is no superclass, the search continues from the class loaded from a
				// fixed table key.
				if (search == null) {
					search = loadClass(319396893992707L, -162 - -162);
				}
			}
			// Reaching this point means no match up to Object; the message names the owner, the
			// type and the field.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName())
					.append(' ').append(fieldName);
			throw new RuntimeException(buffer.toString());
		}
		// On later calls the cached Field is returned without any search.
		return (Field) obj;
	}

	/**
	 * Declared methods only; name, return type, parameter count and every parameter type must
	 * match exactly by identity.
	 */
	private static final Method findMethod(final Class clazz, final String name, final Class returnType,
			final int paramCount, final Class[] paramTypes) {
		Method[] methods = clazz.getDeclaredMethods();
		for (int k = 0; k < methods.length; k++) {
			Method method = methods[k];
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] types = method.getParameterTypes();
				if (types.length == paramCount) {
					int k2 = 0;
					while (true) {
						if (k2 >= paramCount) {
							return method;
						}
						if (types[k2] != paramTypes[k2]) {
							break;
						}
						k2++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Falls back to the interfaces of clazz recursively and depth-first, returning the first
	 * match.
	 */
	private static final Method findMethodInHierarchy(final Class clazz, final String name, final Class returnType,
			final int paramCount, final Class[] paramTypes) {
		Method method = findMethod(clazz, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int k = 0; k < interfaces.length; k++) {
				method = findMethodInHierarchy(interfaces[k], name, returnType, paramCount, paramTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded string holds the owner key and the method name, followed by base-36 type keys
	 * separated by '\b'.
	 */
	private static final Method resolveMethod(final long source, final long master) {
		int index = resolveIndex(source, master);
		Object obj = resolvedObjects[index];
		if (obj instanceof String) {
			String string = resolvedStrings[index];
			int marker = string.indexOf('\b');
			Class clazz = loadClass(Long.parseLong(string.substring(0, marker), 36), 0L - 0);
			int pos = marker + 1;
			marker = string.indexOf('\b', pos);
			String methodName = string.substring(pos, marker);
			// argCount counts the '\b' separators from the one after the name onward.
			int argCount = -1;
			int p = marker;
			do {
				argCount++;
			} while ((p = string.indexOf('\b', ++p)) > -1);
			Class[] arguments = new Class[argCount - 1];
			Class returnType = null;
			pos = marker + 1;
			// Every parsed key is loaded as a class. The last one is kept as the return type, and
			// the argCount - 1 before it fill the parameter array.
			for (int k = 0; k < argCount; k++) {
				marker = string.indexOf('\b', pos);
				returnType = loadClass(Long.parseLong(string.substring(pos, marker), 36), 0L - 0);
				if (k < arguments.length) {
					arguments[k] = returnType;
				}
				pos = marker + 1;
			}
			Class search = clazz;
			Method method = null;
			// First pass: walks the superclass chain up to Object, looking only at declared
			// methods.
			do {
				method = findMethod(search, methodName, returnType, arguments.length, arguments);
				if (method != null) {
					resolvedObjects[index] = method;
					return method;
				}
				if (search.getName().equals("java.lang.Object")) {
					break;
				}
				search = search.getSuperclass();
				if (search != null) {
					continue;
				}
				// A missing superclass triggers a load of the fixed table key and ends the first
				// pass.
				loadClass(319396893992707L, 0L);
				break;
			} while (true);
			// Second pass: for each class in the chain, searches its interfaces recursively.
			search = clazz;
			Class[] interfaces;
			do {
				interfaces = search.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; k++) {
						method = findMethodInHierarchy(interfaces[k], methodName, returnType, arguments.length,
								arguments);
						if (method != null) {
							resolvedObjects[index] = method;
							return method;
						}
					}
				}
				if (search.getName().equals("java.lang.Object")) {
					break;
				}
				search = search.getSuperclass();
				if (search != null) {
					continue;
				}
				search = loadClass(319396893992707L, -88 - -88);
			} while (true);
			// The message names the owner, the return type, the method name and the parameter type
			// names; the separator appended between names is an empty string.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName())
					.append(' ').append(methodName).append('(');
			for (int k = 0; k < arguments.length; k++) {
				buffer.append(arguments[k].getName());
				if (k + 1 < arguments.length) {
					buffer.append("");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) obj;
	}

	/**
	 * Builds a direct handle through the caller's lookup, so access follows the caller's rights.
	 * The first character of callType picks the kind of handle.
	 */
	private static final MethodHandle resolveHandle(final MethodHandles.Lookup caller,
			final MutableCallSite callSite, final String callType, final MethodType methodType, final long source,
			final long master) {
		char invokeType = callType.charAt(0);
		MethodHandle handle;
		Field field = null;
		Method method = null;
		try {
			Class owner;
			String methodName;
			MethodType handleType;
			// Four codes resolve a field and give an instance getter, an instance setter, a static
			// getter or a static setter; every other code resolves a method.
			if (invokeType == 110 || invokeType == 102 || invokeType == 226 || invokeType == 233) {
				field = resolveField(source, master);
				owner = field.getDeclaringClass();
				methodName = field.getName();
				Class type = field.getType();
				if (invokeType == 110) {
					handle = caller.findGetter(owner, methodName, type);
				} else if (invokeType == 102) {
					handle = caller.findSetter(owner, methodName, type);
				} else if (invokeType == 226) {
					handle = caller.findStaticGetter(owner, methodName, type);
				} else {
					handle = caller.findStaticSetter(owner, methodName, type);
				}
			} else {
				method = resolveMethod(source, master);
				owner = method.getDeclaringClass();
				methodName = method.getName();
				handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Of the method codes, one gives a virtual handle and one a static handle; any
				// other gives a special handle with the owner as the calling class.
				if (invokeType == 213) {
					handle = caller.findVirtual(owner, methodName, handleType);
				} else if (invokeType == 239) {
					handle = caller.findStatic(owner, methodName, handleType);
				} else {
					handle = caller.findSpecial(owner, methodName, handleType, owner);
				}
			}
			// The call site type ends with two long parameters that the target does not take, so
			// they are inserted as ignored arguments just before the end.
			int last = methodType.parameterCount() - 2;
			return MethodHandles.dropArguments(handle, last, long.class, long.class);
		} catch (final Exception e) {
			// Any failure, reflective or from lookup, is reported as a RuntimeException naming the
			// exception class, the member (if one was found) and the message.
			StringBuilder b = new StringBuilder();
			b.append(e.getClass().getName()).append("").append((field != null ? field.toString()
					: (method != null ? method.toString() : " null ")))
					.append("").append(e.toString());
			throw new RuntimeException(b.toString());
		}
	}

	/**
	 * Runs on the first call through a site. The last two arguments are the longs that pick the
	 * table entry; it resolves the handle and rebinds the site so later calls go straight to it.
	 * It then runs this call by spreading the collected arguments.
	 */
	private static final Object bootstrapInvoke(final MethodHandles.Lookup caller, final MutableCallSite callSite,
			final String callType, final MethodType methodType, final Object[] arguments) {
		Object result = null;
		try {
			int markerPos = arguments.length - 2;
			long args = (Long) arguments[markerPos];
			markerPos++;
			long seed = (Long) arguments[markerPos];
			MethodHandle handle = resolveHandle(caller, callSite, callType, methodType, args, seed);
			// explicitCastArguments adapts the handle's exact types to the site's declared type
			// before it becomes the new target.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			Object inv = handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
			result = inv;
		} catch (final Throwable arg) {
			throw rethrowUnchecked(arg);
		}
		return result;
	}

	/**
	 * Creates a MutableCallSite whose first target collects every call argument into an Object[]
	 * and calls bootstrapInvoke with caller, site, name and type already bound.
	 */
	private static final CallSite bootstrap(final MethodHandles.Lookup caller, final String callType,
			final MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			MethodHandle target = MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class,
					methodType.parameterCount()), 0, caller, callSite, callType, methodType);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append("").append(callType).append("")
					.append(methodType.toString()).toString(), e);
		}
		return callSite;
	}

	/**
	 * The unchecked generic cast lets any Throwable, checked or not, leave a method that declares
	 * none; it never returns normally.
	 */
	private static final <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Uses slot 0: the first call links a site of type (long, long)String and caches it, and every
	 * call invokes its current target with the exact types. A linkage failure is stored and thrown
	 * again on each later call.
	 */
	private static String linkedName(long tag, long seed) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.store(0,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringLongsType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(0, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (String) mh.invokeExact(tag, seed);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Uses slot 1 to cache the static handle of bootstrap type looked up on this class, or the
	 * LinkageError raised by that lookup.
	 */
	private static MethodHandle bootstrapHandle() {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(1);
		if (cell == null) {
			try {
				MethodHandles.Lookup lk = MethodHandles.lookup();
				MethodHandle handle = lk.findStatic(TextLabelPainter.class, "", bootstrapType());
				cell = LinkageCell.store(1, handle, null);
			} catch (ReflectiveOperationException err) {
				cell = LinkageCell.store(1, null, LinkageCell.toError(err));
			} catch (LinkageError err) {
				cell = LinkageCell.store(1, null, err);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * The standard bootstrap shape: lookup, name and type, returning a CallSite.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] pt = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, pt);
	}

	/**
	 * Must match the (long, long) to String invokeExact call in linkedName exactly, or that call
	 * fails.
	 */
	private static MethodType stringLongsType() {
		Class<?>[] pt = { long.class, long.class };
		return MethodType.methodType(String.class, pt);
	}

	/**
	 * Uses slot 2. Like the other linkedThrow helpers, it links a (RenderException, long, long) to
	 * RenderException site once and returns what the target produces; paint throws that result.
	 */
	private static RenderException linkedThrow1(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.store(2,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(2, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Shared by all linkedThrow helpers; it has to match their invokeExact call signature exactly.
	 */
	private static MethodType throwLinkType() {
		Class<?>[] pt = { RenderException.class, long.class, long.class };
		return MethodType.methodType(RenderException.class, pt);
	}

	/**
	 * Same pattern as linkedThrow1, cached in slot 3.
	 */
	private static RenderException linkedThrow2(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.store(3,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(3, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Same pattern, cached in slot 4.
	 */
	private static RenderException linkedThrow3(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.store(4,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(4, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 5; paint calls it first, before linkedThrow5, for a failing axis label colour
	 * check.
	 */
	private static RenderException linkedThrow4(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.store(5,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(5, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 6; it is the last step for both axis label colour failures.
	 */
	private static RenderException linkedThrow5(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.store(6,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(6, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 7; used when looking up the label placement fails.
	 */
	private static RenderException linkedThrow6(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.store(7,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(7, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Same pattern, cached in slot 8.
	 */
	private static RenderException linkedThrow7(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.store(8,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(8, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 9; used when reading the axis bounds for inside placement fails.
	 */
	private static RenderException linkedThrow8(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.store(9,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(9, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Same pattern, cached in slot 10.
	 */
	private static RenderException linkedThrow9(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(10);
		if (cell == null) {
			try {
				cell = LinkageCell.store(10,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(10, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Same pattern, cached in slot 11.
	 */
	private static RenderException linkedThrow10(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(11);
		if (cell == null) {
			try {
				cell = LinkageCell.store(11,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(11, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 12; used when the axis label visibility check fails.
	 */
	private static RenderException linkedThrow11(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(12);
		if (cell == null) {
			try {
				cell = LinkageCell.store(12,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(12, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 13; used when drawing the rotated label or reading its padding fails.
	 */
	private static RenderException linkedThrow12(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(13);
		if (cell == null) {
			try {
				cell = LinkageCell.store(13,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(13, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Same pattern, cached in slot 14.
	 */
	private static RenderException linkedThrow13(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(14);
		if (cell == null) {
			try {
				cell = LinkageCell.store(14,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(14, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 15; the first link in the chain for a failed title presence check.
	 */
	private static RenderException linkedThrow14(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(15);
		if (cell == null) {
			try {
				cell = LinkageCell.store(15,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(15, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 16; the title presence chain passes through it, and the blank-title chain
	 * starts at it.
	 */
	private static RenderException linkedThrow15(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(16);
		if (cell == null) {
			try {
				cell = LinkageCell.store(16,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(16, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 17; shared by the title presence and blank-title chains.
	 */
	private static RenderException linkedThrow16(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(17);
		if (cell == null) {
			try {
				cell = LinkageCell.store(17,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(17, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 18; the title visibility chain starts here.
	 */
	private static RenderException linkedThrow17(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(18);
		if (cell == null) {
			try {
				cell = LinkageCell.store(18,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(18, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 19; the title colour presence chain starts here.
	 */
	private static RenderException linkedThrow18(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(19);
		if (cell == null) {
			try {
				cell = LinkageCell.store(19,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(19, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 20; every title chain ends here, and a failed title colour set passes only
	 * through this helper.
	 */
	private static RenderException linkedThrow19(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(20);
		if (cell == null) {
			try {
				cell = LinkageCell.store(20,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(20, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 21; used when drawing the title or reading its padding fails.
	 */
	private static RenderException linkedThrow20(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(21);
		if (cell == null) {
			try {
				cell = LinkageCell.store(21,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(21, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Cached in slot 22, the last linkedThrow slot.
	 */
	private static RenderException linkedThrow21(RenderException e, long tag, long ms) {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(22);
		if (cell == null) {
			try {
				cell = LinkageCell.store(22,
						LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", throwLinkType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.store(22, null, err);
			}
		}
		try {
			CallSite cs = (CallSite) cell.get();
			MethodHandle mh = cs.getTarget();
			return (RenderException) mh.invokeExact(e, tag, ms);
		} catch (Throwable t) {
			throw LinkageCell.rethrow(t);
		}
	}

	/**
	 * Uses slot 23 to cache the static handle of bootstrapInvoke type, which bootstrap wraps as a
	 * collector.
	 */
	private static MethodHandle bootstrapInvokeHandle() {
		AtomicReferenceArray<?> cache = LinkageCell.cells;
		LinkageCell cell = (LinkageCell) cache.get(23);
		if (cell == null) {
			try {
				MethodHandles.Lookup lk = MethodHandles.lookup();
				MethodHandle handle = lk.findStatic(TextLabelPainter.class, "", bootstrapInvokeType());
				cell = LinkageCell.store(23, handle, null);
			} catch (ReflectiveOperationException err) {
				cell = LinkageCell.store(23, null, LinkageCell.toError(err));
			} catch (LinkageError err) {
				cell = LinkageCell.store(23, null, err);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Matches bootstrapInvoke's parameters: lookup, mutable site, name, type and the collected
	 * argument array.
	 */
	private static MethodType bootstrapInvokeType() {
		Class<?>[] pt = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, pt);
	}

	/**
	 * Holds the outcome of one lazy lookup: either a value or the LinkageError that replaced it.
	 */
	private static final class LinkageCell {
		/**
		 * Slot 0 is linkedName, slot 1 the bootstrap handle, slots 2–22 linkedThrow1 to
		 * linkedThrow21, and slot 23 the bootstrapInvoke handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>(
				24);

		final Object value;

		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first cell stored. When threads race, each gets back the
		 * winner's cell, even if it computed its own.
		 */
		static LinkageCell store(int index, Object value, LinkageError e) {
			cells.compareAndSet(index, null, new LinkageCell(value, e));
			return cells.get(index);
		}

		/**
		 * A stored error is thrown on every access, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap handle with lookup, name and type, and requires a CallSite whose
		 * target type equals that type (args[2]). Errors pass through unchanged, and any other
		 * throwable becomes a BootstrapMethodError.
		 */
		static Object link(MethodHandle bsm, Object... args) {
			try {
				Object result = bsm.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite callSite = (CallSite) result;
				if (!callSite.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Accepts only a handle whose first parameter is a Lookup and which takes at least two
		 * arguments. The result is passed through an identity handle of the class in args[2],
		 * which casts it to that class.
		 */
		static Object linkConstant(MethodHandle bsm, Object... args) {
			try {
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
				return identity.invoke(bsm.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the exception type picks the error;
		 * the checks run in order, so a later match replaces an earlier one, and the default is
		 * IncompatibleClassChangeError.
		 */
		static LinkageError toError(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				err = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(e.getMessage());
			}
			// The cause is the original cause if there is one, otherwise the exception itself.
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}

		/**
		 * Same unchecked-cast rethrow as rethrowUnchecked; callers write "throw" only to satisfy
		 * the compiler.
		 */
		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}
	}

}
