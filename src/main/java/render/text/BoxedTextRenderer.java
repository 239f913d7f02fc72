/*
 * Lays out the rectangle a boxed text element is drawn into, then hands drawing to the base
 * renderer. draw packs its three key arguments into one long and derives the title and legend
 * bounds arguments from it. It then subtracts padding, title height and legend size from the
 * context's width and height, and stores the result in bounds before calling super.draw. Helper
 * values and exception wrapping go through call sites that are linked on first use: bootstrap
 * installs a dispatcher whose first call resolves a field or method from an encoded spec by
 * reflection, retargets the site and invokes it. Resolved members replace their String specs in a
 * shared cache, and each linked site or handle is kept in its own LinkageCell slot.
 */
package render.text;

import app.charts.builders.settings.PathSegment;
import app.charts.builders.render.elements.Element;
import app.errors.RenderException;

import java.awt.Graphics2D;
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

public abstract class BoxedTextRenderer<ST extends PathSegment, S extends Element>  extends BaseRenderer<ST, S> {
    /**
     * Per-slot cache: each entry starts as a String spec and is replaced by the Class, Field or
     * Method it resolves to, so callers test instanceof String to tell an unresolved slot from a
     * resolved one.
     */
    private static final Object[] resolvedCache = new Object[7];
    /**
     * Decoded text for each slot of resolvedCache; a non-null entry marks the slot as already
     * decoded, and decodeSymbol then returns without touching it again.
     */
    private static final String[] symbolNames = new String[7];

    /**
     * bindContext runs after the base constructor, so an override executes before the subclass's
     * own field initializers and constructor body and sees those fields at their default values.
     */
    public BoxedTextRenderer(final ChartContext<ST,S> context) {
        super(context);
        bindContext(context);
    }

    protected abstract void bindContext(final ChartContext<ST,S> context);

