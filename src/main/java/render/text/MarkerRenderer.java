/*
 * Paints a chart legend: for the series models in the context it decides whether an entry is
 * included, paints a 20-pixel circle in the model's fill and stroke colors, draws its label beside
 * it, and moves the pen down or right depending on the layout. The label attribute, measuring and
 * drawing helpers are inherited and receive key parts derived from the seed given to paint. Errors
 * raised while filtering or drawing pass through mapping methods that are bound to lazily created
 * call sites kept in CallLinkage cells. Those sites resolve their targets by reflection from
 * descriptor strings in a static cache, and each resolved Class, Field or Method replaces its
 * string so later lookups skip the work.
 */
package render.text;

import app.builders.state.FontStyle;
import app.charts.builders.settings.PathSegment;
import app.builders.chart.render.model.ChartModel;
import app.charts.builders.render.elements.Element;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Legend renderer for one circular marker and label per series; ST is the style settings type and
 * S the model type that measure accepts.
 */
public class MarkerRenderer<ST extends FontStyle, S extends ChartModel> extends LegendRenderer<ST, S> {
    /**
     * Captured once at construction and read only by measure, while paint reads settings through
     * the context on every call, so the two can differ if the context later hands out another
     * settings object.
     */
    private final ST settings;
    /**
     * Seven slots shared by index with decoded; a slot starts as a String and is replaced by the
     * Class, Field or Method that loadClass, resolveField or resolveMethod resolves from it.
     */
    private static final Object[] cache = new Object[7];
    /**
     * Plain text for each cache slot, written once by decodeIndex; a non-null entry means the slot
     * is already decoded and is returned without further work.
     */
    private static final String[] decoded = new String[7];

    static {
        // Must run before any decoding, because decodeIndex does nothing for a slot whose cache
        // entry is not a String.
        initCache();
    }

    public MarkerRenderer(ChartContext<ST, S> chartContext) {
        super(chartContext);
        this.settings = chartContext.getSettings();
    }

