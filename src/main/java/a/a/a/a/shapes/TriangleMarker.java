/*
 * Draws a filled triangle marker, then sends packed 64-bit keys through four helper calls:
 * resolveSegments, lookupSegments, storeSegments and wrapRender. Each helper lazily links a
 * MutableCallSite held in a LinkageCell slot and invokes that site's target. On its first call, a
 * site runs invokeBootstrap. That method has createHandle resolve a Field or Method from a keyed
 * descriptor, installs a direct handle as the new target, and calls it. The static cache and names
 * arrays are shared by resolveString, resolveClass, resolveField and resolveMethod, so each pool
 * slot is decoded, parsed and resolved once.
 */
package a.a.a.a.shapes;

import app.charts.builders.settings.PathSegment;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TriangleMarker extends Marker {
    /**
     * Thirteen slots, indexed by the pool number that resolveString extracts. A slot starts as raw
     * text, or as a Class for slot 4. The first successful resolveClass, resolveField or
     * resolveMethod on a slot replaces its entry with the resolved Class, Field or Method, so
     * later calls skip parsing.
     */
    private static final Object[] cache = new Object[13];
    /**
     * Decoded descriptor text per pool slot. A non-null entry tells resolveString the slot is
     * already decoded, so it returns without touching the text again.
     */
    private static final String[] names = new String[13];

    static {
        // Both arrays must be filled before any resolver reads them, and the static initializer
        // guarantees this when the class loads.
        initCache();
    }

    @Override
    public void draw(int keyHigh, Graphics2D g2, double x, double y, int size, int keyMid, byte keyLow) {
        // Packs three ints into one long: keyHigh fills bits 32 to 63, the low 24 bits of keyMid
        // land in bits 8 to 31, and the low 8 bits of keyLow sit in bits 0 to 7. The shift pairs
        // strip sign extension. For example, keyHigh 1, keyMid 2 and keyLow 3 give 0x100000203.
        PathSegment[] segments = TriangleMarker.resolveSegments(8714336154112953602L, (long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56);
        g2.setStroke(this.outlineStroke);
        // Dividing by 2.0 keeps half-pixel radii; with integer division, size 5 would give r 2
        // instead of 2.5.
        double r = size / 2.0;
        // For x 50, y 50 and size 10: r is 5, tx is 45 and ty is 46. The vertices are (45,46),
        // (50,56) and (55,46). That is a triangle with its flat edge on top and its apex pointing
        // down in screen coordinates, shifted one pixel lower than the centre.
        double tx = x - r;
        double ty = 1.0 + y - r;
        // Path2D.Double keeps the fractional coordinates that come from an odd size.
        Path2D path = new Path2D.Double();
        path.moveTo(tx, ty);
        path.lineTo(x, ty + size);
        path.lineTo(tx + size, ty);
        // Closing the path joins the last vertex back to (tx, ty) so fill covers the whole
        // triangle.
        path.closePath();
        g2.fill(path);
        try {
            // The same packed key is passed to both linked calls. storeSegments runs only when
            // lookupSegments returns a non-null array, and it then receives a fresh five-element
            // array.
            if (TriangleMarker.lookupSegments(8714454406823865156L, (long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56) != null) {
                TriangleMarker.storeSegments(new PathSegment[5], 8713937003439610642L, (long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56);
            }
        } catch (RenderException problem) {
            // A RenderException from either linked call goes through wrapRender, and whatever
            // exception that call returns is thrown from draw.
            throw TriangleMarker.wrapRender(problem, 8714295876690581349L, (long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56);
        }
    }

    private static RenderException identity(RenderException original) {
        return original;
    }

    // Decodes the pooled string selected by the key and caches it in names.
    private static int resolveString(long value, long call) {
        // Copies the low 16 bits of call into bits 48 to 63 and ORs in the rest of call. A call of
        // 0 yields 0, so the XOR below leaves value unchanged; every resolver-to-resolver call in
        // this class relies on this by passing 0.
        call = call << 48 | call;
        value ^= call;
        // The top 18 bits choose the slot. A valid key must yield 0 to 12, or the cache access
        // below throws ArrayIndexOutOfBoundsException.
        int pool = (int) (value >>> 46);
        if (names[pool] != null) {
            return pool;
        } else {
            Object state = cache[pool];
            // Entries that are not text, such as slot 4's Class or an already resolved member,
            // have nothing to decode, so only the slot number is returned.
            if (!(state instanceof String)) {
                return pool;
            } else {
                int token = 0;
                // Bits 42 to 47 form a six-bit selector, and the fixed table turns it into the
                // shift subtracted from each key group below.
                switch ((int) (value >>> 42 & 63L)) {
                    case 0:
                        token = 63;
                        break;
                    case 1:
                        token = 22;
                        break;
                    case 2:
                        token = 7;
                        break;
                    case 3:
                        token = 18;
                        break;
                    case 4:
                        token = 3;
                        break;
                    case 5:
                        token = 15;
                        break;
                    case 6:
                        token = 19;
                        break;
                    case 7:
                        token = 6;
                        break;
                    case 8:
                        token = 31;
                        break;
                    case 9:
                        token = 32;
                        break;
                    case 10:
                        token = 49;
                        break;
                    case 11:
                        token = 56;
                        break;
                    case 12:
                        token = 2;
                        break;
                    case 13:
                        token = 0;
                        break;
                    case 14:
                        token = 42;
                        break;
                    case 15:
                        token = 30;
                        break;
                    case 16:
                        token = 52;
                        break;
                    case 17:
                        token = 62;
                        break;
                    case 18:
                        token = 23;
                        break;
                    case 19:
                        token = 36;
                        break;
                    case 20:
                        token = 4;
                        break;
                    case 21:
                        token = 1;
                        break;
                    case 22:
                        token = 58;
                        break;
                    case 23:
                        token = 8;
                        break;
                    case 24:
                        token = 51;
                        break;
                    case 25:
                        token = 10;
                        break;
                    case 26:
                        token = 61;
                        break;
                    case 27:
                        token = 13;
                        break;
                    case 28:
                        token = 26;
                        break;
                    case 29:
                        token = 16;
                        break;
                    case 30:
                        token = 28;
                        break;
                    case 31:
                        token = 11;
                        break;
                    case 32:
                        token = 43;
                        break;
                    case 33:
                        token = 9;
                        break;
                    case 34:
                        token = 46;
                        break;
                    case 35:
                        token = 39;
                        break;
                    case 36:
                        token = 54;
                        break;
                    case 37:
                        token = 53;
                        break;
                    case 38:
                        token = 50;
                        break;
                    case 39:
                        token = 55;
                        break;
                    case 40:
                        token = 59;
                        break;
                    case 41:
                        token = 21;
                        break;
                    case 42:
                        token = 47;
                        break;
                    case 43:
                        token = 20;
                        break;
                    case 44:
                        token = 25;
                        break;
                    case 45:
                        token = 24;
                        break;
                    case 46:
                        token = 14;
                        break;
                    case 47:
                        token = 12;
                        break;
                    case 48:
                        token = 35;
                        break;
                    case 49:
                        token = 37;
                        break;
                    case 50:
                        token = 48;
                        break;
                    case 51:
                        token = 45;
                        break;
                    case 52:
                        token = 27;
                        break;
                    case 53:
                        token = 60;
                        break;
                    case 54:
                        token = 38;
                        break;
                    case 55:
                        token = 17;
                        break;
                    case 56:
                        token = 33;
                        break;
                    case 57:
                        token = 41;
                        break;
                    case 58:
                        token = 44;
                        break;
                    case 59:
                        token = 29;
                        break;
                    case 60:
                        token = 5;
                        break;
                    case 61:
                        token = 34;
                        break;
                    case 62:
                        token = 57;
                        break;
                    default:
                        token = 40;
                }
                int shift = token;
                int[] key = new int[6];

                // Six 7-bit groups are taken from bits 35 to 41 down to bits 0 to 6. Each has the
                // shift subtracted modulo 128; for example, a group of 5 with shift 7 gives -2,
                // which wraps to 126.
                for (int i = 0; i < key.length; ++i) {
                    int code = (int) (value >>> 7 * (5 - i) & 127L) - shift;
                    if (code < 0) {
                        code += 128;
                    }
                    key[i] = code;
                }
                char[] chars = ((String) state).toCharArray();

                // The six key values are applied in turn with XOR. A key value of 0 stops the
                // loop, so every character from that point on keeps its raw value.
                for (int i = 0; i < chars.length; ++i) {
                    int code = key[i % key.length];
                    if (code == 0) {
                        break;
                    }
                    chars[i] = (char) (chars[i] ^ code);
                }
                // Only names receives the decoded text. The cache slot still holds a String, which
                // tells the resolvers that the slot has not yet been turned into a Class or
                // member.
                names[pool] = new String(chars);
                return pool;
            }
        }
    }

    /**
     * Slot 4 is prefilled with the void Class and a names entry. resolveString therefore returns
     * early for it, and resolveClass hands the Class back without calling Class.forName.
     */
    private static void initCache() {
        cache[0] = "";
        cache[1] = "";
        cache[2] = "";
        cache[3] = "";
        cache[4] = Void.TYPE;
        names[4] = "java/lang/Void";
        cache[5] = "";
        cache[6] = "";
        cache[7] = "";
        cache[8] = "";
        cache[9] = "";
        cache[10] = "";
        cache[11] = "";
        cache[12] = "";
    }

    /**
     * Decodes the slot, loads the class named by the decoded text on first use, and stores the
     * Class over the text so later calls return it directly. Any loading failure becomes a
     * RuntimeException whose message is only the failure's toString().
     */
    private static Class resolveClass(long value, long call) {
        Class type = null;
        int pool = resolveString(value, call);
        Object entry = cache[pool];

        try {
            if (entry instanceof String) {
                type = Class.forName(names[pool]);
                cache[pool] = type;
                return type;
            }
        } catch (Exception problem) {
            throw new RuntimeException(problem.toString());
        }
        return (Class) entry;
    }

    /**
     * Searches only members declared on owner itself. A match needs an equal name and an identical
     * type, and the method returns null when none matches.
     */
    private static Field findDeclaredField(Class<?> owner, String fieldName, Class<?> fieldType) {
        for (Field candidate : owner.getDeclaredFields()) {
            if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Goes depth-first through owner's interfaces and their superinterfaces, but never through
     * superclasses; resolveField handles the class chain.
     */
    private static Field findFieldRecursive(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field candidate = findDeclaredField(owner, fieldName, fieldType);
        if (candidate != null) {
            return candidate;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                candidate = findFieldRecursive(interfaces[i], fieldName, fieldType);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    // Descriptor layout: owner key, field name and type key, separated by '\b'.
    private static Field resolveField(long value, long call) {
        int pool = resolveString(value, call);
        Object entry = cache[pool];
        if (entry instanceof String) {
            String descriptor = names[pool];
            int separator = descriptor.indexOf(8);
            // The owner key is read as a base-36 long and resolved with call 0, so its slot comes
            // straight from the key's top bits.
            Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            int start = separator + 1;
            int end = descriptor.indexOf(8, start);
            String fieldName = descriptor.substring(start, end);
            // The field type key runs to the end of the descriptor, so a field descriptor needs no
            // trailing separator.
            Class<?> fieldType = resolveClass(Long.parseLong(descriptor.substring(end + 1), 36), 0L);
            Class<?> current = owner;

            // At each level, fields declared on the current class are searched first and its
            // interfaces second, then the search moves to the superclass. After java.lang.Object
            // has been searched, the lookup fails with a RuntimeException naming owner, type and
            // field.
            while (true) {
                Field found = findDeclaredField(current, fieldName, fieldType);
                if (found != null) {
                    cache[pool] = found;
                    return found;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        found = findFieldRecursive(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            cache[pool] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, switches the search to the class
                // resolved from a fixed key, so the walk can still reach the java.lang.Object
                // check.
                if (current == null) {
                    current = resolveClass(600878795789497L, 0L);
                }
            }
        } else {
            return (Field) entry;
        }
    }

    private static Method findDeclaredMethod(Class<?> owner, String methodName, Class<?> returnType, int parameterCount, Class[] parameterTypes) {
        for (Method candidate : owner.getDeclaredMethods()) {
            if (candidate.getName().equals(methodName) && candidate.getReturnType() == returnType) {
                Class[] types = candidate.getParameterTypes();
                if (types.length == parameterCount) {
                    boolean match = true;
                    for (int i = 0; i < parameterCount; ++i) {
                        if (types[i] != parameterTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodRecursive(Class<?> owner, String methodName, Class<?> returnType, int parameterCount, Class[] parameterTypes) {
        Method candidate = findDeclaredMethod(owner, methodName, returnType, parameterCount, parameterTypes);
        if (candidate != null) {
            return candidate;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                candidate = findMethodRecursive(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    // Descriptor layout: owner key, method name, parameter type keys and the return type key last.
    private static Method resolveMethod(long value, long call) {
        int pool = resolveString(value, call);
        Object entry = cache[pool];
        if (entry instanceof String) {
            String descriptor = names[pool];
            int separator = descriptor.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            int start = separator + 1;
            int end = descriptor.indexOf(8, start);
            String methodName = descriptor.substring(start, end);
            // The loop counts the separators after the method name. This equals the number of type
            // keys only when the descriptor ends with a separator, which the substring calls below
            // also require. With two parameter keys, a return key and a trailing separator, count
            // is 3 and parameterTypes has length 2.
            int count = -1;
            int cursor = end;
            do {
                ++count;
                ++cursor;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
            Class[] parameterTypes = new Class[count - 1];
            Class<?> returnType = null;
            start = end + 1;
            end = descriptor.indexOf(8, start);

            // Every type key is resolved in order. All but the last are stored as parameters, and
            // the final one stays in returnType.
            for (int p = 0; p < count; ++p) {
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
                if (p < parameterTypes.length) {
                    parameterTypes[p] = returnType;
                }
                end = descriptor.indexOf(8, start = end + 1);
            }

            Class<?> current = owner;
            // The first pass looks only at methods declared on the class chain up to
            // java.lang.Object. As a result, a class's own method is chosen before any interface
            // method with the same signature.
            while (true) {
                Method found = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
                if (found != null) {
                    cache[pool] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface owner, ends the class pass.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(600878795789497L, 0L);
                    break;
                }
            }

            // The second pass walks the same chain again, searching each class's interfaces
            // depth-first.
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method found = findMethodRecursive(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (found != null) {
                            cache[pool] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(600878795789497L, 0L);
                }
            }

            // No match in either pass produces a RuntimeException that lists owner, return type,
            // name and parameter type names.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for (int p = 0; p < parameterTypes.length; ++p) {
                buffer.append(parameterTypes[p].getName());
                if (p + 1 < parameterTypes.length) {
                    buffer.append("");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            return (Method) entry;
        }
    }

    // The first character of kind selects the handle: field getters and setters or virtual, static and special methods.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType descriptor, long value, long call) {
        // Kinds 36, 221, 119 and 118 resolve a field and map to getter, setter, static getter and
        // static setter, in that order. Any other kind resolves a method: 231 gives a virtual
        // handle, 77 a static one, and anything else a special handle with owner as the caller
        // class.
        char type = kind.charAt(0);
        MethodHandle target = null;
        Field field = null;
        Method method = null;
        try {
            if (type != 36 && type != 221 && type != 119 && type != 118) {
                method = resolveMethod(value, call);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (type == 231) {
                    target = lookup.findVirtual(owner, name, methodType);
                } else if (type == 77) {
                    target = lookup.findStatic(owner, name, methodType);
                } else {
                    target = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(value, call);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (type == 36) {
                    target = lookup.findGetter(owner, name, fieldType);
                } else if (type == 221) {
                    target = lookup.findSetter(owner, name, fieldType);
                } else if (type == 119) {
                    target = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    target = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // The call site passes two trailing long keys that the member does not take. Inserting
            // two ignored long parameters just before the last two positions makes the handle's
            // arity match; for a three-parameter site type, they go in at index 1.
            return MethodHandles.dropArguments(target, descriptor.parameterCount() - 2, Long.TYPE, Long.TYPE);
        } catch (Exception problem) {
            StringBuilder builder = new StringBuilder();
            // The message combines the exception class, the field or method being linked (or "
            // null " when resolution failed first), and the exception text.
            builder.append(problem.getClass().getName()).append("").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append("").append(problem.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on the first call through a site, with every call argument collected into arguments.
     * The last two elements are the value and call keys used to pick the member.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType descriptor, Object[] arguments) {
        try {
            MethodHandle target = TriangleMarker.createHandle(lookup, callSite, kind, descriptor, (Long) arguments[arguments.length - 2], (Long) arguments[arguments.length - 1]);
            // Replacing the target means later calls through this site go straight to the member
            // and never reach invokeBootstrap again. explicitCastArguments adapts the handle to
            // the site's exact type, such as (long,long)PathSegment[].
            callSite.setTarget(MethodHandles.explicitCastArguments(target, descriptor));
            // This first call still has to return a result, so the same handle is invoked here
            // with the collected array spread back into separate arguments.
            MethodHandle spreader = target.asSpreader(Object[].class, arguments.length);
            return spreader.invoke(arguments);
        } catch (Throwable thrown) {
            // The throw keyword only satisfies the compiler; rethrowUnchecked itself throws the
            // original Throwable, checked or not.
            throw TriangleMarker.rethrowUnchecked(thrown);
        }
    }

    /**
     * The site's initial target gathers all call arguments into an Object[] and passes them to the
     * handle returned by callSiteHandle. Lookup, the site itself, kind and descriptor are fixed in
     * as its first four arguments.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType descriptor) {
        MutableCallSite callSite = new MutableCallSite(descriptor);
        try {
            MethodHandle base = MethodHandles.insertArguments(TriangleMarker.callSiteHandle().asCollector(Object[].class, descriptor.parameterCount()), 0, lookup, callSite, kind, descriptor);
            callSite.setTarget(MethodHandles.explicitCastArguments(base, descriptor));
            return callSite;
        } catch (Exception problem) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(kind).append("").append(descriptor.toString()).toString(), problem);
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, including a checked one, leaves
     * unchanged without being declared; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable problem) throws T {
        throw (T) problem;
    }

    /**
     * Slot 0 holds this call's linked site. The first caller links it, and keep's compareAndSet
     * makes concurrent first callers share one cell. A LinkageError is stored, so every later call
     * rethrows that same error instead of linking again.
     */
    private static PathSegment[] resolveSegments(long value, long call) {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodType sign = TriangleMarker.segmentsKeyType();
                cell = LinkageCell.keep(0, LinkageCell.site(TriangleMarker.bootstrapHandle(), MethodHandles.lookup(), "", sign), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            CallSite linked = (CallSite) cell.get();
            MethodHandle bridge = linked.getTarget();
            // invokeExact needs the exact static type (long,long)PathSegment[], which is why the
            // result cast is written directly on the call.
            return (PathSegment[]) bridge.invokeExact(value, call);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle used to bootstrap every site. A ReflectiveOperationException is
     * turned into the matching LinkageError by failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodType signature = TriangleMarker.bootstrapType();
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(TriangleMarker.class, "", signature), null);
            } catch (ReflectiveOperationException problem) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(problem));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * The parameter list must match bootstrap's (Lookup, String, MethodType) signature for site to
     * accept its result.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType segmentsKeyType() {
        return MethodType.methodType(PathSegment[].class, new Class[]{Long.TYPE, Long.TYPE});
    }

    /**
     * Slot 2 gives this call its own site, separate from slot 0 despite the same type, so each can
     * bind to a different member.
     */
    private static PathSegment[] lookupSegments(long value, long call) {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodType sign = TriangleMarker.segmentsKeyType();
                cell = LinkageCell.keep(2, LinkageCell.site(TriangleMarker.bootstrapHandle(), MethodHandles.lookup(), "", sign), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }

        try {
            CallSite linked = (CallSite) cell.get();
            MethodHandle bridge = linked.getTarget();
            return (PathSegment[]) bridge.invokeExact(value, call);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 3 links a void site taking the array and both keys, and invokeExact matches that
     * (PathSegment[],long,long)void type.
     */
    private static void storeSegments(PathSegment[] value, long call, long child) {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                MethodType sign = TriangleMarker.storeSegmentsType();
                cell = LinkageCell.keep(3, LinkageCell.site(TriangleMarker.bootstrapHandle(), MethodHandles.lookup(), "", sign), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }

        try {
            CallSite linked = (CallSite) cell.get();
            MethodHandle bridge = linked.getTarget();
            bridge.invokeExact(value, call, child);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType storeSegmentsType() {
        return MethodType.methodType(Void.TYPE, new Class[]{PathSegment[].class, Long.TYPE, Long.TYPE});
    }

    /**
     * Slot 4 links the site through which draw passes a caught RenderException. The exception
     * returned by the linked target is the one draw throws.
     */
    private static RenderException wrapRender(RenderException value, long call, long child) {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                MethodType sign = TriangleMarker.wrapRenderType();
                cell = LinkageCell.keep(4, LinkageCell.site(TriangleMarker.bootstrapHandle(), MethodHandles.lookup(), "", sign), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }

        try {
            CallSite linked = (CallSite) cell.get();
            MethodHandle bridge = linked.getTarget();
            return (RenderException) bridge.invokeExact(value, call, child);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType wrapRenderType() {
        return MethodType.methodType(RenderException.class, new Class[]{RenderException.class, Long.TYPE, Long.TYPE});
    }

    /**
     * Slot 5 caches the handle that every site's initial target calls; its type has to match
     * invokeBootstrap's parameters.
     */
    private static MethodHandle callSiteHandle() {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                MethodType signature = TriangleMarker.callSiteType();
                cell = LinkageCell.keep(5, MethodHandles.lookup().findStatic(TriangleMarker.class, "", signature), null);
            } catch (ReflectiveOperationException problem) {
                cell = LinkageCell.keep(5, null, LinkageCell.failure(problem));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    // Holds each lazily linked call site or handle, or the error raised while linking it.
    private static final class LinkageCell {
        /**
         * Six slots, used as follows: 0 resolveSegments, 1 bootstrapHandle, 2 lookupSegments, 3
         * storeSegments, 4 wrapRender, 5 callSiteHandle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored in a slot is kept. A thread that loses the race returns the
         * winner's cell, so all callers see the same value or error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A recorded linkage error is rethrown on every access rather than only once.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only when it is a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object called = bootstrap.invokeWithArguments(arguments);
                if (!(called instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) called).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return called;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. arguments[2]
         * supplies the Class, and an identity handle of that type casts the bootstrap's result to
         * it.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class type = (Class) arguments[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise the checks run in order and
         * a later match overrides an earlier one, so the error's type follows the exception's
         * class. The cause is the original exception's cause, or the exception itself when it has
         * none.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError) problem.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
                if (problem instanceof IllegalAccessException) {
                    error = new IllegalAccessError(problem.getMessage());
                }

                if (problem instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(problem.getMessage());
                }

                if (problem instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(problem.getMessage());
                }

                error.initCause(problem.getCause() == null ? problem : problem.getCause());
                return error;
            }
        }

        /**
         * Works the same way as rethrowUnchecked: erasure lets any Throwable leave the linked
         * helpers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