    @Override
    public void draw(int keyHigh, Graphics2D g, char keyMid, short keyLow) {
        // the arguments are packed into one key from which the lookup arguments are derived
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // key holds keyHigh in bits 32 to 63, keyMid in bits 16 to 31 and the low 16 bits of
        // keyLow below that; for keyHigh 1, keyMid 2 and keyLow -1 it is 0x1_0002_FFFF, the shift
        // pair on keyLow dropping its sign extension.
        long titleKey = key ^ 0x26b1912c0a59L;
        // seed is the top 32 bits, flag is bits 24 to 31 (cast to byte at the call, so 0x80 and
        // above turn negative) and arg is the low 24 bits.
        int titleSeed = (int) (titleKey >>> 32);
        int titleFlag = (int) (titleKey << 32 >>> 56);
        int titleArg = (int) (titleKey << 40 >>> 40);
        // Built exactly like the title values, so both bounds lookups receive the same seed, flag
        // and arg.
        long legendKey = key ^ 0x26b1912c0a59L;
        int legendSeed = (int) (legendKey >>> 32);
        int legendFlag = (int) (legendKey << 32 >>> 56);
        int legendArg = (int) (legendKey << 40 >>> 40);
        // The box starts one padding in from the left edge.
        double left = context.getSegment().getPadding();
        // Fetched through the site in cell 0; a non-null result puts the legend beside the box
        // and, when keyMid is positive, below it as well, whatever the placement says.
        String flag = symbolSite(2622309265420240635L, key);
        // The box starts below the title box plus one padding.
        double top = context.getTitleBox().getBounds(titleSeed, (byte) titleFlag, titleArg).getHeight()
                + context.getSegment().getPadding();

        // determine the legend width taken from the available width
        double availableWidth;
        boolean legendBeside;
        try {
            availableWidth = context.getWidth();
            legendBeside = flag != null || context.getSegment().getPlacement() == PathSegment.Placement.right;
        } catch (RenderException e) {
            // The caught exception passes through two call sites in turn: the first result is
            // thrown and caught here only to hand it to the second, whose result is what leaves
            // draw. Anything else the sites throw propagates unchanged.
            RenderException cause;
            try {
                throw wrapSite1(e, 2622412724573549829L, key);
            } catch (RenderException wrapped) {
                cause = wrapped;
            }
            throw wrapSite2(cause, 2622412724573549829L, key);
        }
        // A legend that is not beside the box takes no width.
        double legendWidth = legendBeside
                ? context.getLegend().getBounds(legendSeed, (byte) legendFlag, legendArg).getWidth()
                : 0.0;

        double innerWidth;
        PathSegment segment;
        boolean skipPlacement;
        boolean checkPadding;
        try {
            // For a width of 400, a legend of 80 and a padding of 10 this gives 400 - 80 - 20 =
            // 300.
            innerWidth = availableWidth - legendWidth - 2 * context.getSegment().getPadding();
            segment = context.getSegment();
            skipPlacement = keyMid < 0 || flag != null;
            // Extra padding is considered when the flag is set or the legend is placed on the
            // right.
            checkPadding = skipPlacement || segment.getPlacement() == PathSegment.Placement.right;
        } catch (RenderException e) {
            // Same two-stage wrapping as above, through the third and fourth sites.
            RenderException cause;
            try {
                throw wrapSite3(e, 2622412724573549829L, key);
            } catch (RenderException wrapped) {
                cause = wrapped;
            }
            throw wrapSite4(cause, 2622412724573549829L, key);
        }

        // optional extra padding on the side of the legend
        int extraPadding = 0;
        if (checkPadding) {
            // The segment is read from the context again before its padded setting is checked.
            if (!skipPlacement) {
                try {
                    segment = context.getSegment();
                } catch (RenderException e) {
                    throw wrapSite4(e, 2622412724573549829L, key);
                }
            }
            boolean flagOnly;
            try {
                // When the flag is set this stays 1 or 0; only a padded segment with no flag gets
                // the full padding below.
                extraPadding = segment.isPadded() ? 1 : 0;
                flagOnly = flag != null || extraPadding == 0;
            } catch (RenderException e) {
                // Same two-stage wrapping, through the fifth and sixth sites.
                RenderException cause;
                try {
                    throw wrapSite5(e, 2622412724573549829L, key);
                } catch (RenderException wrapped) {
                    cause = wrapped;
                }
                throw wrapSite6(cause, 2622412724573549829L, key);
            }
            if (!flagOnly) {
                try {
                    extraPadding = context.getSegment().getPadding();
                } catch (RenderException e) {
                    throw wrapSite6(e, 2622412724573549829L, key);
                }
            }
        }
        // Continuing the example, a padded right-placed segment with no flag gives 300 - 10 = 290.
        double boxWidth = innerWidth - extraPadding;

        // available height
        double availableHeight;
        double reservedHeight;
        boolean legendBelow = false;
        try {
            availableHeight = context.getHeight();
            reservedHeight = context.getTitleBox().getBounds(titleSeed, (byte) titleFlag, titleArg).getHeight();
            // The title height is subtracted exactly once on every path: when keyMid is positive
            // it comes off availableHeight and reservedHeight is reset to 0 or to the legend
            // height; otherwise reservedHeight keeps the title height and the legend is never
            // reserved.
            if (keyMid > 0) {
                availableHeight -= reservedHeight;
                legendBelow = flag != null
                        || context.getSegment().getPlacement() == PathSegment.Placement.bottom;
                if (!legendBelow) {
                    reservedHeight = 0.0;
                }
            }
        } catch (RenderException e) {
            // Same two-stage wrapping, through the seventh and eighth sites.
            RenderException cause;
            try {
                throw wrapSite7(e, 2622412724573549829L, key);
            } catch (RenderException wrapped) {
                cause = wrapped;
            }
            throw wrapSite8(cause, 2622412724573549829L, key);
        }
        // A legend below the box replaces the reserved height with its own height; the title was
        // already taken off availableHeight.
        if (legendBelow) {
            reservedHeight = context.getLegend().getBounds(legendSeed, (byte) legendFlag, legendArg).getHeight();
        }

        // remove padding on both sides
        double boxHeight = availableHeight - reservedHeight - 2 * context.getSegment().getPadding();

        // Nothing clamps the size, so the width or height comes out negative when the reserved
        // space exceeds the available size.
        bounds = new Rectangle2D.Double(left, top, boxWidth, boxHeight);
        super.draw(keyHigh, g, keyMid, keyLow);
    }