    @Override
    public void paint(long seed, byte seedLow, Graphics2D graphics) {
        // Shifts seed up one byte and places the unsigned low byte of seedLow beneath it; the
        // shift pair strips sign extension, so seed 1 with seedLow -1 gives 0x100 | 0xFF = 0x1FF
        // rather than setting every high bit.
        long fullSeed = seed << 8 | (long) seedLow << 56 >>> 56;
        long widthMixed = fullSeed ^ 0x426b6d25ab6cL;
        // The width key is the mixed value without its low byte, and the next line keeps that low
        // byte on its own.
        long widthKey = widthMixed >>> 8;
        int widthKeyLow = (int) (widthMixed << 56 >>> 56);
        long labelsKey = fullSeed ^ 0x7fe22dfde248L;
        // Splits the label key into bits 48 to 63, bits 16 to 47 and bits 0 to 15 for the three
        // leading arguments of buildAttributes.
        int labelsKeyHigh = (int) (labelsKey >>> 48);
        int labelsKeyMid = (int) (labelsKey << 16 >>> 32);
        int labelsKeyLow = (int) (labelsKey << 48 >>> 48);
        long heightKey = fullSeed ^ 0x77b61c6c1745L;
        // Splits the height key into its top 32 bits, bits 16 to 31 and its low 16 bits; the draw
        // key below is split the same way.
        int heightKeyHigh = (int) (heightKey >>> 32);
        int heightKeyMid = (int) (heightKey << 32 >>> 48);
        int heightKeyLow = (int) (heightKey << 48 >>> 48);
        long drawKey = fullSeed ^ 0x32cc8bae3a3cL;
        int drawKeyHigh = (int) (drawKey >>> 32);
        int drawKeyMid = (int) (drawKey << 32 >>> 48);
        int drawKeyLow = (int) (drawKey << 48 >>> 48);
        // The first entry is inset from the origin by one spacing on both axes; x and y then act
        // as the pen position carried from entry to entry.
        double x = this.originX + this.context.getSettings().getSpacing();
        double y = this.originY + this.context.getSettings().getSpacing();
        // Decoded once per paint with fullSeed as salt; the loop tests it at several branches, and
        // a non-null value stops painting at the first entry.
        String guard = decodeString(477264247165281074L, fullSeed);
        // The caller's antialiasing hint is saved here so the same Graphics2D can be handed back
        // with it unchanged after the loop.
        Object previousHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (ChartModel model : this.context.getSeries().values()) {
            boolean included;
            // Computes included: with seedLow above zero only isEnabled is checked, otherwise a
            // disabled model is skipped and included becomes isVisible, so both flags must hold.
            resolved: {
                // An error from isEnabled passes through mapEnabledError, then mapFilterError,
                // then mapEntryError before being thrown; errors caught later in the block skip
                // the earlier mappings.
                RenderException outerError;
                wrapOuter: {
                    RenderException innerError;
                    wrapInner: {
                        try {
                            if (guard != null) {
                                return;
                            }
                            included = model.isEnabled();
                            if (seedLow > 0 || guard != null) {
                                break resolved;
                            }
                        } catch (RenderException e) {
                            try {
                                throw mapEnabledError(e, 477228138042503834L, fullSeed);
                            } catch (RenderException e2) {
                                innerError = e2;
                                break wrapInner;
                            }
                        }
                        try {
                            try {
                                if (!included && guard == null) {
                                    continue;
                                }
                            } catch (RenderException e) {
                                innerError = e;
                                break wrapInner;
                            }
                        } catch (RenderException e) {
                            outerError = e;
                            break wrapOuter;
                        }
                        included = model.isVisible();
                        break resolved;
                    }
                    try {
                        throw mapFilterError(innerError, 477228138042503834L, fullSeed);
                    } catch (RenderException e) {
                        outerError = e;
                    }
                }
                // Reached only with a mapped error, never on the normal path, which leaves the
                // block through break resolved or continue.
                throw mapEntryError(outerError, 477228138042503834L, fullSeed);
            }
            // Skips the entry when the final inclusion flag is false, whichever of the two flags
            // it came from.
            try {
                if (!included && guard == null) {
                    continue;
                }
            } catch (RenderException e) {
                throw mapInclusionError(e, 477228138042503834L, fullSeed);
            }
            // The same attribute map feeds the height measure, the label drawing and the width
            // measure, so all three work from identical text attributes.
            Map labelAttributes = buildAttributes((short) labelsKeyHigh, labelsKeyMid, model, labelsKeyLow);
            // The 20 passed here matches the circle size; the result is used only to advance y in
            // vertical layout.
            float labelHeight = measureHeight(heightKeyHigh, heightKeyMid, labelAttributes, (char) heightKeyLow, 20);
            // Circle with its top-left corner at the pen position, 20 by 20 to match the constant
            // that measure returns for fixed models.
            Ellipse2D.Double symbol = new Ellipse2D.Double(x, y, 20.0, 20.0);
            // Fill comes before the outline so the stroke is painted over the fill edge.
            graphics.setColor(model.getFillColor());
            graphics.fill(symbol);
            graphics.setStroke(model.getStroke());
            graphics.setColor(model.getStrokeColor());
            graphics.draw(symbol);
            // Label starts one spacing past the circle; with x = 10 and spacing 5 it starts at 10
            // + 20 + 5 = 35.
            double labelX = x + 20.0 + this.context.getSettings().getSpacing();
            String state;
            // These nested blocks choose how the pen moves: with seed above zero, vertical layout
            // moves only y and any other layout moves only x; with seed zero or below, neither
            // coordinate moves.
            advanced: {
                horizontal: {
                    checkHorizontal: {
                        afterVertical: {
                            vertical: {
                                try {
                                    // Drawn at (labelX, y) with the draw key parts; a
                                    // RenderException here leaves paint through mapDrawError.
                                    drawLabel(drawKeyHigh, graphics, labelAttributes, 20, (char) drawKeyMid, drawKeyLow, labelX, y);
                                    state = guard;
                                    if (seed <= 0L) {
                                        break afterVertical;
                                    }
                                    if (state != null) {
                                        break vertical;
                                    }
                                    // Any layout other than VERTICAL jumps straight to the
                                    // horizontal advance below.
                                    if (this.context.getSettings().getLayout() != PathSegment.Layout.VERTICAL) {
                                        break checkHorizontal;
                                    }
                                } catch (RenderException e) {
                                    throw mapDrawError(e, 477228138042503834L, fullSeed);
                                }
                                // vertical layout: next entry goes below this one
                                y += labelHeight + this.context.getSettings().getSpacing();
                            }
                            // state carries guard to the loop's final check, which decides whether
                            // to leave the loop.
                            state = guard;
                        }
                        if (seed <= 0L) {
                            break advanced;
                        }
                        if (state == null) {
                            break horizontal;
                        }
                    }
                    // horizontal layout: next entry goes to the right of this one
                    int symbolWidth = 20;
                    // Wide models use the configured symbol width for measuring instead of the
                    // drawn circle's 20.
                    if (model.getKind() == InsetKind.KINDS.wide) {
                        symbolWidth = this.context.getSettings().getSymbolWidth();
                    }
                    // Moves x past this entry; a measured width of 80 with spacing 5 moves the pen
                    // 85 to the right.
                    x += measureWidth(widthKey, (byte) widthKeyLow, labelAttributes, symbolWidth)
                            + this.context.getSettings().getSpacing();
                }
                state = guard;
            }
            // A non-null state ends the loop early, and the hint restore below still runs on this
            // path.
            if (state != null) {
                break;
            }
        }
        // Puts back the hint saved before the loop.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
    }

