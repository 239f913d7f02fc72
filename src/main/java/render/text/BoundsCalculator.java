/*
 * Paints an axis's label and ticks as one unit and records the rectangle they cover together: side
 * by side for Y alignment, stacked for X alignment. paint receives a key split across three
 * arguments, packs it into a long, and derives the keys it passes to the nested renderers'
 * getBounds; getBounds later returns whatever rectangle the last paint stored. The static helpers
 * send string lookups and exception rethrows through lazily linked call sites. Each site's
 * bootstrap resolves a Class, Field or Method from an encoded spec held in shared static caches,
 * then retargets the site to a direct handle so later calls skip resolution. Link results and link
 * failures are stored in a thirteen-cell atomic array, and the first outcome stored in a cell is
 * reused by every later call.
 */
package render.text;

import app.builders.state.FontStyle;
import app.builders.chart.render.model.ChartModel;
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

/**
 * Drawable whose paint fills the bounds field and whose getBounds hands that field back; the type
 * parameters are passed through to the context and both nested renderers.
 */
public class BoundsCalculator<ST extends FontStyle, S extends ChartModel> implements Drawable {
    private final ChartContext<ST, S> context;
    /**
     * Selects the layout branch in paint; any value other than X or Y leaves the bounds empty.
     */
    private final Axis.Alignment alignment;
    private final LabelRenderer<ST, S> labelRenderer;
    private final AxisTickRenderer<ST, S> tickRenderer;
    /**
     * Replaced on every paint call, and null until paint has run once.
     */
    private Rectangle2D bounds;

    /**
     * Both nested renderers get the same context, alignment and axis as this calculator, so their
     * style and spacing agree with the one used to combine them.
     */
    BoundsCalculator(ChartContext<ST, S> context, Axis.Alignment alignment, Axis axis) {
        this.context = context;
        this.alignment = alignment;
        this.labelRenderer = new LabelRenderer<>(context, alignment, axis);
        this.tickRenderer = new AxisTickRenderer<>(context, alignment, axis);
    }

    /**
     * Returns the rectangle stored by the most recent paint and does not use its three key
     * arguments; before the first paint this is null.
     */
    @Override
    public Rectangle2D getBounds(int i, byte b, int n) {
        return bounds;
    }

