/*
 * Fills a five-point polygon around (x, y) and routes two helper calls, pathSegments and
 * passThroughException, through call sites linked on first use. A site's first target gathers its
 * arguments for a method typed like invokeTarget, which reads the trailing key pair, resolves a
 * field or method through decrypt, resolveClass, resolveField and resolveMethod, and relinks the
 * site to that handle. The static entries and names arrays are shared by index: a slot starts as a
 * String, names receives its transformed text, and entries then holds the resolved Class, Field or
 * Method. CallSiteLinkage keeps each linked value or linking error in a fixed cell.
 */
package a.a.a.a.shapes;

import app.charts.builders.settings.PathSegment;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PentagonMarker extends Marker{

	/**
	 * Seven slots shared by index with names; a slot serves one kind only, since resolveClass,
	 * resolveField and resolveMethod each cast a non-String slot to their own type.
	 */
	private static final Object[] entries = new Object[7];
	/**
	 * Transformed text per slot, filled once by decrypt and still read while entries holds the
	 * String.
	 */
	private static final String[] names = new String[7];

	static {
		initCache();
	}

	@Override
	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow) {	

		// Packs the parts into one long: keyHigh fills bits 32-63, the low 24 bits of keyMid fill
		// bits 8-31 and the low 8 bits of keyLow fill bits 0-7 with no sign spread; keyHigh 1,
		// keyMid 2, keyLow 3 give 0x100000203, and keyLow -1 adds 0xFF.
		long key = (((long)keyHigh) << 32) | ((((long)keyMid) << 40) >>> 32) | ((((long)keyLow) << 56) >>> 56);
		g.setStroke(stroke);
		// Vertices sit 0.75 size from a centre moved down by size/4; size 8 gives radius 6, so
		// vertex 0 lands at (x, y + 8).
		double radius = size/2.0*1.5;
		Polygon polygon = new Polygon();

		PathSegment[] segments = pathSegments(8713487437172625128L, key);
		// Five vertices 72 degrees apart, the first straight below the centre because cos(0) is 1
		// and AWT y grows downward; the int casts truncate toward zero.
		for (int i = 0; i <= 4; i++) {
			
			// RenderException must be unchecked for this catch to compile; a caught one is
			// replaced by whatever the passThroughException site returns, and that is thrown.
			try {
				polygon.addPoint(
					(int)(x+radius*Math.sin((i*2*Math.PI/5))), 
					(int)(y+size*0.25+radius*Math.cos((i*2*Math.PI/5)))
				);
			} catch (RenderException e) {
				throw passThroughException(e, 8713428361394005940L, key);
			}

			// Without segments the marker is skipped or filled early; otherwise the loop goes on
			while (segments == null) {
				if (keyLow <= 0) return;

				if (keyMid > 0) {
					
					g.fillPolygon(polygon);
					
					return;
				}
			}
		}
		
		g.fillPolygon(polygon);
	}

	// Decodes the cached string selected by the key pair and returns its index
	private static int decrypt(long k1, long k2) {
		// Folds k2 into k1: its low 16 bits go to bits 48-63 and all of it into the low bits; with
		// k2 = 0, as the nested resolveClass calls pass, k1 is unchanged.
		k1 ^= k2<<48|k2;
		// The top 18 bits choose the slot, so a key must yield 0 to 6 here or the array access
		// throws.
		int index = (int)(k1>>>46);
		// Text is transformed once per slot; later calls return at once.
		if (names[index] != null) return index;
		if (!(entries[index] instanceof String)) return index;
		int shift;
		// Bits 42-47 pick one of 64 shift amounts from 0 to 63.
		switch ((int)((k1>>>42)&63)) {
			case 0: shift = 33; break;
			case 1: shift = 59; break;
			case 2: shift = 46; break;
			case 3: shift = 3; break;
			case 4: shift = 34; break;
			case 5: shift = 38; break;
			case 6: shift = 22; break;
			case 7: shift = 14; break;
			case 8: shift = 56; break;
			case 9: shift = 2; break;
			case 10: shift = 55; break;
			case 11: shift = 12; break;
			case 12: shift = 6; break;
			case 13: shift = 58; break;
			case 14: shift = 9; break;
			case 15: shift = 47; break;
			case 16: shift = 4; break;
			case 17: shift = 43; break;
			case 18: shift = 28; break;
			case 19: shift = 35; break;
			case 20: shift = 15; break;
			case 21: shift = 41; break;
			case 22: shift = 21; break;
			case 23: shift = 54; break;
			case 24: shift = 57; break;
			case 25: shift = 8; break;
			case 26: shift = 7; break;
			case 27: shift = 63; break;
			case 28: shift = 39; break;
			case 29: shift = 53; break;
			case 30: shift = 37; break;
			case 31: shift = 5; break;
			case 32: shift = 32; break;
			case 33: shift = 30; break;
			case 34: shift = 17; break;
			case 35: shift = 16; break;
			case 36: shift = 42; break;
			case 37: shift = 52; break;
			case 38: shift = 20; break;
			case 39: shift = 25; break;
			case 40: shift = 13; break;
			case 41: shift = 51; break;
			case 42: shift = 0; break;
			case 43: shift = 44; break;
			case 44: shift = 61; break;
			case 45: shift = 1; break;
			case 46: shift = 19; break;
			case 47: shift = 40; break;
			case 48: shift = 29; break;
			case 49: shift = 45; break;
			case 50: shift = 18; break;
			case 51: shift = 48; break;
			case 52: shift = 60; break;
			case 53: shift = 11; break;
			case 54: shift = 50; break;
			case 55: shift = 31; break;
			case 56: shift = 10; break;
			case 57: shift = 27; break;
			case 58: shift = 49; break;
			case 59: shift = 26; break;
			case 60: shift = 36; break;
			case 61: shift = 24; break;
			case 62: shift = 23; break;
			default: shift = 62;
		}
		int[] keys = new int[6];
		// Bits 0-41 give six 7-bit values, most significant first: i = 0 reads bits 35-41, i = 5
		// reads bits 0-6.
		for (int i = 0; i < 6; i++) {
			
			final int j = (int)((k1>>>(7*(5-i)))&127);
			
			// Subtracts the shift modulo 128, keeping each key in 0-127; j = 10 with shift 33
			// gives 105.
			keys[i] = j - shift < 0 ? j - shift + 128 : j - shift ;
		}
		
		final char[] chars = ((String)entries[index]).toCharArray();
		
		for (int i = 0; i < chars.length; i++) {
			// Keys repeat every six characters, so character 7 uses keys[1].
			final int k = keys[i % keys.length];
			// A zero key ends the pass and leaves the remaining characters as they were.
			if (k == 0) break;
			chars[i] = (char)(chars[i] ^ k);
		}
		
		// entries[index] keeps its String, so the calling resolver still sees a String and reads
		// names[index].
		names[index] = new String(chars);
		
		return index;
	}

	/**
	 * Runs once from the static initializer, before draw or any lookup, giving each of the seven
	 * slots its String form.
	 */
	private static void initCache() {
		Object[] cache = entries;
		cache[0] = "";
		cache[1] = "";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
		cache[5] = "";
		cache[6] = "";
	}
	
	// Loads and caches the class named by the decoded entry
	private static Class resolveClass(long key, long key2) {
		Class cl = null;
		final int index = decrypt(key, key2);
		Object cache = entries[index];
		try {
			if (cache instanceof String) {
				// Loads by the transformed name and caches the Class; a failure becomes a
				// RuntimeException holding only its text, without the cause.
				cl = Class.forName(names[index]);
				entries[index] = cl;
				return cl;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		cl = (Class)cache;
		return cl;
	}

	/**
	 * Searches only the class's own declared fields, matching name and exact type by identity, so
	 * a field typed as a subtype or supertype of t is missed; null when none fits.
	 */
	private static Field findField(Class c, String name, Class t) {
		Field[] fA;
		Field f;
		for (Field f_: fA = c.getDeclaredFields()) {
			f = f_;
			if (f.getName().equals(name) && f.getType() == t) return f;
		}
		return null;
	}

	/**
	 * Checks c, then each of its interfaces depth-first; superclasses are not searched here.
	 */
	private static Field findFieldInHierarchy(Class c, String name, Class t) {
		Field f = findField(c, name, t);
		if (f != null) return f;
		Class[] in = c.getInterfaces();
		if (in != null)	for (int i = 0; i < in.length; i++) {
			f = findFieldInHierarchy(in[i], name, t);
			if (f != null) return f;
		}
		return null;
	}

	// Decoded entry format: owner, field name and field type separated by '\b'
	private static Field resolveField(long key, long key2) {
		int index = decrypt(key, key2);
		Object obj = entries[index];
		Field f;
		if (obj instanceof String) {
			String name = names[index];
			int start = 0;
			// Text is a base-36 owner key, the field name and a base-36 type key split at the
			// first two '\b'; a missing separator makes substring throw.
			int end = name.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(name.substring(start, end), 36), 0);
			start = end + 1;
			end = name.indexOf('\b', start);
			String per = name.substring(start, end);
			start = end + 1;
			Class type = resolveClass(Long.parseLong(name.substring(start), 36), 0);
			Class c;
			// Walks owner, then its interfaces, then each superclass in turn until a match or
			// java.lang.Object, which ends in a RuntimeException naming owner, type and field.
			for (c = owner; (f = findField(c, per, type)) == null; ) {
				Class[] in = c.getInterfaces();
				if (in != null) for (int i = 0; i < in.length; i++) {
					f = findFieldInHierarchy(in[i], per, type);
					if (f != null) break;
				}
				if (f != null) break;				
				if (c.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(owner.getName())
					.append(' ').append(type.getName()).append(' ').append(per);
					throw new RuntimeException(sb.toString());
				}
				c = c.getSuperclass();
				// A null superclass, as for an interface, continues from the class resolved
				// through a fixed key.
				if (c == null) c = resolveClass(330872447434783L, 0);
			}
			
			// Caches the Field so later lookups of this key skip parsing and searching.
			entries[index] = f;

			return f;
		}
		
		return (Field)obj;
	}

	/**
	 * Matches a declared method by name, exact return type, parameter count n and each parameter
	 * type by identity; a mismatched parameter moves straight to the next method.
	 */
	private static Method findMethod(Class c, String name, Class t, int n, Class[] pars) {
		Method m;
		Method[] mA;
		label: for (Method m_: mA = c.getDeclaredMethods()) {
			m = m_;
			if (m.getName().equals(name) && m.getReturnType() == t) {
				
				Class[] cl = m.getParameterTypes();
				
				if (cl.length != n) continue;
				
				for (int i = 0; i < n; i++)
					if (cl[i] != pars[i]) continue label;
					
				return m;
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class c, String name, Class t, int n, Class[] pars) {
		Method m = findMethod(c, name, t, n, pars);
		if (m != null) return m;
		Class[] in = c.getInterfaces();
		if (in != null)	for (int i = 0; i < in.length; i++) {
			m = findMethodInHierarchy(in[i], name, t, n, pars);
			if (m != null) return m;
		}
		return null;
	}

	// Decoded entry format: owner, method name, parameter types and return type, each followed by '\b'
	private static Method resolveMethod(long key, long key2) {
		int index = decrypt(key, key2);
		Object obj = entries[index];
		Method m;
		if (obj instanceof String) {
			String name = names[index];
			int start = 0;
			int end = name.indexOf(8);
			Class owner = resolveClass(Long.parseLong(name.substring(start, end), 36), 0);
			start = end + 1;
			end = name.indexOf(8, start);
			String per = name.substring(start, end);
			int size = -1;
			// Counts the '\b' after the one ending the name: size starts at -1 and the first hit
			// is end itself; owner\bname\bA\bB\bR\b gives size 3, so params gets 2 slots.
			for (int pos = end; ; size++, pos++) {
				if ((pos = name.indexOf(8, pos)) <= -1) break;
			}
			Class[] params = new Class[size - 1];
			Class ret = null;
			int i = 0;
			// Every segment is resolved, but only the first size-1 go into params; ret ends as the
			// last one.
			for (start = end + 1; i < size; i++) {
				end = name.indexOf(8, start);
				ret = resolveClass(Long.parseLong(name.substring(start, end), 36), 0);
				if (i < size - 1) params[i] = ret;
				start = end + 1;
			}
			Class c;
			// First pass: declared methods of owner and each superclass, stopping at
			// java.lang.Object.
			for (c = owner; (m =findMethod(c, per, ret, params.length, params)) == null; ) {
				if (c.getName().equals("java.lang.Object")) break;
				c = c.getSuperclass();
				if (c == null) {
					resolveClass(330872447434783L, 0);
					break;
				}
			}
			// Second pass: interfaces of owner and then of each superclass, throwing once
			// java.lang.Object is reached with no match.
			if (m == null) {
				for (c = owner; ; ) {
					Class[] in;
					if ((in = c.getInterfaces()) != null) for (i = 0; i < in.length; i++) {
						m = findMethodInHierarchy(in[i], per, ret, params.length, params);
						if (m != null) break;
					}				
					if (m != null) break;				
					if (c.getName().equals("java.lang.Object")) {
						StringBuffer sb = new StringBuffer();
						sb.append("NoSuchMethodException in ").append(owner.getName())
						.append(' ').append(ret.getName()).append(' ').append(per).append('(');
						for (i = 0; i < params.length; i++) {
							sb.append(params[i].getName());
							if ((i + 1) < params.length) sb.append("");
						}
						sb.append(')');
						throw new RuntimeException(sb.toString());
					}
					c = c.getSuperclass();
					if (c == null) c = resolveClass(330872447434783L, 0);
				}
			}
			
			entries[index] = m;

			return m;
		}
		
		return (Method)obj;
	}
	
	// The first character of the call site name selects the kind of handle
	private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite cs, String l, MethodType type, long key, long key2) {
		char c = l.charAt(0);
		MethodHandle mh;
		Field f = null;
		Method m = null;
		try {
			if (c == '\u00ca' || c == 'n' || c == 'i' || c == 'P') {
				f = resolveField(key, key2);
				Class owner = f.getDeclaringClass();
				String per = f.getName();
				Class t = f.getType();
				if (c == '\u00ca') mh = lookup.findGetter(owner, per, t);
				else if (c == 'n') mh = lookup.findSetter(owner, per, t);
				else if (c == 'i') mh = lookup.findStaticGetter(owner, per, t);
				else mh = lookup.findStaticSetter(owner, per, t);
			} else {
				m = resolveMethod(key, key2);
				Class owner = m.getDeclaringClass();
				String per = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (c == 'D') mh = lookup.findVirtual(owner, per, mt);
				else if (c == '\u00d2') mh = lookup.findStatic(owner, per, mt);
				else mh = lookup.findSpecial(owner, per, mt, owner);
			}
			// Adds two ignored long parameters before the site's last two, so the handle accepts
			// the key pair; for a site typed (RenderException, long, long) they go in at positions
			// 1 and 2.
			mh = MethodHandles.dropArguments(mh, type.parameterCount() - 2, long.class, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append("").
			append((f != null ? f.toString() : (m != null ? m.toString() : " null "))).
			append("").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		
		return mh;
	}

	// Links the call site on first use, then invokes the resolved handle
	private static Object invokeTarget(Lookup lookup, MutableCallSite cs, String l, MethodType type, Object[] args) {
		try {
			// The last two arguments must be the boxed key pair, so the site type has to end in
			// two longs.
			int i1 = args.length - 2;
			long key = (Long)args[i1++];
			MethodHandle mh = resolveHandle(lookup, cs, l, type, key, (Long)args[i1]);
			// Relinks the site to the resolved handle, so later calls through it skip resolution
			// and this method.
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// This first call still runs here, spreading the collected array over the handle's
			// parameters.
			Object ret = mh.asSpreader(Object[].class, args.length).invoke(args);
			return ret;
		} catch (Throwable throwable) {
			// rethrow passes any Throwable on unchanged, checked ones included, since the cast to
			// T is erased.
			throw rethrow(throwable);
		}
	}

	private static CallSite bootstrap(Lookup lookup, String l, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);
		MethodHandle mh;
		try {
			// The first target collects every argument into an Object[] and, with lookup, cs, l
			// and type bound ahead, calls the handle from bootstrapInvokeMethod.
			mh = bootstrapInvokeMethod().asCollector(Object[].class, type.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0, lookup, cs, l, type);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append("").append(l).append("").append(type.toString());
			throw new RuntimeException(sb.toString(), e);
		}
		return cs;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {throw (T)e;}

	private static PathSegment[] pathSegments(long key, long key2) {
		// Cell 0 holds the linked site; a LinkageError is stored instead, so later calls throw it
		// again rather than relinking.
		CallSiteLinkage cl = CallSiteLinkage.cells.get(0);
		if (cl == null) {
			try {
				cl = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "", pathSegmentsType()), null);
			} catch (final LinkageError e) {
				cl = CallSiteLinkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the exact static type (long, long) returning PathSegment[], which
			// the cast supplies.
			return (PathSegment[])((CallSite)cl.get()).getTarget().invokeExact(key, key2);
		} catch (final Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodHandle bootstrapMethod() {
		// Cell 1 holds a static handle of this class with the bootstrap signature; a reflective
		// failure is stored as the LinkageError from failure.
		CallSiteLinkage cl = CallSiteLinkage.cells.get(1);
		if (cl == null) {
			try {
				cl = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PentagonMarker.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				cl = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (final LinkageError e) {
				cl = CallSiteLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle)cl.get();
	}
	
	private static MethodType bootstrapType() {
		Class[] array;
		(array = new Class[3])[0] = MethodHandles.Lookup.class;
		array[1] = String.class;
		array[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, array);
	}

	private static MethodType pathSegmentsType() {
		Class[] array;
		(array = new Class[2])[0] = Long.TYPE;
		array[1] = Long.TYPE;
		return MethodType.methodType(PathSegment[].class, array);
	}

	private static RenderException passThrough(final RenderException e) {
		return e;
	}

	private static RenderException passThroughException(final RenderException e, final long key, final long key2) {
		// Cell 2 links a site typed (RenderException, long, long) returning RenderException, as
		// pathSegments does for its type.
		CallSiteLinkage cl = CallSiteLinkage.cells.get(2);
		if (cl == null) {
			try {
				cl = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "", passThroughType()), null);
			} catch (final LinkageError ex) {
				cl = CallSiteLinkage.keep(2, null, ex);
			}
		}
		try {
			return (RenderException)((CallSite)cl.get()).getTarget().invokeExact(e, key, key2);
		} catch (final Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodType passThroughType() {
		Class[] array;
		(array = new Class[3])[0] = RenderException.class;
		array[1] = Long.TYPE;
		array[2] = Long.TYPE;
		return MethodType.methodType(RenderException.class, array);
	}

	private static MethodHandle bootstrapInvokeMethod() {
		// Cell 3 holds the handle each site's first target forwards to, found with the
		// invokeTarget-shaped type.
		CallSiteLinkage cl = CallSiteLinkage.cells.get(3);
		if (cl == null) {
			try {
				cl = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(PentagonMarker.class, "", bootstrapInvokeType()), null);
			} catch (final ReflectiveOperationException e) {
				cl = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e));
			} catch (final LinkageError e) {
				cl = CallSiteLinkage.keep(3, null, e);
			}
		}
		return (MethodHandle)cl.get();
	}

	private static MethodType bootstrapInvokeType() {
		Class[] array;
		(array = new Class[5])[0] = MethodHandles.Lookup.class;
		array[1] = MutableCallSite.class;
		array[2] = String.class;
		array[3] = MethodType.class;
		array[4] = Object[].class;
		return MethodType.methodType(Object.class, array);
	}	

	// Holds a linked value or the error raised while linking it, once per cell
	private static final class CallSiteLinkage {
		/**
		 * Four cells, indexes 0 to 3, one per lazily linked value.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static CallSiteLinkage keep(final int cell, final Object value,
		final LinkageError error) {
			// compareAndSet keeps the first result when threads race, and the returned cell is
			// whichever won.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}
		Object get() {
			// A stored error is thrown on every call, because a cell is set only once.
			if (this.error != null) {
				throw this.error;
			}
			return value;
		}
		static Object site(final MethodHandle target,
		final Object... args) {
			try {
				 // args are lookup, name and type in that order, so args[2] is the MethodType the
				 // new site's target must match.
				 final Object cs = target.invokeWithArguments(args);
				if (!(cs instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)cs).getTarget().
				type().equals(args[2])) {

					throw new WrongMethodTypeException();
				}
				return cs;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(final MethodHandle target,
		final Object... args) {
			try {
				if (target.type().parameterCount() < 2 ||
				target.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2])
				.invoke(target.invokeWithArguments(args));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * An existing LinkageError cause is reused; otherwise later checks override earlier ones,
		 * so NoSuchMethodException gives NoSuchMethodError and unlisted kinds give
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				ret = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				ret = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				ret = new NoSuchFieldError(e.getMessage());
			}
			// The cause is the original's cause when present, else the original itself.
			ret.initCause(e.getCause() == null ? e : e.getCause());
			return ret;
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T)t;}
	}
}