	private static RenderException wrapError(final RenderException renderException) {
		return renderException;
	}

	/**
	 * Combines token with mask copied into both its top and low 16 bits, and takes the slot from
	 * the top 18 bits. Bits 42 to 47 pick a start value, and six 7-bit groups from bit 41 down
	 * give the XOR keys. With a mask of 0, as resolveClass passes, current is just token.
	 */
	private static int decodeSymbol(final long token, final long mask) {
		long current = token ^ (mask << 48 | mask);
		int slot = (int) (current >>> 46);
		// A slot is decoded at most once; a slot already resolved to a Class, Field or Method has
		// no text left to decode.
		if (symbolNames[slot] != null)
			return slot;
		if (!(resolvedCache[slot] instanceof String))
			return slot;
		int counter = 0;
		int step;
		// The six selector bits map to a start value; the default case covers selector 63.
		switch ((int) (current >>> 42) & 0x3F) {
		case 0:
			step = 43;
			break;
		case 1:
			step = 56;
			break;
		case 2:
			step = 31;
			break;
		case 3:
			step = 45;
			break;
		case 4:
			step = 30;
			break;
		case 5:
			step = 53;
			break;
		case 6:
			step = 54;
			break;
		case 7:
			step = 9;
			break;
		case 8:
			step = 21;
			break;
		case 9:
			step = 42;
			break;
		case 10:
			step = 37;
			break;
		case 11:
			step = 50;
			break;
		case 12:
			step = 47;
			break;
		case 13:
			step = 14;
			break;
		case 14:
			step = 49;
			break;
		case 15:
			step = 34;
			break;
		case 16:
			step = 8;
			break;
		case 17:
			step = 13;
			break;
		case 18:
			step = 59;
			break;
		case 19:
			step = 46;
			break;
		case 20:
			step = 16;
			break;
		case 21:
			step = 24;
			break;
		case 22:
			step = 57;
			break;
		case 23:
			step = 17;
			break;
		case 24:
			step = 38;
			break;
		case 25:
			step = 3;
			break;
		case 26:
			step = 19;
			break;
		case 27:
			step = 4;
			break;
		case 28:
			step = 6;
			break;
		case 29:
			step = 20;
			break;
		case 30:
			step = 52;
			break;
		case 31:
			step = 28;
			break;
		case 32:
			step = 40;
			break;
		case 33:
			step = 39;
			break;
		case 34:
			step = 33;
			break;
		case 35:
			step = 62;
			break;
		case 36:
			step = 1;
			break;
		case 37:
			step = 51;
			break;
		case 38:
			step = 18;
			break;
		case 39:
			step = 63;
			break;
		case 40:
			step = 60;
			break;
		case 41:
			step = 44;
			break;
		case 42:
			step = 11;
			break;
		case 43:
			step = 26;
			break;
		case 44:
			step = 15;
			break;
		case 45:
			step = 61;
			break;
		case 46:
			step = 12;
			break;
		case 47:
			step = 48;
			break;
		case 48:
			step = 36;
			break;
		case 49:
			step = 2;
			break;
		case 50:
			step = 0;
			break;
		case 51:
			step = 25;
			break;
		case 52:
			step = 10;
			break;
		case 53:
			step = 7;
			break;
		case 54:
			step = 55;
			break;
		case 55:
			step = 41;
			break;
		case 56:
			step = 58;
			break;
		case 57:
			step = 35;
			break;
		case 58:
			step = 32;
			break;
		case 59:
			step = 29;
			break;
		case 60:
			step = 23;
			break;
		case 61:
			step = 27;
			break;
		case 62:
			step = 5;
			break;
		default:
			step = 22;
		}
		int start = step;
		int[] offsets = new int[6];
		for (int index = 0; index < 6; ++index) {
			// Each group minus the start, wrapped into 0 to 127; a group of 5 with a start of 9
			// gives 5 - 9 + 128 = 124.
			int v = (int) (current >>> 7 * (5 - index) & 0x7F) - start;
			if (v < 0)
				v += 128;
			offsets[index] = v;
		}
		char[] chars = ((String) resolvedCache[slot]).toCharArray();
		for (int index = 0; index < chars.length; ++index) {
			// Keys repeat every six characters, and a zero key ends the loop, leaving the
			// remaining characters as stored.
			int key = offsets[index % offsets.length];
			if (key == 0)
				break;
			chars[index] = (char) (chars[index] ^ key);
		}
		symbolNames[slot] = new String(chars);
		return slot;
	}