    /**
     * Paints both parts. With alignment Y they are placed side by side, with alignment X
     * they are stacked; otherwise the bounds are left empty.
     */
    @Override
    public void paint(int keyHigh, Graphics2D g2, char keyMid, short keyLow) {
        // Packs the key into one long: keyHigh fills the top 32 bits, keyMid bits 16 to 31 and
        // keyLow bits 0 to 15. The shifts left and then right strip the sign extension of keyLow.
        // For example, keyHigh 1, keyMid 2 and keyLow -1 give 0x00000001_0002FFFF.
        long packed = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // key arguments for the nested getBounds calls
        long boundsKey = packed ^ 0x26b1912c0a59L;
        // Splits the mixed key into the getBounds argument shapes: the upper 32 bits become the
        // int, bits 24 to 31 the byte, and the low 24 bits the last int.
        int boundsKeyHigh = (int) (boundsKey >>> 32);
        byte boundsKeyMid = (byte) (boundsKey << 32 >>> 56);
        int boundsKeyLow = (int) (boundsKey << 40 >>> 40);
        // Only a null result lets painting go ahead; any non-null string drops through to the
        // empty-bounds reset at the end.
        String flag = loadStringSite(2622348621914762573L, packed);
        if (flag == null) {
            if (alignment == Axis.Alignment.Y) {
                // The Y layout paints only when keyHigh is positive and keyLow is non-negative;
                // keyHigh 0, for example, skips straight to empty bounds.
                if (keyHigh > 0 && keyLow >= 0) {
                    boolean enabled;
                    try {
                        // The style is checked before anything is drawn, so a disabled direction
                        // paints nothing and ends with empty bounds.
                        enabled = context.getStyle().isHorizontalEnabled();
                    } catch (RenderException e) {
                        // The caught exception passes through three rethrow sites, innermost
                        // first, and whatever the outermost returns is thrown. These sites are
                        // reached only on failure, so they are linked only then.
                        throw rethrowSite5(rethrowSite4(rethrowSite3(e, 2622371780147564827L, packed),
                                2622371780147564827L, packed), 2622371780147564827L, packed);
                    }
                    if (enabled) {
                        try {
                            // Both renderers paint before any of their bounds are read below.
                            labelRenderer.paint(keyHigh, g2, keyMid, keyLow);
                            tickRenderer.paint(keyHigh, g2, keyMid, keyLow);
                            // Label origin, with width = label width + spacing + tick width and
                            // height = tick height. Example: a label at (10,20) of width 30,
                            // spacing 4, a tick width of 6 and a tick height of 50 give
                            // (10,20,40,50).
                            bounds = new Rectangle2D.Double(
                                    labelRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getX(),
                                    labelRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getY(),
                                    labelRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getWidth()
                                            + context.getStyle().getSpacing()
                                            + tickRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getWidth(),
                                    tickRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getHeight());
                            // Returning here keeps the computed rectangle from being overwritten
                            // by the reset at the end of the method.
                            return;
                        } catch (RenderException e) {
                            // Failures while painting or measuring go through a shorter chain of
                            // two rethrow sites.
                            throw rethrowSite5(rethrowSite4(e, 2622371780147564827L, packed),
                                    2622371780147564827L, packed);
                        }
                    }
                }
            } else if (alignment == Axis.Alignment.X && keyMid > '\0') {
                // Reached only for X alignment with keyMid above zero, which is any char except
                // '\0'; keyHigh and keyLow are not checked on this path.
                boolean enabled;
                try {
                    enabled = context.getStyle().isVerticalEnabled();
                } catch (RenderException e) {
                    throw rethrowSite10(rethrowSite9(rethrowSite8(e, 2622371780147564827L, packed),
                            2622371780147564827L, packed), 2622371780147564827L, packed);
                }
                if (enabled) {
                    try {
                        labelRenderer.paint(keyHigh, g2, keyMid, keyLow);
                        tickRenderer.paint(keyHigh, g2, keyMid, keyLow);
                        // Tick origin and label width, with height = tick height + spacing + label
                        // height. Example: a tick at (5,100) of height 8, spacing 3, and a label
                        // of width 70 and height 12 give (5,100,70,23).
                        bounds = new Rectangle2D.Double(
                                tickRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getX(),
                                tickRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getY(),
                                labelRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getWidth(),
                                tickRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getHeight()
                                        + context.getStyle().getSpacing()
                                        + labelRenderer.getBounds(boundsKeyHigh, boundsKeyMid, boundsKeyLow).getHeight());
                        return;
                    } catch (RenderException e) {
                        throw rethrowSite10(rethrowSite9(e, 2622371780147564827L, packed),
                                2622371780147564827L, packed);
                    }
                }
            }
        }
        // Every path that does not return above ends here: a non-null flag, a failed key check, a
        // disabled style, or an alignment that is neither X nor Y. Each of them stores a zero-size
        // rectangle at the origin.
        bounds = new Rectangle2D.Double();
    }

    /**
     * Returns the nested label context.
     *
     * @return label context
     */
    LabelRenderer<ST, S> getLabelRenderer() {
        return labelRenderer;
    }

    /**
     * Each slot starts as raw text and is later replaced by the Class, Field or Method resolved
     * from it; an instanceof String check on a slot tells whether it is still unresolved.
     */
    private static final Object[] constantCache = new Object[7];

    /**
     * Holds the decoded text for each slot. It is filled once per slot by loadString and read by
     * the resolvers.
     */
    private static final String[] stringCache = new String[7];

    static {
        // Runs at class initialization, so the constant slots are filled before any static helper
        // reads them.
        initConstants();
    }

    private static RenderException passThrough(RenderException caught) {
        // Returns the given exception unchanged.
        return caught;
    }