    /**
     * Returns the symbol size for a model: fixed models always get 20, the drawn circle size, and
     * other kinds get the symbol size from the settings captured at construction.
     */
    public double measure(S model) {
        try {
            if (model.getKind() == InsetKind.KINDS.fixed) {
                return 20.0;
            }
        } catch (RenderException e) {
            // passException returns its argument, so the same exception object is rethrown
            // unchanged.
            throw passException(e);
        }
        return this.settings.getSymbolSize();
    }

    @Override
    public double getSymbolWidth(int key, char keyMid, char keyLow, Element element) {
        // The cast to S is checked only against ChartModel, the erasure of S, so a non-model
        // element fails when measure is called.
        return this.measure((S) element);
    }

    /**
     * Returns the exception unchanged, so callers can write throw around the call.
     */
    private static RenderException passException(RenderException e) {
        return e;
    }

    // Decodes the cached string selected by the key pair and returns its index.
    private static int decodeIndex(long key, long salt) {
        // The low 16 bits of salt are repeated into the top 16 bits before mixing; the slot index
        // is the top 18 bits of the result, which must fall in 0 to 6 or the array access throws.
        long mixed = key ^ (salt << 48 | salt);
        int index = (int) (mixed >>> 46);
        // Already-decoded slots return at once, so each slot is decoded at most once.
        if (decoded[index] != null) {
            return index;
        }
        Object raw = cache[index];
        // A slot already resolved to a Class, Field or Method has nothing left to decode.
        if (!(raw instanceof String)) {
            return index;
        }
        int offset = 0;
        int shift;
        // Bits 42 to 47 give a selector from 0 to 63, and the table maps it to a shift; selector
        // 63 uses the default.
        switch ((int) (mixed >>> 42 & 0x3fL)) {
            case 0:
                shift = 11;
                break;
            case 1:
                shift = 40;
                break;
            case 2:
                shift = 44;
                break;
            case 3:
                shift = 3;
                break;
            case 4:
                shift = 53;
                break;
            case 5:
                shift = 2;
                break;
            case 6:
                shift = 42;
                break;
            case 7:
                shift = 19;
                break;
            case 8:
                shift = 38;
                break;
            case 9:
                shift = 57;
                break;
            case 10:
                shift = 15;
                break;
            case 11:
                shift = 56;
                break;
            case 12:
                shift = 51;
                break;
            case 13:
                shift = 54;
                break;
            case 14:
                shift = 30;
                break;
            case 15:
                shift = 5;
                break;
            case 16:
                shift = 49;
                break;
            case 17:
                shift = 4;
                break;
            case 18:
                shift = 46;
                break;
            case 19:
                shift = 17;
                break;
            case 20:
                shift = 60;
                break;
            case 21:
                shift = 37;
                break;
            case 22:
                shift = 24;
                break;
            case 23:
                shift = 39;
                break;
            case 24:
                shift = 27;
                break;
            case 25:
                shift = 18;
                break;
            case 26:
                shift = 7;
                break;
            case 27:
                shift = 50;
                break;
            case 28:
                shift = 29;
                break;
            case 29:
                shift = 34;
                break;
            case 30:
                shift = 47;
                break;
            case 31:
                shift = 25;
                break;
            case 32:
                shift = 48;
                break;
            case 33:
                shift = 16;
                break;
            case 34:
                shift = 32;
                break;
            case 35:
                shift = 35;
                break;
            case 36:
                shift = 0;
                break;
            case 37:
                shift = 52;
                break;
            case 38:
                shift = 21;
                break;
            case 39:
                shift = 59;
                break;
            case 40:
                shift = 9;
                break;
            case 41:
                shift = 36;
                break;
            case 42:
                shift = 8;
                break;
            case 43:
                shift = 20;
                break;
            case 44:
                shift = 62;
                break;
            case 45:
                shift = 55;
                break;
            case 46:
                shift = 12;
                break;
            case 47:
                shift = 22;
                break;
            case 48:
                shift = 45;
                break;
            case 49:
                shift = 1;
                break;
            case 50:
                shift = 61;
                break;
            case 51:
                shift = 31;
                break;
            case 52:
                shift = 14;
                break;
            case 53:
                shift = 58;
                break;
            case 54:
                shift = 6;
                break;
            case 55:
                shift = 26;
                break;
            case 56:
                shift = 63;
                break;
            case 57:
                shift = 33;
                break;
            case 58:
                shift = 28;
                break;
            case 59:
                shift = 13;
                break;
            case 60:
                shift = 10;
                break;
            case 61:
                shift = 43;
                break;
            case 62:
                shift = 23;
                break;
            default:
                shift = 41;
                break;
        }
        int shiftValue = shift;
        int[] keys = new int[6];
        // Takes six 7-bit groups, bits 35 to 41 first and bits 0 to 6 last, each lowered by the
        // shift modulo 128; a group of 5 with shift 11 gives 5 - 11 + 128 = 122.
        for (int n = 0; n < 6; n++) {
            int part = (int) (mixed >>> 7 * (5 - n) & 0x7fL) - shiftValue;
            if (part < 0) {
                part += 128;
            }
            keys[n] = part;
        }
        char[] chars = ((String) raw).toCharArray();
        // Characters are XORed with the six keys in turn, cycling every six characters; a zero key
        // stops decoding there and leaves the remaining characters unchanged.
        for (int n = 0; n < chars.length; n++) {
            int part = keys[n % keys.length];
            if (part == 0) {
                break;
            }
            chars[n] ^= part;
        }
        // Only the decoded text is stored; the cache slot keeps its String until a resolver
        // replaces it.
        decoded[index] = new String(chars);
        return index;
    }

