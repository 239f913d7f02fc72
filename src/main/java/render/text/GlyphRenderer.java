/*
 * Fills a rectangle obtained from the layout with the settings' fill colour and, when outlining
 * applies, strokes it with the outline colour. paint unpacks its three key arguments into the
 * bounds arguments and routes one drawing decision and all error translation through lazily linked
 * call sites. A site made by bootstrap starts with a target that collects its arguments and hands
 * them to the dispatch-shaped handle. That handle resolves a field or method from a keyed table
 * slot, relinks the site to it and calls it. The slots live in the static resolved and decoded
 * arrays, and Linkage.cells caches each linked handle, site or linkage error.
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

public class GlyphRenderer<ST extends PathSegment, S extends Element>
        extends
            RenderBase<ST, S> {
    /**
     * Settings taken from the context at construction; paint reads the fill colour, outline colour
     * and outlined flag from it on every call.
     */
    private final ST source;

    /**
     * Seven slots of static state shared by all instances: each starts as a stored string and is
     * replaced by its Class, Field or Method once resolved.
     */
    private static final Object[] resolved = new Object[7];

    /**
     * Decoded text per slot of resolved, written by resolveIndex on first use and never cleared.
     */
    private static final String[] decoded = new String[7];

    static {
        // Must run before any resolution, because resolveIndex only decodes slots that still hold
        // a string.
        fillEntries();
    }

    GlyphRenderer(ChartContext<ST, S> context) {
        super(context);
        source = context.getSettings();
    }

    /**
     * Packs keyHigh into bits 32-63, keyMid into bits 16-31 and keyLow into bits 0-15; the shift
     * left then unsigned shift right drops sign extension, so keyLow = (short) -1 contributes
     * 0xFFFF rather than all ones. The packed value is also the version passed to every linked
     * call below.
     */
    @Override
    public void paint(int keyHigh, Graphics2D g2d, char keyMid, short keyLow) {
        // The arguments carry a packed key that is unmasked into the bounds arguments.
        long packed = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // XOR with a fixed mask gives the bounds key, so the bounds requested depend on both the
        // mask and all three caller keys.
        long unmasked = packed ^ 0x26b1912c0a59L;
        // Splits as bounds expects: bits 32-63 as an int, bits 24-31 as one byte, bits 0-23 as a
        // 24-bit int, covering all 64 bits without overlap.
        int boundsHigh = (int) (unmasked >>> 32);
        int boundsMid = (int) (unmasked << 32 >>> 56);
        int boundsLow = (int) (unmasked << 40 >>> 40);
        // Calls the linked string site with a fixed key and packed as version; a non-null result
        // sends paint to draw the outline in the fill colour, skipping the isOutlined check.
        String flag = linkedString(2622300370777730686L, packed);
        // Inherited from RenderBase, which reassembles the three values with the same bit layout
        // and asks the context's layout.
        Rectangle2D rect2d = bounds(boundsHigh, (byte) boundsMid, boundsLow);
        Rectangle2D.Double rect = new Rectangle2D.Double(rect2d.getX(),
                rect2d.getY(), rect2d.getWidth(), rect2d.getHeight());
        // Set outside the try blocks, so a RenderException raised here is not passed through the
        // linked exception sites.
        g2d.setColor(source.getFillColor());
        // The labelled blocks steer control: break drawOutline jumps to the final draw, break
        // translate jumps to the single throw, and the return ends paint with only the fill done.
        drawOutline: {
            RenderException failure;
            translate: {
                try {
                    g2d.fill(rect);
                    if (flag != null) {
                        break drawOutline;
                    }
                    // No flag and outlining off: paint stops after the fill.
                    if (!source.isOutlined()) {
                        return;
                    }
                } catch (RenderException e) {
                    try {
                        // The fill-exception site turns e into another RenderException; throwing
                        // it here is caught at once, so that it, like a RenderException escaping
                        // the linked call itself, reaches the outline site as failure.
                        throw linkedFillException(e, 2622406129516852768L, packed);
                    } catch (RenderException translated) {
                        failure = translated;
                        break translate;
                    }
                }
                try {
                    // Reached only when outlining is on; after switching to the outline colour
                    // control jumps to the draw.
                    g2d.setColor(source.getOutlineColor());
                    break drawOutline;
                } catch (RenderException e) {
                    failure = e;
                }
            }
            // Every RenderException caught above ends here, passed through the outline-exception
            // site and thrown as that site's result.
            throw linkedOutlineException(failure, 2622406129516852768L, packed);
        }
        // Draws in whichever colour is current: the fill colour when flag was non-null, otherwise
        // the outline colour.
        g2d.draw(rect);
    }

    private static RenderException sameException(RenderException e) {
        return e;
    }

    // Decodes the entry selected by the key once and caches the result.
    private static int resolveIndex(long packedKey, long version) {
        // XORs packedKey with version and with version shifted left by 48; with version 0, as the
        // nested class lookups pass, the key is packedKey unchanged.
        long key = packedKey ^ (version << 48 | version);
        // The top 18 bits pick the slot; they must come to 0 through 6, the size of resolved and
        // decoded, or the array access throws.
        int index = (int) (key >>> 46);
        // Already decoded, so repeat calls for the same slot do no further work.
        if (decoded[index] != null) {
            return index;
        }
        Object entry = resolved[index];
        // A slot that no longer holds a string has already been replaced by a resolved Class,
        // Field or Method, so nothing is decoded.
        if (!(entry instanceof String)) {
            return index;
        }
        int start = 0;
        int base;
        // Bits 42-47 form a 6-bit selector from 0 to 63, and the fixed table maps it to the shift
        // subtracted from every key part.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                base = 54; break;
            case 1:
                base = 53; break;
            case 2:
                base = 13; break;
            case 3:
                base = 10; break;
            case 4:
                base = 29; break;
            case 5:
                base = 6; break;
            case 6:
                base = 1; break;
            case 7:
                base = 62; break;
            case 8:
                base = 48; break;
            case 9:
                base = 50; break;
            case 10:
                base = 42; break;
            case 11:
                base = 36; break;
            case 12:
                base = 30; break;
            case 13:
                base = 8; break;
            case 14:
                base = 16; break;
            case 15:
                base = 49; break;
            case 16:
                base = 3; break;
            case 17:
                base = 32; break;
            case 18:
                base = 25; break;
            case 19:
                base = 7; break;
            case 20:
                base = 19; break;
            case 21:
                base = 11; break;
            case 22:
                base = 21; break;
            case 23:
                base = 20; break;
            case 24:
                base = 22; break;
            case 25:
                base = 61; break;
            case 26:
                base = 15; break;
            case 27:
                base = 46; break;
            case 28:
                base = 43; break;
            case 29:
                base = 38; break;
            case 30:
                base = 2; break;
            case 31:
                base = 31; break;
            case 32:
                base = 57; break;
            case 33:
                base = 41; break;
            case 34:
                base = 47; break;
            case 35:
                base = 12; break;
            case 36:
                base = 35; break;
            case 37:
                base = 51; break;
            case 38:
                base = 56; break;
            case 39:
                base = 45; break;
            case 40:
                base = 4; break;
            case 41:
                base = 18; break;
            case 42:
                base = 26; break;
            case 43:
                base = 44; break;
            case 44:
                base = 39; break;
            case 45:
                base = 63; break;
            case 46:
                base = 55; break;
            case 47:
                base = 33; break;
            case 48:
                base = 0; break;
            case 49:
                base = 58; break;
            case 50:
                base = 24; break;
            case 51:
                base = 27; break;
            case 52:
                base = 17; break;
            case 53:
                base = 5; break;
            case 54:
                base = 40; break;
            case 55:
                base = 59; break;
            case 56:
                base = 23; break;
            case 57:
                base = 52; break;
            case 58:
                base = 60; break;
            case 59:
                base = 14; break;
            case 60:
                base = 37; break;
            case 61:
                base = 34; break;
            case 62:
                base = 28; break;
            default:
                base = 9; break;
        }
        int shift = base;
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            // Cuts six 7-bit parts, highest first (k = 0 takes bits 35-41, k = 5 takes bits 0-6),
            // and subtracts the shift modulo 128; for example a part of 5 with shift 10 gives -5,
            // corrected to 123.
            int part = (int) (key >>> 7 * (5 - k) & 0x7fL) - shift;
            if (part < 0) {
                part += 128;
            }
            keys[k] = part;
        }
        char[] chars = ((String) entry).toCharArray();
        // Each character is XORed with the key parts in turn, the parts repeating every six
        // characters.
        for (int k = 0; k < chars.length; k++) {
            int part = keys[k % keys.length];
            // A zero part ends the loop early, leaving the remaining characters as stored.
            if (part == 0) {
                break;
            }
            chars[k] ^= part;
        }
        // Keeps the text in decoded while resolved still holds the original string, which
        // resolveClass, resolveField and resolveMethod later replace with the reflective object.
        decoded[index] = new String(chars);
        return index;
    }

    private static void fillEntries() {
        Object[] entries = GlyphRenderer.resolved;
        entries[0] = "";
        entries[1] = "";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
        entries[5] = "";
        entries[6] = "";
    }

    /**
     * Returns the Class for a slot, loading it by the decoded name the first time and caching it
     * in resolved so later calls skip Class.forName.
     */
    private static Class resolveClass(long packedKey, long version) {
        Object previous = null;
        int index = resolveIndex(packedKey, version);
        Object entry = GlyphRenderer.resolved[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(decoded[index]);
                GlyphRenderer.resolved[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Any loading failure is rethrown unchecked with only the original exception's text,
            // not as its cause.
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    /**
     * Matches the name and the exact declared type (compared with ==, so a subtype or supertype
     * does not match) among fields declared by owner itself; null when none does.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first: owner's own fields, then each superinterface recursively in declaration order;
     * the first match wins.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findFieldInInterfaces(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Decoded field entries hold owner, name and type separated by '\b'.
    private static Field resolveField(long packedKey, long version) {
        int index = resolveIndex(packedKey, version);
        Object entry = GlyphRenderer.resolved[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf(8);
            // The spec splits at '\b' characters: the first and last parts are base-36 numbers
            // used as keys for resolveClass with version 0, the middle part is the field name.
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36), 0L);
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            end++;
            Class type = resolveClass(Long.parseLong(spec.substring(end), 36), 0L);
            Class current = owner;
            while (true) {
                // Each step checks the current class's own fields, then its superinterfaces, then
                // moves to the superclass; a hit is cached in resolved.
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    GlyphRenderer.resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findFieldInInterfaces(interfaces[i], name, type);
                        if (found != null) {
                            GlyphRenderer.resolved[index] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object with no match ends the search with an unchecked error
                // naming owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface, continues the walk from the class
                // resolved from a fixed key instead of stopping.
                if (current == null) {
                    current = resolveClass(327866887982590L, 0L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Requires the same name, the identical return type and exactly count parameter types, each
     * compared with ==; the first declared method that fits is returned.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count,
            Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declared = method.getParameterTypes();
                if (declared.length == count) {
                    int k = 0;
                    while (true) {
                        if (k >= count) {
                            return method;
                        }
                        if (declared[k] != parameterTypes[k]) {
                            break;
                        }
                        k++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findFieldInInterfaces: owner's own methods, then each
     * superinterface recursively.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int count,
            Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, count, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method found = findMethodInInterfaces(interfaces[k], name, returnType, count, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Decoded method entries hold owner, name, parameter types and return type separated by '\b'.
    private static Method resolveMethod(long packedKey, long version) {
        int index = resolveIndex(packedKey, version);
        Object entry = GlyphRenderer.resolved[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36), 0L);
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            int count = -1;
            int cursor = end;
            // Counts the '\b' separators after the name; each type key is followed by one and the
            // last key is the return type, so owner\bname\bA\bB\bR\b gives count 3 and
            // parameterCount 2.
            do {
                count++;
                cursor++;
            } while ((cursor = spec.indexOf(8, cursor)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            Class returnType = null;
            int from = end + 1;
            // Reads each type key in order; every one passes through returnType and only the first
            // parameterCount are kept as parameters, so returnType ends as the last key.
            for (int k = 0; k < count; k++) {
                int to = spec.indexOf(8, from);
                returnType = resolveClass(Long.parseLong(spec.substring(from, to), 36), 0L);
                if (k < parameterCount) {
                    parameterTypes[k] = returnType;
                }
                from = to + 1;
            }
            Class current = owner;
            // First pass: declared methods of owner and of each superclass up to java.lang.Object.
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    GlyphRenderer.resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(327866887982590L, 0L);
                    break;
                }
            }
            Class searched = owner;
            // Second pass: superinterfaces of owner and of each superclass, searched recursively;
            // a null superclass switches to the fallback class as in resolveField.
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method method = findMethodInInterfaces(interfaces[k], name, returnType, parameterCount,
                                parameterTypes);
                        if (method != null) {
                            GlyphRenderer.resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(327866887982590L, 0L);
                }
            }
            // No match in either pass: unchecked error describing owner, return type, name and
            // parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            int k = 0;
            while (k < parameterCount) {
                buffer.append(parameterTypes[k].getName());
                if (++k < parameterCount) {
                    buffer.append("");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    /**
     * The first character of kind picks the handle: 'U' instance getter, 'A' instance setter,
     * U+00FF static getter, 'G' static setter; for methods U+00F0 virtual, U+00CB static, and any
     * other character a special call with the declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
            MethodType type, long packedKey, long version) {
        char mode = kind.charAt(0);
        Object target = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (mode != 'U' && mode != 'A' && mode != '\u00ff' && mode != 'G') {
                method = resolveMethod(packedKey, version);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == '\u00f0') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (mode == '\u00cb') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField(packedKey, version);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (mode == 'U') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (mode == 'A') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (mode == '\u00ff') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // Inserts two ignored long parameters where the site's type has its last two, so the
            // handle matches a site whose calls always end with key and version.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked error carrying the exception class, the
            // member if one was resolved, and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append("")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append("").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // Links the call site on first use and invokes the resolved target.
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type,
            Object[] arguments) {
        try {
            // The last two arguments are the key and version of the call; they choose the member
            // and are otherwise ignored.
            int i = arguments.length - 2;
            long packedKey = (Long) arguments[i];
            i++;
            MethodHandle handle = resolveHandle(lookup, site, kind, type, packedKey, ((Long) arguments[i]).longValue());
            // Relinks the site so later calls go straight to the resolved handle, cast to the
            // site's exact type, and no longer pass through dispatch.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still goes through the uncast handle, spreading the collected
            // arguments back out, including the two trailing longs the handle drops.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The first target collects all call arguments into an Object[] and calls the
            // dispatchHandle handle with lookup, site, kind and type bound in front;
            // explicitCastArguments adapts its Object result to the site's return type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(kind).append("")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Throws thrown unchanged, checked or not: the unchecked cast to T lets it escape without a
     * throws clause, and the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 0 once: the first caller builds the site through the bootstrap handle or stores
     * the LinkageError, and every later call reuses whatever keep stored.
     */
    private static String linkedString(long packedKey, long version) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (long, long) String type, which Linkage.site has
            // already checked against stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(packedKey, version);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class with bootstrapType's shape; a
     * reflective failure is stored as the matching LinkageError, so every later call throws it
     * again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(GlyphRenderer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same shape as bootstrap: lookup, name and site type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2: same pattern as linkedString, but the site takes the caught exception plus key and
     * version and returns the RenderException paint throws.
     */
    private static RenderException linkedFillException(RenderException failure, long packedKey, long version) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        exceptionSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, packedKey, version);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType exceptionSiteType() {
        Class<?>[] parameters = {RenderException.class, long.class, long.class};
        return MethodType.methodType(RenderException.class, parameters);
    }

    /**
     * Slot 3: a separate site of the same type as slot 2, so paint's two failure points each link
     * and cache their own target.
     */
    private static RenderException linkedOutlineException(RenderException failure, long packedKey, long version) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        exceptionSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(failure, packedKey, version);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4: handle with dispatchType's shape, used by bootstrap as the base of each new site's
     * first target.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(GlyphRenderer.class, "", dispatchType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches dispatch: the bound lookup, site, kind and type, then the collected call arguments.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked handle or call site, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot per linked item, indexed 0 to 4; only keep writes a slot, and only while it is
         * still null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win; later writers get the stored Linkage back, so
         * racing threads all use the same site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so linking a slot is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and checks the result is a CallSite
         * whose target type equals arguments[2]; any non-Error failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise NoSuchFieldError, NoSuchMethodError or
         * IllegalAccessError by exception type, else IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the original exception's cause when it has one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the linked callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