    private static int loadString(long k, long callerKey) {
        // Mixes the caller key into the lookup key: its low 16 bits land in both the top and the
        // bottom of the mask before the XOR.
        long m = k ^ (callerKey << 48 | callerKey);
        // The top 18 bits of the mixed key pick the slot. The unsigned shift keeps the slot
        // non-negative, and the keys must make it fall in 0 to 6 because both caches hold seven
        // entries.
        int slot = (int) (m >>> 46);
        // Already decoded, or already resolved to a non-String object; either way the slot is
        // returned without decoding again.
        if (stringCache[slot] != null)      return slot;
        Object raw = constantCache[slot];
        if (!(raw instanceof String)) return slot;
        String decrypted;
        {
            char[] cs = ((String) raw).toCharArray();
            int seed;
            // Bits 42 to 47 of the mixed key give a value from 0 to 63, which a fixed table maps
            // to a seed; the default case covers 63.
            switch ((int) (m >>> 42 & 0x3f)) {
                case 0: seed = 42; break;
                case 1: seed = 33; break;
                case 2: seed = 32; break;
                case 3: seed = 53; break;
                case 4: seed = 12; break;
                case 5: seed = 31; break;
                case 6: seed = 51; break;
                case 7: seed = 41; break;
                case 8: seed = 0; break;
                case 9: seed = 62; break;
                case 10: seed = 45; break;
                case 11: seed = 6; break;
                case 12: seed = 17; break;
                case 13: seed = 18; break;
                case 14: seed = 46; break;
                case 15: seed = 25; break;
                case 16: seed = 50; break;
                case 17: seed = 34; break;
                case 18: seed = 2; break;
                case 19: seed = 47; break;
                case 20: seed = 23; break;
                case 21: seed = 1; break;
                case 22: seed = 26; break;
                case 23: seed = 5; break;
                case 24: seed = 10; break;
                case 25: seed = 27; break;
                case 26: seed = 55; break;
                case 27: seed = 19; break;
                case 28: seed = 39; break;
                case 29: seed = 38; break;
                case 30: seed = 9; break;
                case 31: seed = 22; break;
                case 32: seed = 7; break;
                case 33: seed = 59; break;
                case 34: seed = 15; break;
                case 35: seed = 60; break;
                case 36: seed = 28; break;
                case 37: seed = 52; break;
                case 38: seed = 40; break;
                case 39: seed = 35; break;
                case 40: seed = 20; break;
                case 41: seed = 44; break;
                case 42: seed = 24; break;
                case 43: seed = 37; break;
                case 44: seed = 36; break;
                case 45: seed = 16; break;
                case 46: seed = 61; break;
                case 47: seed = 14; break;
                case 48: seed = 8; break;
                case 49: seed = 4; break;
                case 50: seed = 29; break;
                case 51: seed = 48; break;
                case 52: seed = 30; break;
                case 53: seed = 49; break;
                case 54: seed = 43; break;
                case 55: seed = 21; break;
                case 56: seed = 11; break;
                case 57: seed = 56; break;
                case 58: seed = 13; break;
                case 59: seed = 3; break;
                case 60: seed = 54; break;
                case 61: seed = 57; break;
                case 62: seed = 58; break;
                default: seed = 63; break;
            }
            int delta = seed;
            int[] deltas = new int[6];
            // Six 7-bit groups are taken from bits 35 to 41 down to bits 0 to 6, and each has the
            // seed subtracted modulo 128. For example, a group of 5 with a seed of 10 gives -5 +
            // 128 = 123.
            for (int i = 0; i < 6; i++) {
                int x = (int) (m >>> 7 * (5 - i) & 0x7f) - delta;
                deltas[i] = x < 0 ? x + 128 : x;
            }
            // Each char is XORed with the deltas in turn, cycling every six chars. A zero delta
            // stops the loop, so the chars from that point on stay as stored.
            for (int i = 0; i < cs.length; i++) {
                int d = deltas[i % deltas.length];
                if (d == 0)     break;
                cs[i] = (char) (cs[i] ^ d);
            }
            decrypted = new String(cs);
        }
        // The decoded text is cached before returning, so each slot is decoded at most once.
        stringCache[slot] = decrypted;
        return slot;
    }

    private static void initConstants() {
        constantCache[0] = "";
        constantCache[1] = "";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
        constantCache[5] = "";
        constantCache[6] = "";
    }