    /**
     * Fills all seven slots with String entries so decodeIndex treats every slot as still
     * undecoded.
     */
    private static void initCache() {
        Object[] values = cache;
        values[0] = "";
        values[1] = "";
        values[2] = "";
        values[3] = "";
        values[4] = "";
        values[5] = "";
        values[6] = "";
    }

    /**
     * Returns the Class for a slot: on first use it loads the class named by the decoded text and
     * stores it in the slot, and later calls return the stored Class; the slot must hold a class
     * name or a Class, or the cast below fails.
     */
    private static Class loadClass(long key, long salt) {
        Object o = null;
        int index = decodeIndex(key, salt);
        Object entry = cache[index];
        Class type;
        try {
            if (entry instanceof String) {
                // Class.forName uses the caller's class loader and initializes the loaded class.
                type = Class.forName(decoded[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the text of the loading failure is kept; the original exception is not attached
            // as a cause.
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    /**
     * Matches both the name and the exact field type, and looks only at fields declared on owner
     * itself; returns null when none match.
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
     * Searches owner and then its superinterfaces depth first; superclasses are not searched here,
     * because resolveField walks them itself.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Field inherited = findField(interfaces[n], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a slot whose descriptor holds an owner key, a field name and a type key separated
     * by the character with code 8; both keys are base-36 numbers, so a key written 1z parses to
     * 71, and they are loaded with salt 0.
     */
    private static Field resolveField(long key, long salt) {
        int index = decodeIndex(key, salt);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = decoded[index];
            int nameStart = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, nameStart), 36), 0L);
            nameStart++;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            nameEnd++;
            Class type = loadClass(Long.parseLong(descriptor.substring(nameEnd), 36), 0L);
            Class current = owner;
            // Walks from owner up the superclass chain, checking declared fields and then
            // interfaces at each level, and caches the first match in the slot.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Field inherited = findField(interfaces[n], name, type);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // At java.lang.Object with no match, the walk ends with a RuntimeException naming
                // the owner, the field type and the field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, continues the walk from the class
                // loaded for a fixed key.
                if (current == null) {
                    current = loadClass(346231396786286L, 0L);
                }
            }
        }
        // Slot already resolved; the cast fails if it holds a Class or Method instead.
        return (Field) entry;
    }