	/**
	 * Puts a String into all seven slots so every slot starts undecoded; the static initializer
	 * calls it once at class initialization.
	 */
	private static void initCache() {
		resolvedCache[0] = "";
		resolvedCache[1] = "";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
		resolvedCache[5] = "";
		resolvedCache[6] = "";
	}

	/**
	 * Loads the class named by the decoded slot text and caches the Class in its place. Any
	 * failure becomes a RuntimeException carrying only the original's text, without its cause. A
	 * slot already holding a Field or Method fails the final cast.
	 */
	private static Class resolveClass(final long token, final long mask) {
		int slot = decodeSymbol(token, mask);
		Object ref = resolvedCache[slot];
		try {
			if (ref instanceof String) {
				Class clazz = Class.forName(symbolNames[slot]);
				resolvedCache[slot] = clazz;
				return clazz;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) ref;
	}

	/**
	 * Searches only fields declared directly on clazz, needs an identical type, returns the first
	 * match and returns null when none matches.
	 */
	private static Field findField(Class clazz, String name, Class type) {
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name) && fields[i].getType() == type)
				return fields[i];
		}
		return null;
	}

	/**
	 * Depth-first: the class's own fields, then each superinterface in declaration order,
	 * recursively.
	 */
	private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
		Field f = findField(clazz, name, type);
		if (f != null)
			return f;
		Class[] ifs = clazz.getInterfaces();
		if (ifs != null) {
			for (int i = 0; i < ifs.length; i++) {
				f = findFieldInInterfaces(ifs[i], name, type);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * The spec has three parts separated by char 8: a base-36 class id, the field name and a
	 * base-36 type id, each id resolved with mask 0 (so Long.parseLong of "10" with radix 36 gives
	 * token 36). The search moves up the superclass chain, checking each class's own fields and
	 * then its interfaces. It fails with a RuntimeException only after java.lang.Object itself has
	 * been searched. The found Field replaces the spec in the cache.
	 */
	private static Field resolveField(final long token, final long mask) {
		int info = decodeSymbol(token, mask);
		Object ref = null;
		Field field = null;
		if ((ref = resolvedCache[info]) instanceof String) {
			String spec = symbolNames[info];
			int br = spec.indexOf((char) 8);
			Class clazz = resolveClass(Long.parseLong(spec.substring(0, br), 36), 0);
			int be = br + 1;
			br = spec.indexOf((char) 8, be);
			String name = spec.substring(be, br);
			be = br + 1;
			Class type = resolveClass(Long.parseLong(spec.substring(be), 36), 0);
			Class parent = clazz;
			while ((field = findField(parent, name, type)) == null) {
				Class[] ifs = parent.getInterfaces();
				if (ifs != null) {
					for (int i = 0; i < ifs.length; i++) {
						field = findFieldInInterfaces(ifs[i], name, type);
						if (field != null)
							break;
					}
					if (field != null)
						break;
				}
				if (parent.getName().equals("java.lang.Object")) {
					StringBuffer buf = new StringBuffer();
					buf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(buf.toString());
				}
				parent = parent.getSuperclass();
				// A class with no superclass, such as an interface, continues from the class
				// resolved from a fixed token.
				if (parent == null)
					parent = resolveClass(295171918612562L, 0);
			}
			resolvedCache[info] = field;
		} else {
			field = (Field) ref;
		}
		return field;
	}

	/**
	 * Matches declared methods only, by name, identical return type, parameter count and identical
	 * parameter types in order; null when none matches.
	 */
	private static Method findMethod(Class clazz, String name, Class returnType, int pc, Class[] params) {
		Method[] methods = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
				Class[] current = methods[i].getParameterTypes();
				if (current.length == pc) {
					boolean diff = false;
					for (int j = 0; j < pc; j++) {
						if (current[j] != params[j]) {
							diff = true;
							break;
						}
					}
					if (!diff)
						return methods[i];
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first over clazz and its superinterfaces, recursively, returning the first match.
	 */
	private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int pc, Class[] params) {
		Method method = findMethod(clazz, name, returnType, pc, params);
		if (method != null)
			return method;
		Class[] ifs = clazz.getInterfaces();
		if (ifs != null) {
			for (int i = 0; i < ifs.length; i++) {
				method = findMethodInInterfaces(ifs[i], name, returnType, pc, params);
				if (method != null)
					return method;
			}
		}
		return null;
	}

	/**
	 * After the class id and name, each type id is terminated by char 8, and the last id is the
	 * return type: for the ids P and R the count loop gives paramCount 2, so pc is 1, P becomes
	 * the single parameter and R the return type. A found Method replaces the spec in the cache;
	 * otherwise a RuntimeException names the class, return type, name and parameters.
	 */
	private static Method resolveMethod(final long token, final long mask) {
		int info = decodeSymbol(token, mask);
		Object ref = null;
		Method method = null;
		if ((ref = resolvedCache[info]) instanceof String) {
			String spec = symbolNames[info];
			int br = spec.indexOf((char) 8);
			Class clazz = resolveClass(Long.parseLong(spec.substring(0, br), 36), 0);
			int be = br + 1;
			br = spec.indexOf((char) 8, be);
			String name = spec.substring(be, br);
			int paramCount = -1;
			be = br;
			while (true) {
				++paramCount;
				++be;
				if ((be = spec.indexOf((char) 8, be)) <= -1)
					break;
			}
			int pc = paramCount - 1;
			Class[] params = new Class[pc];
			Class returnType = null;
			be = br + 1;
			for (int i = 0; i < paramCount; i++) {
				br = spec.indexOf((char) 8, be);
				returnType = resolveClass(Long.parseLong(spec.substring(be, br), 36), 0);
				if (i < pc)
					params[i] = returnType;
				be = br + 1;
			}
			// declared methods along the superclass chain first
			Class parent = clazz;
			while ((method = findMethod(parent, name, returnType, pc, params)) == null) {
				if (parent.getName().equals("java.lang.Object"))
					break;

				parent = parent.getSuperclass();
				if (parent == null) {
					parent = resolveClass(295171918612562L, 0);
					break;
				}
			}
			// then the interfaces of every class in the chain
			parent = clazz;
			while (method == null) {
				Class[] ifs = parent.getInterfaces();
				if (ifs != null) {
					for (int i = 0; i < ifs.length; i++) {
						method = findMethodInInterfaces(ifs[i], name, returnType, pc, params);
						if (method != null)
							break;
					}
					if (method != null)
						break;
				}
				if (parent.getName().equals("java.lang.Object"))
					break;

				parent = parent.getSuperclass();
				if (parent == null)
					parent = resolveClass(295171918612562L, 0);
			}
			if (method != null) {
				resolvedCache[info] = method;
			} else {
				StringBuffer buf = new StringBuffer();
				buf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName())
						.append(' ').append(name).append('(');
				for (int i = 0; i < pc; i++) {
					buf.append(params[i].getName());
					if (i + 1 < pc)
						buf.append("");

				}
				buf.append(')');
				throw new RuntimeException(buf.toString());
			}
		} else {
			method = (Method) ref;
		}
		return method;
	}

	/**
	 * The first char of ref picks the access kind. Four values select a field getter, setter,
	 * static getter or static setter. Among the rest, one selects findVirtual and one findStatic,
	 * and all others use findSpecial with the declaring class as the special caller. Lookups run
	 * with the caller's access rights.
	 */
	private static MethodHandle createHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String ref,
			final MethodType proxyType, final long token, final long mask) {
		char kind = ref.charAt(0);
		MethodHandle target = null;
		Field field = null;
		Method method = null;
		try {
			if (kind == 217 || kind == 116 || kind == 113 || kind == 73) {
				field = resolveField(token, mask);
				Class clazz = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (kind == 217)
					target = caller.findGetter(clazz, name, type);
				else if (kind == 116)
					target = caller.findSetter(clazz, name, type);
				else if (kind == 113)
					target = caller.findStaticGetter(clazz, name, type);
				else
					target = caller.findStaticSetter(clazz, name, type);
			} else {
				method = resolveMethod(token, mask);
				Class clazz = method.getDeclaringClass();
				String name = method.getName();
				MethodType desc = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 244)
					target = caller.findVirtual(clazz, name, desc);
				else if (kind == 200)
					target = caller.findStatic(clazz, name, desc);
				else
					target = caller.findSpecial(clazz, name, desc, clazz);
			}
			// Adds two ignored long parameters just before the end, so the handle accepts the
			// token and mask that every call site passes last.
			target = MethodHandles.dropArguments(target, proxyType.parameterCount() - 2, new Class[] { Long.TYPE, Long.TYPE });
		} catch (Exception e) {
			// Any lookup or resolution failure becomes a RuntimeException naming the exception
			// class, the member when one was resolved, and the exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append("").append(field != null ? field.toString()
					: method != null ? method.toString() : " null ").append("").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return target;
	}

	/**
	 * Runs on the first call through a site. The last two collected arguments are the token and
	 * mask, boxed as Long. The resolved target, cast to the site's type, replaces the dispatcher,
	 * so later calls go straight to the target; this first call invokes the target with its own
	 * arguments spread back out.
	 */
	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String dispatcher,
			final MethodType type, final Object[] args) {
		try {
			MethodHandle target = createHandle(lookup, site, dispatcher, type,
					(Long) args[args.length - 2], (Long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Creates a site of the requested type whose initial target collects all arguments into an
	 * Object[] and prepends lookup, the site itself, the dispatcher string and the type, matching
	 * invokeType. The first call therefore reaches the method behind invokeHandle with everything
	 * needed to link itself.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String dispatcher, final MethodType type) {
		MutableCallSite ret = new MutableCallSite(type);
		try {
			MethodHandle dispatch = invokeHandle();
			dispatch = dispatch.asCollector(Object[].class, type.parameterCount());
			dispatch = MethodHandles.insertArguments(dispatch, 0, new Object[] { lookup, ret, dispatcher, type });
			dispatch = MethodHandles.explicitCastArguments(dispatch, type);
			ret.setTarget(dispatch);
		} catch (Exception e) {
			throw new RuntimeException("" + "" + dispatcher + "" + type.toString(), e);
		}
		return ret;
	}

	/**
	 * T is inferred as an unchecked type, so any Throwable, checked or not, leaves without being
	 * declared; callers write throw rethrow(...) so the compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Cell 0 holds the linked site, or the LinkageError from linking it, so a failed link is
	 * rethrown on every later call instead of being retried. invokeExact needs the arguments to be
	 * exactly two longs and the result to be cast to String, matching symbolType.
	 */
	private static String symbolSite(final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(0);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(0, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								symbolType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(0, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (String) site.getTarget().invokeExact(token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Cell 1 holds a handle to a static method of this class with bootstrapType's signature, the
	 * same signature as bootstrap; a reflective failure is stored as the matching LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell ref = LinkageCell.cells.get(1);
		if (ref == null) {
			try {
				ref = LinkageCell.keep(1,
						MethodHandles.lookup().findStatic(BoxedTextRenderer.class, "", bootstrapType()),
						(LinkageError) null);
			} catch (ReflectiveOperationException e) {
				ref = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError linkageError) {
				ref = LinkageCell.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) ref.get();
	}

	/**
	 * Lookup, name and type, the parameter list of bootstrap and of the arguments passed to
	 * linkSite.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class,
				new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType symbolType() {
		return MethodType.methodType(String.class,
				new Class[] { Long.TYPE, Long.TYPE });
	}

	/**
	 * Cell 2; it links on first use like symbolSite. invokeExact needs exactly a RenderException
	 * and two longs, matching wrapType, and the site's result is returned to the caller, not
	 * thrown.
	 */
	private static RenderException wrapSite1(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(2);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(2, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(2, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static MethodType wrapType() {
		return MethodType.methodType(RenderException.class,
				new Class[] { RenderException.class, Long.TYPE, Long.TYPE });
	}

	/**
	 * Same as wrapSite1, using cell 3.
	 */
	private static RenderException wrapSite2(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(3);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(3, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(3, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Same as wrapSite1, using cell 4.
	 */
	private static RenderException wrapSite3(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(4);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(4, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(4, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Same as wrapSite1, using cell 5.
	 */
	private static RenderException wrapSite4(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(5);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(5, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(5, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Same as wrapSite1, using cell 6.
	 */
	private static RenderException wrapSite5(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(6);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(6, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(6, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Same as wrapSite1, using cell 7.
	 */
	private static RenderException wrapSite6(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(7);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(7, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(7, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Same as wrapSite1, using cell 8.
	 */
	private static RenderException wrapSite7(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(8);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(8, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(8, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Same as wrapSite1, using cell 9.
	 */
	private static RenderException wrapSite8(final RenderException cause, final long token, final long mask) {
		LinkageCell handle = LinkageCell.cells.get(9);
		if (handle == null) {
			try {
				handle = LinkageCell.keep(9, 
						LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "",
								wrapType()),
						(LinkageError) null);
			} catch (LinkageError linkageError) {
				handle = LinkageCell.keep(9, null, linkageError);
			}
		}
		try {
			CallSite site = (CallSite) handle.get();
			return (RenderException) site.getTarget().invokeExact(cause, token, mask);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	/**
	 * Cell 10 holds a handle to a static method of this class with invokeType's signature, the
	 * same signature as bootstrapInvoke.
	 */
	private static MethodHandle invokeHandle() {
		LinkageCell ref = LinkageCell.cells.get(10);
		if (ref == null) {
			try {
				ref = LinkageCell.keep(10,
						MethodHandles.lookup().findStatic(BoxedTextRenderer.class, "", invokeType()),
						(LinkageError) null);
			} catch (ReflectiveOperationException e) {
				ref = LinkageCell.keep(10, null, LinkageCell.failure(e));
			} catch (LinkageError linkageError) {
				ref = LinkageCell.keep(10, null, linkageError);
			}
		}
		return (MethodHandle) ref.get();
	}

	private static MethodType invokeType() {
		return MethodType.methodType(Object.class, new Class[] {
				java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class,
				java.lang.invoke.MethodType.class, Object[].class });
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it; get rethrows the stored
	 * error each time it is called.
	 */
	private static final class LinkageCell {
		final Object value;
		final LinkageError error;
		/**
		 * Eleven slots: 0 for symbolSite, 1 for the bootstrap handle, 2 to 9 for the eight wrap
		 * sites and 10 for the dispatch handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(11);

		LinkageCell(final Object v, final LinkageError err) {
			value = v;
			error = err;
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * compareAndSet installs a cell only into an empty slot, and the slot's current cell is
		 * returned, so threads racing to link all use whichever cell was stored first, failure
		 * cells included.
		 */
		static LinkageCell keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return (LinkageCell) cells.get(index);
		}

		/**
		 * args are the lookup, name and requested type. The result must be a CallSite whose target
		 * type equals that requested type. Errors pass through as they are, and any other
		 * throwable becomes a BootstrapMethodError.
		 */
		static Object linkSite(final MethodHandle boot, final Object... args) {
			try {
				Object o = boot.invokeWithArguments(args);
				if (!(o instanceof CallSite))
					throw new ClassCastException();
				CallSite site = (CallSite) o;
				if (!site.getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return o;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires a bootstrap whose first of at least two parameters is a Lookup, and treats
		 * args[2] as the expected Class; the result passes through an identity handle of that
		 * class, which casts it.
		 */
		static Object linkConstant(final MethodHandle boot, final Object... args) {
			try {
				if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Class target = (Class) args[2];
				MethodHandle identity = MethodHandles.identity(target);
				Object result = boot.invokeWithArguments(args);
				return identity.invoke(result);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Returns the cause directly when it is already a LinkageError. Otherwise it maps
		 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
		 * errors and anything else to IncompatibleClassChangeError, with the original cause, or
		 * the exception itself, attached.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				le = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				le = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				le = new NoSuchFieldError(e.getMessage());
			le.initCause(e.getCause() == null ? e : e.getCause());
			return le;
		}

		/**
		 * Unchecked rethrow like rethrow, used so a site's exception reaches the caller of a site
		 * method unwrapped.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

	static {
		// Runs after the static arrays above are created, so every cache slot holds its String
		// spec before any decode can run.
		initCache();
	}
}