    private static Class resolveClass(long ds, long ds2) {
        Class cls = null;
        // Decodes the class name into stringCache, then loads the class and overwrites the slot,
        // so later calls return the cached Class.
        int slot = loadString(ds, ds2);
        Object ref = constantCache[slot];
        try {
            if (ref instanceof String) {
                cls = Class.forName(stringCache[slot]);
                constantCache[slot] = cls;
                return cls;
            }
        } catch (Exception ex) {
            // Any loading failure becomes an unchecked exception that carries only the failure's
            // text.
            throw new RuntimeException(ex.toString());
        }
        return (Class) ref;
    }


    private static Field findDeclaredField(Class owner, String name, Class type) {
        // The name must match and the field type must be the identical Class object; the first
        // such field in declaration order wins, and null means none.
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    private static Field findField(Class owner, String name, Class type) {
        // Checks the owner's own fields, then searches its interfaces depth-first; superclasses
        // are not visited here.
        Field f = findDeclaredField(owner, name, type);
        if (f != null) return f;
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Field resolveField(long ds, long ds2) {
        int slot = loadString(ds, ds2);
        Object ref = constantCache[slot];
        if (ref instanceof String) {
            String spec = stringCache[slot];
            // The spec has three parts separated by char code 8: a base-36 key for the owning
            // class, the field name, and a base-36 key for the field type.
            int s0 = spec.indexOf(8);
            int s1 = spec.indexOf(8, s0 + 1);
            Class clazz = resolveClass(Long.parseLong(spec.substring(0, s0), 36), 0);
            String fieldName = spec.substring(s0 + 1, s1);
            Class fieldType = resolveClass(
                    Long.parseLong(spec.substring(s1 + 1), 36), 0);
            // Walks from the owning class up its superclass chain. At each level it checks
            // declared fields, then each interface's fields, and caches the first match in the
            // slot.
            Class cursor = clazz;
            while (true) {
                Field f = findDeclaredField(cursor, fieldName, fieldType);
                if (f != null) {
                    constantCache[slot] = f;
                    return f;
                }
                Class[] ifaces = cursor.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findField(ifaces[i], fieldName, fieldType);
                        if (f != null) {
                            constantCache[slot] = f;
                            return f;
                        }
                    }
                }
                // The walk stops after java.lang.Object has been checked.
                if (cursor.getName().equals("java.lang.Object")) break;
                cursor = cursor.getSuperclass();
                // When a type has no superclass, the walk continues from a class resolved from a
                // fixed key instead of stopping.
                if (cursor == null) cursor = resolveClass(340640233300396L, 0);
            }
            // Nothing matched anywhere on the chain, so an unchecked exception names the class,
            // the field type and the field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) ref;
    }


    /**
     * A method matches only by exact name, identical return type, the same parameter count and
     * identical parameter types at every position.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int arity, Class[] params) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
            Class[] mp = m.getParameterTypes();
            if (mp.length != arity) continue;
            boolean match = true;
            for (int i = 0; i < arity; i++) {
                if (mp[i] != params[i]) {
                    match = false;
                    break;
                }
            }
            if (match) return m;
        }
        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int arity, Class[] params) {
        // Checks the owner's own methods, then searches its interfaces recursively; superclasses
        // are not visited.
        Method m = findDeclaredMethod(owner, name, returnType, arity, params);
        if (m != null) return m;
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethod(ifaces[i], name, returnType, arity, params);
                if (m != null) return m;
            }
        }
        return null;
    }

    private static Method resolveMethod(long ds, long ds2) {
        int slot = loadString(ds, ds2);
        Object ref = constantCache[slot];
        if (ref instanceof String) {
            String spec = stringCache[slot];
            // The spec is a class key, the method name, and then one entry per type, each ending
            // with char code 8. The last type entry is the return type and the others are the
            // parameter types in order.
            int idx = spec.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(spec.substring(0, idx), 36), 0);
            int idx2 = idx + 1;
            idx = spec.indexOf(8, idx2);
            String methodName = spec.substring(idx2, idx);
            // count the type entries that follow the method name
            int tail = idx;
            int cnt = -1;
            do {
                cnt++;
                tail++;
                tail = spec.indexOf(8, tail);
            } while (tail > -1);
            idx2 = idx + 1;
            Class returnType = null;
            // Every type entry except the last is a parameter, so cnt 2 gives one parameter.
            int plen = cnt - 1;
            Class[] ptypes = new Class[plen];
            // Each entry is parsed as a base-36 number and resolved to a Class through
            // resolveClass.
            for (int i = 0; i < cnt; i++) {
                idx = spec.indexOf(8, idx2);
                Class c = resolveClass(Long.parseLong(spec.substring(idx2, idx), 36), 0);
                if (i < plen) {
                    ptypes[i] = c;
                } else {
                    returnType = c;
                }
                idx2 = idx + 1;
            }
            // First pass: only declared methods are checked, walking up the superclass chain to
            // java.lang.Object.
            Class cursor = clazz;
            while (true) {
                Method mm = findDeclaredMethod(cursor, methodName, returnType, plen, ptypes);
                if (mm != null) {
                    constantCache[slot] = mm;
                    return mm;
                }
                if (cursor.getName().equals("java.lang.Object")) break;
                cursor = cursor.getSuperclass();
                if (cursor == null) {
                    // With no superclass, this pass resolves the fixed-key class, discards the
                    // result, and ends.
                    resolveClass(340640233300396L, 0);
                    break;
                }
            }
            // Second pass: walks the same chain again and searches each level's interfaces.
            cursor = clazz;
            while (true) {
                Class[] ifaces = cursor.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method mm = findMethod(ifaces[i], methodName, returnType, plen, ptypes);
                        if (mm != null) {
                            constantCache[slot] = mm;
                            return mm;
                        }
                    }
                }
                if (cursor.getName().equals("java.lang.Object")) break;
                cursor = cursor.getSuperclass();
                if (cursor == null) cursor = resolveClass(340640233300396L, 0);
            }
            // Nothing matched, so the unchecked message lists the class, the return type, the name
            // and the parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < plen) {
                sb.append(ptypes[i].getName());
                if (++i >= plen) continue;
                sb.append("");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) ref;
    }


    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String spec, MethodType targetType, long ds, long ds2) {
        // The first char of the call-site name picks the handle kind. Four kinds read or write a
        // field, instance or static; 'd' and 'F' look up virtual and static methods; any other
        // kind is a special (non-virtual) call with the declaring class as caller.
        char kind = spec.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (kind == '\u00ed' || kind == 'b' || kind == 'I' || kind == 'o') {
                // The member itself comes from the two trailing keys passed at the first call, not
                // from the rest of the name.
                field = resolveField(ds, ds2);
                Class clazz = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00ed') {
                    mh = lookup.findGetter(clazz, name, fieldType);
                } else if (kind == 'b') {
                    mh = lookup.findSetter(clazz, name, fieldType);
                } else if (kind == 'I') {
                    mh = lookup.findStaticGetter(clazz, name, fieldType);
                } else {
                    mh = lookup.findStaticSetter(clazz, name, fieldType);
                }
            } else {
                method = resolveMethod(ds, ds2);
                Class clazz = method.getDeclaringClass();
                String name = method.getName();
                // The method type is rebuilt from the resolved method's own return and parameter
                // types, so the lookup asks for exactly that signature.
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'd') {
                    mh = lookup.findVirtual(clazz, name, mt);
                } else if (kind == 'F') {
                    mh = lookup.findStatic(clazz, name, mt);
                } else {
                    mh = lookup.findSpecial(clazz, name, mt, clazz);
                }
            }
            // Adds two ignored long parameters just before the end, so the handle accepts the same
            // trailing key pair that every call through the site passes.
            return MethodHandles.dropArguments(mh, targetType.parameterCount() - 2, Long.TYPE, Long.TYPE);
        } catch (Exception ex) {
            StringBuilder detail = new StringBuilder();
            // The failure text combines the exception class, the member if one was resolved, and
            // the exception itself.
            detail.append(ex.getClass().getName()).append("").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append("").append(ex.toString());
            throw new RuntimeException(detail.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String spec, MethodType type, Object[] bsmArgs) {
        try {
            // The last two collected arguments are always the long key pair.
            long ds = (Long) bsmArgs[bsmArgs.length - 2];
            long ds2 = (Long) bsmArgs[bsmArgs.length - 1];
            MethodHandle mh = createMethodHandle(lookup, callSite, spec, type, ds, ds2);
            // Retargets the site to the direct handle, cast to the site's type, so every later
            // call skips this bootstrap.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Also serves the first call itself, by spreading the collected arguments into the new
            // handle.
            return mh.asSpreader(Object[].class, bsmArgs.length).invoke(bsmArgs);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String spec, MethodType type) {
        // A mutable site is needed because its target is replaced after the first call.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // The initial target binds lookup, site, name and type ahead of invokeBootstrap and
            // gathers all call arguments into one Object array.
            MethodHandle mh = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, spec, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(spec).append("").append(type.toString()).toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // Throws any Throwable without declaring it, because T is inferred as an unchecked type at
        // the call; the method never returns.
        throw (T) th;
    }

    private static String loadStringSite(long key, long callerKey) {
        // Cell 0 holds the linked string site. A link failure is stored there too, so every later
        // call rethrows the same error instead of linking again.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (long,long)String shape; the String cast supplies the
            // return type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, callerKey);
        } catch (Throwable t) {
            // Any throwable from the target is rethrown as is, without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Cell 1 caches a handle to this class's static bootstrap with the (Lookup,
                // String, MethodType) to CallSite shape.
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BoundsCalculator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{long.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each rethrowSiteN follows loadStringSite's pattern with its own cell, 2 to 11 for N 1 to 10,
     * and rethrowType's signature, so the ten sites link and retarget independently.
     */
    private static RenderException rethrowSite1(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Signature shared by the ten rethrow sites: the exception plus two long keys in, an exception
     * out.
     */
    private static MethodType rethrowType() {
        Class<?>[] parameters = new Class<?>[]{RenderException.class, long.class, long.class};
        return MethodType.methodType(RenderException.class, parameters);
    }

    private static RenderException rethrowSite2(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite3(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite4(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite5(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite6(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite7(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite8(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite9(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static RenderException rethrowSite10(RenderException exception, long key, long callerKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linkage.get()).getTarget().invokeExact(exception, key, callerKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 12 caches the handle to invokeBootstrap, which every new site uses as its first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, MethodHandles.lookup().findStatic(BoundsCalculator.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match invokeBootstrap's parameters exactly, Object[] included, for the lookup to
     * succeed.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteLinkage {
        /**
         * Thirteen cells: 0 for the string site, 1 for the bootstrap handle, 2 to 11 for the
         * rethrow sites, and 12 for the invokeBootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Stores only if the cell is still empty. When several threads race, each may build a
            // value, but the first one stored wins and every caller gets it back.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown on each access, so a cell that failed to link is
                // never retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with the arguments lookup, name and type in that order.
                Object chosen = bootstrap.invokeWithArguments(arguments);
                if (!(chosen instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The new site's target must have exactly the requested type, which is the third
                // argument.
                boolean ok = ((CallSite) chosen).getTarget().type().equals(arguments[2]);
                if (!ok) {
                    throw new WrongMethodTypeException();
                }
                return chosen;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                // Errors pass through unchanged; any other failure is wrapped as a
                // BootstrapMethodError.
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                boolean ok = bootstrap.type().parameterCount() >= 2;
                if (ok) {
                    ok = bootstrap.type().parameterType(0) == MethodHandles.Lookup.class;
                }
                if (!ok) {
                    throw new BootstrapMethodError();
                }
                // The identity handle on the requested class, the third argument, checks and casts
                // the bootstrap's result to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: access failures, missing methods and missing fields each map to their own
            // error, and anything else to IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError generated = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                generated = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                generated = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                generated = new NoSuchFieldError(exception.getMessage());
            }
            // The cause of the new error is the exception's own cause if present, else the
            // exception itself.
            generated.initCause(exception.getCause() == null ? exception : exception.getCause());
            return generated;
        }

        /**
         * Rethrows any throwable unchanged and without declaring it, like rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