    /**
     * Requires the same name, the identical return type, the same parameter count and each
     * parameter type identical; the first match in getDeclaredMethods order wins, and that order
     * is unspecified.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == parameterCount) {
                    int n = 0;
                    while (true) {
                        if (n >= parameterCount) {
                            return method;
                        }
                        if (actualTypes[n] != parameterTypes[n]) {
                            break;
                        }
                        n++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches owner and then its superinterfaces recursively, without walking superclasses.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Method inherited = findMethod(interfaces[n], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * The descriptor holds an owner key, the name, then type keys each ending with the character
     * code 8, including the last; the last type is the return type and the rest are parameters in
     * order.
     */
    private static Method resolveMethod(long key, long salt) {
        int index = decodeIndex(key, salt);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = decoded[index];
            int nameStart = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, nameStart), 36), 0L);
            nameStart++;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            int count = -1;
            int position = nameEnd;
            // Counts the separators after the name; for two parameter types and a return type
            // there are three, so count is 3 and parameterCount is 2.
            do {
                count++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int n = 0; n < count; n++) {
                int end = descriptor.indexOf(8, start);
                // Each type is loaded in turn, so after the loop returnType holds the last one,
                // the return type.
                returnType = loadClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
                if (n < parameterCount) {
                    parameterTypes[n] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            // The first pass walks the superclass chain checking declared methods only.
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // A null superclass loads the fixed-key class and ends the first pass without
                    // searching it.
                    loadClass(346231396786286L, 0L);
                    break;
                }
            }
            // The second pass walks the chain again, searching the interfaces at each level.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Method method = findMethod(interfaces[n], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = loadClass(346231396786286L, 0L);
                }
            }
            // With no match in either pass, the RuntimeException names the owner, the return type,
            // the method name and the parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            int n = 0;
            while (n < parameterCount) {
                buffer.append(parameterTypes[n].getName());
                if (++n < parameterCount) {
                    buffer.append("");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long key, long salt) {
        char kind = name.charAt(0);
        Object o = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00cf' && kind != '\u00da' && kind != '\u00c1' && kind != 'f') {
                method = resolveMethod(key, salt);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'p') {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == '\u00c0') {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key, salt);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00cf') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00da') {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00c1') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }
            // the two trailing key arguments are not passed on to the target
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            // Failures of any kind become a RuntimeException naming the exception class, the
            // member involved and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append("")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append("").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * First target of every call site: the last two arguments are read as key and salt, the
     * resolved handle is installed as the site's target so later calls go straight to it, and this
     * first call is then completed through the same handle.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type,
            Object[] arguments) {
        try {
            int n = arguments.length - 2;
            long key = (Long) arguments[n];
            n++;
            MethodHandle handle = resolveHandle(lookup, site, name, type, key, ((Long) arguments[n]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Binds lookup, site, name and type in front of the invoke handle and collects the call's own
     * arguments into an Object array; the cast adapts the Object result to the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // Linking failures are wrapped with the site name and type in the message, keeping the
            // original as the cause.
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the throwable is thrown as is; the RuntimeException return type
     * only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString(long key, long salt) {
        // Cell 0 holds this method's call site, made once from the bootstrap handle with type
        // (long, long) String; invokeExact needs exactly those static types, which is why the
        // result is cast to String.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.create(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                // A failed link is stored instead of retried, so every later call rethrows the
                // same error through get.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the static bootstrap handle; reflective failures are turned into a
        // LinkageError by failure and stored like any other link failure.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(MarkerRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite, the parameter list that create passes to
     * the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Site type for decodeString: two long keys in, a String out.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static RenderException mapEnabledError(RenderException error, long key, long salt) {
        // Cell 2; each error mapper uses its own cell from 2 to 6, so each gets a separate call
        // site and target even though all share errorType.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.create(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(error, key, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

    /**
     * Site type shared by the five error mappers: the error plus key and salt, returning the
     * mapped error.
     */
    private static MethodType errorType() {
        Class<?>[] parameters = {RenderException.class, long.class, long.class};
        return MethodType.methodType(RenderException.class, parameters);
    }

    private static RenderException mapFilterError(RenderException error, long key, long salt) {
        // Cell 3, linked on first use like the other mappers.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.create(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(error, key, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

    private static RenderException mapEntryError(RenderException error, long key, long salt) {
        // Cell 4, linked on first use like the other mappers.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.create(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(error, key, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

    private static RenderException mapInclusionError(RenderException error, long key, long salt) {
        // Cell 5, linked on first use like the other mappers.
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.create(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(error, key, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

    private static RenderException mapDrawError(RenderException error, long key, long salt) {
        // Cell 6, linked on first use like the other mappers.
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.create(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(error, key, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapInvokeHandle() {
        // Cell 7; its type matches the parameter list and return type of dispatch.
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, MethodHandles.lookup().findStatic(MarkerRenderer.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(7, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and the collected argument array, returning
     * Object.
     */
    private static MethodType bootstrapInvokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites; a failed link is kept and rethrown on every use.
    private static final class CallLinkage {
        /**
         * Eight cells, one per linking method above, indices 0 to 7.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
        /**
         * A linked value, used only when error is null.
         */
        final Object value;
        /**
         * Non-null when linking failed; get throws it.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored for a cell wins; the call returns whatever the cell now holds,
         * which may be another thread's entry, so all threads share one site.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way instead of
         * being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in arguments[2]; Errors pass through and other throwables
         * are wrapped in BootstrapMethodError.
         */
        static Object create(MethodHandle bootstrap, Object... arguments) {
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

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through the identity handle for the class in arguments[2], which casts the result
         * to that class.
         */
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
         * Reuses a LinkageError cause when present; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their matching errors and anything
         * else to IncompatibleClassChangeError, with the cause set to the original or its cause.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used when invoking a linked site fails.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
