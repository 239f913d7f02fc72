/*
 * Chooses the drawing delegate for a chart layer, then draws through it. draw reads the target
 * mode from the context's settings, installs an ImageSurface or a SeriesRenderer as delegate, and
 * passes the unpacked arguments to the superclass draw. Strings and exception relays go through
 * call sites that are built once from method handles and stored in the shared atomic cell table of
 * CallSiteLinkage. Class, Field and Method objects are resolved from coded specs in the static
 * cache array. Each spec is replaced by the resolved object, so later lookups skip the search, and
 * decoded text is kept in decoded at the same index.
 */
package render.text;

import app.builders.DataSeries;
import app.builders.options.ChartOptions;
import app.errors.RenderException;

import java.awt.Graphics2D;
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
 * Layer that picks its delegate from the target mode of its options.
 */
public class TextureBridge<ST extends ChartOptions, S extends DataSeries> 
	extends BoundedLayer<ST, S>
{

	/**
	 * Captured once from the context at construction; draw reads the target mode from it on every
	 * call, so a mode change takes effect on the next draw.
	 */
	private final ST settings;

	// encoded member specs, replaced by the resolved Class, Field or Method
	private static final Object[] cache = new Object[7];
	/**
	 * Parallel to cache: slot i holds the decoded text of cache[i] once decodeStringIndex has run
	 * and is never cleared, so each slot is decoded at most once.
	 */
	private static final String[] decoded = new String[7];

	static {
		// The cache slots must be filled before any decodeStringIndex call, so this runs in the
		// static initializer ahead of any instance use.
		initStrings();
	}

	/**
	 * BoundedLayer keeps the context that draw later hands to each new delegate.
	 */
	public TextureBridge(ChartContext<ST, S> chartContext) {
		super(chartContext);
		this.settings = chartContext.getSettings();
	}
	
	/**
	 * The delegate is rebuilt on every call rather than kept. Without a marker, a MODE_F or MODE_G
	 * target selects ImageSurface and any other mode selects SeriesRenderer.
	 */
	@Override
	public void draw(int keyHigh, Graphics2D g, char keyMid, short keyLow) {
		// the three arguments are packed into one key and unpacked again
		long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
		// XOR with zero leaves key unchanged, and the shifts recover keyHigh, keyMid as 16
		// unsigned bits and keyLow as 16 bits. Example: keyHigh=1, keyMid='A', keyLow=-1 gives key
		// 0x000000010041FFFF, so unpackedInt=1, unpackedChar=65 and unpackedShort=0xFFFF, which
		// the cast at the end turns back into -1.
		long unpacked = key ^ 0L;
		int unpackedInt = (int) (unpacked >>> 32);
		int unpackedChar = (int) (unpacked << 32 >>> 48);
		int unpackedShort = (int) (unpacked << 48 >>> 48);
		// A non-null marker skips both mode checks and later forces a SeriesRenderer, unless
		// keyLow is zero or negative.
		String marker = decodeString(2622293434963898747L, key);
		boolean imageSurface = false;
		boolean seriesRenderer = true;
		if (marker == null) {
			RenderException pending = null;
			// A failure reading the mode goes through relayFirst and is held in pending, so the
			// second check is skipped and the error is raised only after both steps.
			try {
				imageSurface = DataSeries.TargetMode.MODE_F.equals(settings.getTargetMode());
			} catch (RenderException e) {
				try {
					throw relayFirst(e, 2622371046918105014L, key);
				} catch (RenderException relayed) {
					pending = relayed;
				}
			}
			if (pending == null && !imageSurface) {
				try {
					if (keyMid >= '\0') {
						imageSurface = DataSeries.TargetMode.MODE_G.equals(settings.getTargetMode());
					} else {
						seriesRenderer = false;
					}
				} catch (RenderException e) {
					pending = e;
				}
			}
			// A pending failure passes through relaySecond and then relayThird, and whatever
			// relayThird returns is thrown; no delegate is set in that case.
			if (pending != null) {
				RenderException relayed;
				try {
					throw relaySecond(pending, 2622371046918105014L, key);
				} catch (RenderException e) {
					relayed = e;
				}
				throw relayThird(relayed, 2622371046918105014L, key);
			}
			// ImageSurface is installed before the keyLow test below, so it stays as delegate even
			// when that test returns without drawing.
			if (imageSurface) {
				try {
					delegate = new ImageSurface<>(context);
				} catch (RenderException e) {
					throw relayThird(e, 2622371046918105014L, key);
				}
			}
		}
		// Reached with a marker or an ImageSurface choice. A keyLow of zero or less returns
		// without drawing; otherwise SeriesRenderer is chosen only when a marker exists, so an
		// ImageSurface choice is kept.
		if (marker != null || imageSurface) {
			try {
				if (keyLow <= 0) {
					return;
				}
				seriesRenderer = marker != null;
			} catch (RenderException e) {
				throw relayFourth(e, 2622371046918105014L, key);
			}
		}
		// Also reached with no marker and neither mode matched, because seriesRenderer starts
		// true.
		if (seriesRenderer) {
			try {
				delegate = new SeriesRenderer<>(context);
			} catch (RenderException e) {
				throw relayFourth(e, 2622371046918105014L, key);
			}
		}
		// The rebuilt arguments equal the originals, and the superclass draws through whichever
		// delegate was set last.
		super.draw(unpackedInt, g, (char) unpackedChar, (short) unpackedShort);
	}

	private static RenderException unwrap(RenderException exception) {
		return exception;
	}

	/**
	 * XORs first with second and with second's low 16 bits moved to the top. Bits 46 and up pick
	 * the slot, so only values below 7 are valid; others raise ArrayIndexOutOfBoundsException.
	 * Bits 42 to 47 pick an offset from the switch. The six 7-bit groups in bits 0 to 41, each
	 * minus that offset, form a repeating XOR key over the slot's chars.
	 */
	private static int decodeStringIndex(long first, long second) {
		long mixed = first ^ (second << 48 | second);
		int index = (int) (mixed >>> 46);
		// Returns early when the text is already decoded or the slot already holds a resolved
		// object, so decoding runs at most once per slot.
		if (decoded[index] != null) {
			return index;
		}
		Object entry = cache[index];
		if (!(entry instanceof String)) {
			return index;
		}
		int offset;
		switch ((int) (mixed >>> 42 & 0x3fL)) {
			case 0: offset = 43; break;
			case 1: offset = 29; break;
			case 2: offset = 49; break;
			case 3: offset = 9; break;
			case 4: offset = 22; break;
			case 5: offset = 26; break;
			case 6: offset = 63; break;
			case 7: offset = 48; break;
			case 8: offset = 53; break;
			case 9: offset = 6; break;
			case 10: offset = 58; break;
			case 11: offset = 51; break;
			case 12: offset = 14; break;
			case 13: offset = 7; break;
			case 14: offset = 27; break;
			case 15: offset = 35; break;
			case 16: offset = 59; break;
			case 17: offset = 37; break;
			case 18: offset = 4; break;
			case 19: offset = 16; break;
			case 20: offset = 2; break;
			case 21: offset = 32; break;
			case 22: offset = 60; break;
			case 23: offset = 13; break;
			case 24: offset = 38; break;
			case 25: offset = 12; break;
			case 26: offset = 36; break;
			case 27: offset = 46; break;
			case 28: offset = 50; break;
			case 29: offset = 47; break;
			case 30: offset = 42; break;
			case 31: offset = 52; break;
			case 32: offset = 3; break;
			case 33: offset = 23; break;
			case 34: offset = 62; break;
			case 35: offset = 24; break;
			case 36: offset = 25; break;
			case 37: offset = 8; break;
			case 38: offset = 15; break;
			case 39: offset = 18; break;
			case 40: offset = 20; break;
			case 41: offset = 41; break;
			case 42: offset = 44; break;
			case 43: offset = 28; break;
			case 44: offset = 39; break;
			case 45: offset = 1; break;
			case 46: offset = 10; break;
			case 47: offset = 54; break;
			case 48: offset = 34; break;
			case 49: offset = 5; break;
			case 50: offset = 45; break;
			case 51: offset = 55; break;
			case 52: offset = 33; break;
			case 53: offset = 30; break;
			case 54: offset = 11; break;
			case 55: offset = 0; break;
			case 56: offset = 31; break;
			case 57: offset = 57; break;
			case 58: offset = 56; break;
			case 59: offset = 19; break;
			case 60: offset = 17; break;
			case 61: offset = 21; break;
			case 62: offset = 61; break;
			default: offset = 40; break;
		}
		int[] keys = new int[6];
		for (int k = 0; k < 6; k++) {
			// Group k covers bits 7*(5-k) to 7*(5-k)+6, so k=0 reads bits 35 to 41 and k=5 reads
			// bits 0 to 6. A negative result wraps into 0..127; for example a group of 3 with
			// offset 9 gives 3-9+128=122.
			int value = (int) (mixed >>> 7 * (5 - k) & 0x7fL) - offset;
			if (value < 0) {
				value += 128;
			}
			keys[k] = value;
		}
		char[] chars = ((String) entry).toCharArray();
		// Key values repeat every six chars, and the first zero key value ends the loop, leaving
		// the remaining chars as stored.
		for (int k = 0; k < chars.length; k++) {
			int value = keys[k % keys.length];
			if (value == 0) {
				break;
			}
			chars[k] ^= value;
		}
		decoded[index] = new String(chars);
		return index;
	}

	/**
	 * Fills each of the seven cache slots with the text that decodeStringIndex later decodes in
	 * place.
	 */
	private static void initStrings() {
		Object[] entries = cache;
		entries[0] = "";
		entries[1] = "";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
		entries[5] = "";
		entries[6] = "";
	}

	/**
	 * Loads the named class on first use and stores the Class over the text. A loading failure
	 * becomes a RuntimeException carrying only the failure's toString, with no chained cause.
	 */
	private static Class resolveClass(long first, long second) {
		int index = decodeStringIndex(first, second);
		Object entry = cache[index];
		Class type;
		try {
			if (entry instanceof String) {
				type = Class.forName(decoded[index]);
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
	 * Matches on exact name and exact declared type, and returns null rather than throwing when
	 * nothing matches.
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
	 * Searches the owner, then its interfaces depth first in declaration order. Superclasses are
	 * not visited here; resolveField walks those.
	 */
	private static Field findFieldInHierarchy(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int k = 0; k < interfaces.length; k++) {
				Field found = findFieldInHierarchy(interfaces[k], name, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded spec has three parts split by char 8: an owner class key and a type class key,
	 * both base-36 longs passed to resolveClass with a zero second key, and the field name between
	 * them. For example "a\bcount\bb" gives owner key 10, name "count" and type key 11.
	 */
	private static Field resolveField(long first, long second) {
		int index = decodeStringIndex(first, second);
		Object entry = cache[index];
		if (entry instanceof String) {
			String spec = decoded[index];
			int start = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36), 0L);
			start++;
			int end = spec.indexOf(8, start);
			String name = spec.substring(start, end);
			end++;
			Class type = resolveClass(Long.parseLong(spec.substring(end), 36), 0L);
			Class current = owner;
			// Walks the superclass chain, trying declared fields and then interfaces at each
			// level. At java.lang.Object with no match it throws a RuntimeException naming the
			// owner, type and field.
			while (true) {
				Field field = findDeclaredField(current, name, type);
				if (field != null) {
					cache[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Field found = findFieldInHierarchy(interfaces[k], name, type);
						if (found != null) {
							cache[index] = found;
							return found;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// If getSuperclass returns null, the walk continues from the class resolved from a
				// fixed key instead of dereferencing null.
				if (current == null) {
					current = resolveClass(290706430983219L, 0L);
				}
			}
		}
		return (Field) entry;
	}

	/**
	 * Requires an equal name, an identical return type and identical parameter types in order.
	 * Returns the first match in getDeclaredMethods order, or null.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] types) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == count) {
					int k = 0;
					while (true) {
						if (k >= count) {
							return method;
						}
						if (parameterTypes[k] != types[k]) {
							break;
						}
						k++;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int count, Class[] types) {
		Method method = findDeclaredMethod(owner, name, returnType, count, types);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int k = 0; k < interfaces.length; k++) {
				Method found = findMethodInHierarchy(interfaces[k], name, returnType, count, types);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Spec layout: owner key, name, then type keys, each ended by char 8; the last type key is the
	 * return type and the ones before it are parameters. For example "a\bdraw\bb\bc\b" gives
	 * typeCount 2, one parameter of key 11 and return key 12. The trailing separator is required
	 * because each key is cut at the next char 8.
	 */
	private static Method resolveMethod(long first, long second) {
		int index = decodeStringIndex(first, second);
		Object entry = cache[index];
		if (entry instanceof String) {
			String spec = decoded[index];
			int start = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36), 0L);
			start++;
			int end = spec.indexOf(8, start);
			String name = spec.substring(start, end);
			int typeCount = -1;
			int position = end;
			do {
				typeCount++;
				position++;
			} while ((position = spec.indexOf(8, position)) > -1);
			int parameterCount;
			Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
			Class returnType = null;
			int typeStart = end + 1;
			for (int k = 0; k < typeCount; k++) {
				int typeEnd = spec.indexOf(8, typeStart);
				returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36), 0L);
				if (k < parameterCount) {
					parameterTypes[k] = returnType;
				}
				typeStart = typeEnd + 1;
			}
			Class current = owner;
			// The first pass checks only declared methods up the superclass chain. If
			// getSuperclass returns null, the class for the fixed key is resolved and the pass
			// ends.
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
					resolveClass(290706430983219L, 0L);
					break;
				}
			}
			// The second pass tries the interfaces of each class in the chain, depth first.
			// Passing java.lang.Object with no match throws a RuntimeException listing the owner,
			// return type, name and parameter types.
			Class search = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = search.getInterfaces()) != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Method method = findMethodInHierarchy(interfaces[k], name, returnType, parameterCount, parameterTypes);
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
					search = resolveClass(290706430983219L, 0L);
				}
			}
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
	 * The first char of kind picks the handle. 'S', 'ò', 'O' and 'H' give the instance getter,
	 * instance setter, static getter and static setter of a resolved field. 'Â' gives findVirtual,
	 * 'k' gives findStatic, and any other char gives findSpecial with the owner as caller. Any
	 * failure becomes a RuntimeException joining the exception class, the member and the exception
	 * text.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
			MethodType type, long first, long second) {
		char tag = kind.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (tag != 'S' && tag != '\u00f2' && tag != 'O' && tag != 'H') {
				method = resolveMethod(first, second);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (tag == '\u00c2') {
					handle = lookup.findVirtual(owner, name, methodType);
				} else if (tag == 'k') {
					handle = lookup.findStatic(owner, name, methodType);
				} else {
					handle = lookup.findSpecial(owner, name, methodType, owner);
				}
			} else {
				field = resolveField(first, second);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (tag == 'S') {
					handle = lookup.findGetter(owner, name, fieldType);
				} else if (tag == '\u00f2') {
					handle = lookup.findSetter(owner, name, fieldType);
				} else if (tag == 'O') {
					handle = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, name, fieldType);
				}
			}
			// Inserts two ignored long parameters at position parameterCount-2 of the site type,
			// so the two key arguments that every call site passes last are accepted and
			// discarded.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append("")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append("").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Runs on the first call through a site. The last two arguments are the keys; the resolved
	 * handle is cast to the site type and installed as target, so later calls skip this path. The
	 * current call finishes by spreading the collected array into the handle, and any throwable,
	 * checked or not, is rethrown unchanged.
	 */
	private static Object bootstrapAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
			MethodType type, Object[] arguments) {
		try {
			int last = arguments.length - 2;
			long firstKey = (Long) arguments[last];
			last++;
			MethodHandle handle = createHandle(lookup, site, kind, type, firstKey, ((Long) arguments[last]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The site's first target is the reflect_invoke_handle handle, with lookup, site, kind and
	 * type bound in front and all call arguments collected into an Object[]. bootstrapAndInvoke
	 * later replaces that target.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle target = MethodHandles.insertArguments(
					reflect_invoke_handle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind,
					type);
			target = MethodHandles.explicitCastArguments(target, type);
			site.setTarget(target);
		} catch (Exception e) {
			throw new RuntimeException("" + "" + kind + "" + type.toString(), e);
		}
		return site;
	}

	/**
	 * The generic cast lets a checked Throwable escape without a throws clause; the declared
	 * return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Cell 0 holds the (long,long)String call site, linked once. A LinkageError during linking is
	 * stored in the cell and rethrown by get on each later call instead of retrying.
	 */
	private static String decodeString(long first, long second) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				Object site = CallSiteLinkage.link(bootstrapMethod(), MethodHandles.lookup(), "", stringType());
				linked = CallSiteLinkage.keep(0, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches this handle. failure turns a reflective failure into a matching LinkageError,
	 * which is cached the same way.
	 */
	private static MethodHandle bootstrapMethod() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(TextureBridge.class, "", bootstrapType());
				linked = CallSiteLinkage.keep(1, handle, null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class,
				new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType stringType() {
		return MethodType.methodType(String.class, new Class<?>[] {long.class, long.class});
	}

	/**
	 * Same pattern as decodeString with cell 2 and relayType. relaySecond, relayThird and
	 * relayFourth differ only in using cells 3, 4 and 5, so each relay has its own site and its
	 * own resolved target.
	 */
	private static RenderException relayFirst(RenderException exception, long first, long second) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				Object site = CallSiteLinkage.link(bootstrapMethod(), MethodHandles.lookup(), "", relayType());
				linked = CallSiteLinkage.keep(2, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(exception, first, second);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodType relayType() {
		return MethodType.methodType(RenderException.class,
				new Class<?>[] {RenderException.class, long.class, long.class});
	}

	private static RenderException relaySecond(RenderException exception, long first, long second) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				Object site = CallSiteLinkage.link(bootstrapMethod(), MethodHandles.lookup(), "", relayType());
				linked = CallSiteLinkage.keep(3, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(exception, first, second);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * draw throws what this returns both for a failed mode read and for a failed ImageSurface
	 * construction, so both paths share one site.
	 */
	private static RenderException relayThird(RenderException exception, long first, long second) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				Object site = CallSiteLinkage.link(bootstrapMethod(), MethodHandles.lookup(), "", relayType());
				linked = CallSiteLinkage.keep(4, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(exception, first, second);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Shared by the keyLow test and the SeriesRenderer construction in draw.
	 */
	private static RenderException relayFourth(RenderException exception, long first, long second) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				Object site = CallSiteLinkage.link(bootstrapMethod(), MethodHandles.lookup(), "", relayType());
				linked = CallSiteLinkage.keep(5, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (RenderException) ((CallSite) linked.get()).getTarget().invokeExact(exception, first, second);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 6 caches the handle that every new site uses as its first target. Its type from
	 * invokeType matches bootstrapAndInvoke's parameter list.
	 */
	private static MethodHandle reflect_invoke_handle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(TextureBridge.class, "", invokeType());
				linked = CallSiteLinkage.keep(6, handle, null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokeType() {
		return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class});
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it. cells has seven slots, 0 to
	 * 6, one for each lazily linked item above.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6 + 1);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty cell, so when two threads race, the first stored
		 * result wins and both get it back; the caller's own value may be discarded.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is rethrown on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with lookup, name and type, and requires a CallSite whose target
		 * type equals arguments[2]. Errors pass through unchanged; other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object link(MethodHandle bootstrap, Object... arguments) {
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
		 * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to their Error counterparts, defaults to
		 * IncompatibleClassChangeError, and sets the cause to the exception's own cause or the
		 * exception itself.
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
		 * Same unchecked rethrow as rethrow, used by the call-site wrappers when an invocation
		 * fails.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
