/*
 * Draws one straight line across a chart's clip area at a configured offset, using either the raw
 * offset or the offset mapped to screen coordinates by the chart context. attach registers the
 * renderer with the plot's context, which then calls draw with three key arguments. draw packs
 * those keys into a long, runs a string lookup through a lazily linked call site, picks the
 * endpoints from the clip bounds and the horizontal/vertical flags, and strokes the line with the
 * configured stroke and color. The static members resolve classes, fields and methods from encoded
 * descriptors and link MutableCallSites that first route through bootstrapInvoke and then point
 * straight at the resolved handle. CallSiteCache keeps one linked result per slot, shared by all
 * instances.
 */
package chart.render;

import render.text.ChartContext;
import render.text.Drawable;
import app.builders.DataSet;
import app.builders.Plot;
import app.errors.RenderException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.invoke.CallSite;

/**
 * Color, stroke and visibility are read on every draw call, so a setter takes effect on the next
 * repaint without re-attaching.
 */
public class LineSeriesRenderer implements Drawable {

	protected Plot plot;
	protected ChartContext dataMapper;
	/**
	 * Set only inside draw, from the graphics clip, and returned by getBounds, so getBounds yields
	 * null until draw has run with the renderer visible and a non-null lookup result.
	 */
	protected Rectangle clipBounds;
	protected boolean visible = true;
	protected Color color = new Color(114, 147, 203);
	/**
	 * Instances share one static stroke 5 units wide until setStroke replaces it; the static field
	 * is initialised before any instance, so it is never null here.
	 */
	protected BasicStroke stroke = DEFAULT_STROKE;
	protected double offset;
	protected boolean horizontal;
	/**
	 * The initializer is overwritten, because the constructor assigns all three of offset,
	 * horizontal and vertical.
	 */
	protected boolean vertical = false;
	private static final BasicStroke DEFAULT_STROKE = new BasicStroke(5f);


	public LineSeriesRenderer(double offset, boolean horizontal,
			boolean vertical) {
		super();
		this.offset = offset;
		this.horizontal = horizontal;
		this.vertical = vertical;
	}

	/**
	 * Must run before any draw that maps the offset, because dataMapper is assigned only here and
	 * draw's mapped branches call it. Registering with the context is what lets the context call
	 * draw.
	 */
	public void attach(Plot<DataSet> plot) {
		this.plot = plot;
		dataMapper = plot.getContext();
		dataMapper.addDrawable(this);
	}

	/**
	 * The three key arguments are ignored; the result is the clip rectangle captured on the last
	 * qualifying draw.
	 */
	@Override
	public Rectangle2D getBounds(int keyHigh, byte keyMid, int keyLow) {
		return clipBounds;
	}

	@Override
	public void draw(int keyHigh, Graphics2D g, char keyMid, short keyLow) {
		// the three key arguments are packed into one long and split again for the chart context calls
		long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
		// The x key is split into 16, 32 and 16 bits and the y key into 16, 16 and 32 bits,
		// matching the argument widths of toScreenX and toScreenY. For example keyHigh 1, keyMid
		// 2, keyLow 3 pack to 0x0000000100020003 before the XOR with a fixed constant.
		long xKey = key ^ 0xeb96be3cdc4L;
		int xKeyHigh = (int) (xKey >>> 48);
		int xKeyMid = (int) (xKey << 16 >>> 32);
		int xKeyLow = (int) (xKey << 48 >>> 48);
		long yKey = key ^ 0x3303ef4b6434L;
		int yKeyHigh = (int) (yKey >>> 48);
		int yKeyMid = (int) (yKey << 16 >>> 48);
		int yKeyLow = (int) (yKey << 32 >>> 32);
		// The result only selects a branch below; its contents are never read. A null result makes
		// each coordinate a 0 or 1 copied from a flag instead of a clip or mapped value.
		String[] strings = lookupStrings(2622409727944486751L, key);
		int px1;
		int px2 = 0;
		int py1 = 0;
		int py2 = 0;
		// With a null lookup the visibility flag is not checked, so an invisible renderer still
		// reaches drawLine on this path.
		if (strings == null) {
			px1 = visible ? 1 : 0;
		} else {
			if (!visible) {
				return;
			}
			// The clip is captured before any coordinate work, because every branch below reads
			// clipBounds.
			clipBounds = g.getClipBounds();
			px1 = 0;
		}
		if (strings == null) {
			px2 = horizontal ? 1 : 0;
		} else if (horizontal) {
			// With horizontal set, the line spans the clip's full height. For a clip at (10, 20)
			// of size 300 x 200, py1 is 20 and py2 is 220, and the x coordinates come from the
			// offset.
			py1 = (int) clipBounds.getY();
			py2 = (int) (clipBounds.getY() + clipBounds.getHeight());
		} else {
			// Otherwise the line spans the clip's width: for the same clip, px1 is 10 and px2 is
			// 310, and the y coordinates come from the offset.
			px1 = (int) clipBounds.getX();
			px2 = (int) (clipBounds.getX() + clipBounds.getWidth());
		}
		if (strings == null) {
			py2 = vertical ? 1 : 0;
		} else if (vertical && keyLow >= 0) {
			// line at the raw offset
			if (keyHigh >= 0 && horizontal) {
				// The offset is used unmapped and truncated to int, giving a line parallel to the
				// y axis.
				px1 = (int) this.offset;
				px2 = px1;
				// keyHigh is already non-negative here, so this returns exactly when keyHigh is 0,
				// after the coordinates are set but before anything is drawn.
				if (keyHigh <= 0) {
					return;
				}
			} else {
				// A negative keyHigh leaves py1 and py2 as set earlier, from the clip or 0.
				if (keyHigh >= 0) {
					py1 = (int) offset;
					py2 = py1;
				}
				// keyLow is non-negative in this branch, so this returns only when keyLow is 0.
				if (keyLow <= 0) {
					return;
				}
			}
		} else if (keyLow < 0 ? vertical : horizontal) {
			// line at the offset mapped through the chart context
			px1 = (int) dataMapper.toScreenX((char) xKeyHigh, xKeyMid, offset, xKeyLow);
			// This branch runs for a negative keyLow when vertical is set, and always returns
			// before drawing in that case. For a non-negative keyLow it runs when horizontal is
			// set, giving a line at the mapped x across the clip height.
			px2 = px1;
			if (keyLow < 0) {
				return;
			}
		} else {
			// Reached with horizontal and vertical both false and keyLow non-negative: px spans
			// the clip width and both y values equal the mapped offset, giving a line parallel to
			// the x axis.
			py1 = (int) dataMapper.toScreenY((char) yKeyHigh, offset, (char) yKeyMid, yKeyLow);
			py2 = py1;
		}
		// Stroke and color are set on the caller's Graphics2D and stay set after this returns.
		g.setStroke(stroke);
		g.setColor(color);
		g.drawLine(px1, py1, px2, py2);

	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}

private static RenderException passThrough(RenderException t) { return t; }
/**
 * Each slot starts as an encoded String and is replaced by the Class, Field or Method it resolves
 * to. That is how decodeEntry and the resolvers detect an already resolved slot.
 */
private static final java.lang.Object[] resolved = new java.lang.Object[7];
/**
 * Holds the decoded text for each slot, so a slot is decoded at most once.
 */
private static final java.lang.String[] decoded = new java.lang.String[7];
static { fillEncodedStrings(); }
/**
 * Returns a slot index and decodes that slot's string on first use. The index is the top 18 bits
 * of h, so callers must pass seeds that give an index from 0 to 6.
 */
private static int decodeEntry(final long seed, final long timeStamp) {
long h = seed ^ (timeStamp << 48 | timeStamp);
int res = (int) (h >>> 46);
if (decoded[res] != null) return res;
java.lang.Object o = resolved[res];
if (!(o instanceof java.lang.String)) return res;
int f;
// Six bits of h choose an offset f from a fixed table. f is subtracted from each 7-bit key below.
switch ((int) (h >>> 42 & 0x3F)) {
case 0: f = 19; break;
case 1: f = 37; break;
case 2: f = 62; break;
case 3: f = 6; break;
case 4: f = 5; break;
case 5: f = 25; break;
case 6: f = 4; break;
case 7: f = 9; break;
case 8: f = 32; break;
case 9: f = 23; break;
case 10: f = 8; break;
case 11: f = 45; break;
case 12: f = 34; break;
case 13: f = 20; break;
case 14: f = 52; break;
case 15: f = 42; break;
case 16: f = 57; break;
case 17: f = 63; break;
case 18: f = 13; break;
case 19: f = 44; break;
case 20: f = 7; break;
case 21: f = 0; break;
case 22: f = 28; break;
case 23: f = 36; break;
case 24: f = 27; break;
case 25: f = 15; break;
case 26: f = 10; break;
case 27: f = 56; break;
case 28: f = 43; break;
case 29: f = 17; break;
case 30: f = 2; break;
case 31: f = 11; break;
case 32: f = 41; break;
case 33: f = 1; break;
case 34: f = 46; break;
case 35: f = 18; break;
case 36: f = 61; break;
case 37: f = 54; break;
case 38: f = 47; break;
case 39: f = 3; break;
case 40: f = 50; break;
case 41: f = 55; break;
case 42: f = 49; break;
case 43: f = 60; break;
case 44: f = 58; break;
case 45: f = 26; break;
case 46: f = 51; break;
case 47: f = 31; break;
case 48: f = 35; break;
case 49: f = 29; break;
case 50: f = 30; break;
case 51: f = 33; break;
case 52: f = 12; break;
case 53: f = 48; break;
case 54: f = 39; break;
case 55: f = 16; break;
case 56: f = 53; break;
case 57: f = 40; break;
case 58: f = 59; break;
case 59: f = 21; break;
case 60: f = 22; break;
case 61: f = 14; break;
case 62: f = 24; break;
default: f = 38; break;}
int[] keys = new int[6];
for (int j=0;j<6;j++) {
// Bits 0 to 41 of h give six 7-bit values, taken from the high chunk down. Each has f subtracted
// modulo 128; for example a chunk of 5 with f of 9 gives -4, then 124.
int k = (int) (( h >>> (7*(5-j)) ) & 0x7F) - f; if(k<0) k += 128; keys[j] = k; }
final char[] ac = ((java.lang.String) o).toCharArray();
for (int j=0;j<ac.length; j++) {
int k = keys[j % keys.length];
// The keys repeat every six characters, and a zero key stops decoding, so any characters after it
// keep their stored values.
if (k == 0) break; ac[j] ^= k; }
decoded[res] = new java.lang.String(ac); return res; }
/**
 * Runs from the static initializer, so every slot holds its encoded string before the first
 * decode.
 */
private static void fillEncodedStrings() {
java.lang.Object[] entries = resolved;
entries[0] = "";
entries[1] = "";
entries[2] = "";
entries[3] = "";
entries[4] = "";
entries[5] = "";
entries[6] = ""; }
/**
 * Loads the class named by the decoded slot and caches the Class in its place. Later calls return
 * the cached Class, and a load failure becomes a RuntimeException carrying the original
 * exception's text.
 */
private static java.lang.Class resolveClass(final long l1, final long l2) {
final int rc = decodeEntry(l1,l2); final java.lang.Object o = resolved[rc];
try { if (o instanceof java.lang.String) { 
return (java.lang.Class) (resolved[rc] = java.lang.Class.forName(decoded[rc]));
}} catch (Exception e) {throw new RuntimeException(e.toString()); }
return (java.lang.Class) o;
}
/**
 * Matches only fields declared directly on c, by exact name and exact type.
 */
private static java.lang.reflect.Field findField(java.lang.Class c, java.lang.String n, java.lang.Class t) {
for (java.lang.reflect.Field f: c.getDeclaredFields()) {
if (f.getName().equals(n) && f.getType() == t) return f;}
return null;
}
/**
 * Recurses through interfaces only, not superclasses, so it finds constants declared on
 * interfaces.
 */
private static java.lang.reflect.Field findFieldInHierarchy(java.lang.Class c, java.lang.String n, java.lang.Class t) {
java.lang.reflect.Field f = findField(c, n, t);
if (f != null) return f;
java.lang.Class[] ca = c.getInterfaces();
if (ca != null) {
for (int i=0; i<ca.length; i++) {
f = findFieldInHierarchy(ca[i], n, t); if (f != null) return f;}}
return null;
}
private static java.lang.reflect.Field resolveField(final long fieldNameAndType, final long l) {
final int rc = decodeEntry(fieldNameAndType,l); final java.lang.Object o = resolved[rc];
if (o instanceof java.lang.String) {
// The descriptor is three parts separated by char 0x08: a class id and a type id, both base-36
// longs resolved through resolveClass with a zero second key, and the field name between them.
String desc = decoded[rc]; int p = desc.indexOf(0x08);
java.lang.Class cls = resolveClass(
java.lang.Long.parseLong(desc.substring(0, p), Character.MAX_RADIX), 0L);
int q = desc.indexOf(0x08, p+1);
java.lang.String name = desc.substring(p+1, q);
java.lang.Class typ = resolveClass(
java.lang.Long.parseLong(desc.substring(q+1), Character.MAX_RADIX), 0L);
java.lang.Class cur = cls;
java.lang.reflect.Field f;
// Each level checks its own declared fields, then its interfaces, and then moves to its
// superclass. The first match is cached in the slot.
while ((f = findField(cur, name, typ)) == null) {
java.lang.Class[] ca = cur.getInterfaces();
if (ca != null) {
for (int i=0; i<ca.length; i++) {
f = findFieldInHierarchy(ca[i], name, typ);
if (f != null) return (java.lang.reflect.Field) (resolved[rc] = f);}}
// The search ends with a RuntimeException once java.lang.Object itself has no match.
if (cur.getName().equals("java.lang.Object")) throw new RuntimeException(new java.lang.StringBuffer()
.append("NoSuchFieldException in ").append(cls.getName()).append(' ')
.append(typ.getName()).append(' ').append(name).toString());
// A null superclass makes the walk continue from a fixed class resolved through its own slot.
cur = cur.getSuperclass(); if (cur == null) cur =
resolveClass(300706341526213L, 0L);
}
return (java.lang.reflect.Field) (resolved[rc] = f);
}
return (java.lang.reflect.Field) o;
}

/**
 * Requires the exact name, the exact return type and the parameter types in order; a subtype does
 * not count as a match.
 */
private static java.lang.reflect.Method findMethod(java.lang.Class c, java.lang.String n, java.lang.Class t, int na, java.lang.Class[] arga) {
for (java.lang.reflect.Method m: c.getDeclaredMethods()) {
if (m.getName().equals(n) && m.getReturnType() == t) {
java.lang.Class[] ma = m.getParameterTypes();
if (ma.length == na) {
boolean matches = true;
for (int i=0; i<na; i++) if (ma[i] != arga[i]) {matches = false; break;}
if (matches) return m;}}}
return null;
}
private static java.lang.reflect.Method findMethodInHierarchy(java.lang.Class c, java.lang.String n, java.lang.Class t, int na, java.lang.Class[] arga) {
java.lang.reflect.Method m = findMethod(c, n, t, na, arga);
if (m != null) return m;
java.lang.Class[] ca = c.getInterfaces();
if (ca != null) {
for (int i=0; i<ca.length; i++) {
m = findMethodInHierarchy(ca[i], n, t, na, arga); if (m != null) return m;}}
return null;
}
/**
 * Resolves and caches a Method the same way resolveField resolves a Field. The descriptor lists
 * parameter type ids and then the return type id.
 */
private static java.lang.reflect.Method resolveMethod(final long methodHandle, final long l) {
final int rc = decodeEntry(methodHandle,l); final java.lang.Object o = resolved[rc];
if (o instanceof java.lang.String) {
String desc = decoded[rc]; int p = desc.indexOf(0x08);
java.lang.Class cls = resolveClass(
java.lang.Long.parseLong(desc.substring(0, p), Character.MAX_RADIX), 0L);
int q = desc.indexOf(0x08, p+1);
java.lang.String name = desc.substring(p+1, q);
// na counts the 0x08 separators after the name. Each type id is followed by one, so two parameter
// ids and a return id give na of 3 and an arga of length 2.
int na = -1; int i = q; do {na++; i++;} while ((i = desc.indexOf(0x08, i)) > -1);
java.lang.Class[] arga = new java.lang.Class[na-1]; q++;
java.lang.Class typ = null;
for (i=0; i<na; i++) { int r = desc.indexOf(0x08, q);
typ = resolveClass(
java.lang.Long.parseLong(desc.substring(q, r), Character.MAX_RADIX), 0L);
// The last id read is kept in typ as the return type; the earlier ids fill arga.
if (i < na-1) arga[i] = typ; q = r+1;
}
java.lang.Class cur = cls;
java.lang.reflect.Method m;
// Superclasses are searched first, stopping at java.lang.Object or at a null superclass.
while ((m = findMethod(cur, name, typ, na-1, arga)) == null) {
if (cur.getName().equals("java.lang.Object")) break;
if ((cur = cur.getSuperclass()) == null) {
resolveClass(300706341526213L, 0L); break; }
}
if (m != null) return (java.lang.reflect.Method) (resolved[rc] = m);
// Only when no superclass declares a match are the interfaces of each level searched, from cls
// upward.
cur = cls;
while (true) {
java.lang.Class[] ca = cur.getInterfaces();
if (ca != null) {
for (i=0; i<ca.length; i++) {
m = findMethodInHierarchy(ca[i], name, typ, na-1, arga);
if (m != null) return (java.lang.reflect.Method) (resolved[rc] = m);}}
if (cur.getName().equals("java.lang.Object")) break;
cur = cur.getSuperclass(); if (cur == null) cur =
resolveClass(300706341526213L, 0L);
}
// The error names the declaring class, the return type, the method name and the parameter types.
java.lang.StringBuffer message = new java.lang.StringBuffer()
.append("NoSuchMethodException in ").append(cls.getName()).append(' ')
.append(typ.getName()).append(' ').append(name).append('(');
i = 0;
while (i < na-1) { message.append(arga[i].getName()); if (++i < na-1) message.append(""); }
message.append(')');
throw new RuntimeException(message.toString());
}
return (java.lang.reflect.Method) o;
}

private static java.lang.invoke.MethodHandle resolveHandle(final java.lang.invoke.MethodHandles.Lookup lk, final java.lang.invoke.MutableCallSite callSite, final java.lang.String callType,
final java.lang.invoke.MethodType methodType, final long l1, final long l2) {
char ck = callType.charAt(0);
java.lang.invoke.MethodHandle mh = null; java.lang.Class cl = null; java.lang.String nm = null; java.lang.Class tp = null;
java.lang.invoke.MethodType mt = null; java.lang.reflect.Field f = null; java.lang.reflect.Method m = null;
try {
if (ck == '\u00fa' || ck == '\u00f6' || ck == '\u00aa' || ck == '\u00e2')
{
f = resolveField(l1, l2);
cl = f.getDeclaringClass();
nm = f.getName();
tp = f.getType();
if (ck == '\u00fa') {
mh = lk.findGetter(cl,nm,tp);
} else if (ck == '\u00f6') {
mh = lk.findSetter(cl,nm,tp);
} else if (ck == '\u00aa') {
mh = lk.findStaticGetter(cl,nm,tp);
} else {
mh = lk.findStaticSetter(cl,nm,tp);}
} else {
m = resolveMethod(l1, l2);
cl = m.getDeclaringClass();
nm = m.getName();
mt = java.lang.invoke.MethodType.methodType(m.getReturnType(),m.getParameterTypes());
if (ck == 'Y') {
mh = lk.findVirtual(cl,nm,mt);
} else if (ck == '\u00d8') {
mh = lk.findStatic(cl,nm,mt);
} else {
// For a special lookup the declaring class is also passed as the special caller.
mh = lk.findSpecial(cl,nm,mt,cl);
}
}
// Every call site passes two trailing long keys. Dropping them here lets the member's own handle
// be invoked with those extra arguments.
return java.lang.invoke.MethodHandles.dropArguments(mh, methodType.parameterCount() - 2,
java.lang.Long.TYPE, java.lang.Long.TYPE);
} catch (Exception e) {throw new RuntimeException(new java.lang.StringBuilder().append(e.getClass().getName())
.append("").append(f != null ? f.toString() : m != null ? m.toString() : " null ")
.append("").append(e.toString()).toString());
}
}
/**
 * The first call through a site lands here. The last two array elements are the long keys that
 * select the member.
 */
private static java.lang.Object bootstrapInvoke(final java.lang.invoke.MethodHandles.Lookup lk, final java.lang.invoke.MutableCallSite callSite, final java.lang.String nameType,
final java.lang.invoke.MethodType methodType, final java.lang.Object[] methodHandle) {
try {
int l = methodHandle.length;
long l1 = ((Long) methodHandle[l-2]).longValue();
long l2 = ((Long) methodHandle[l-1]).longValue();
final java.lang.invoke.MethodHandle mh =
resolveHandle(lk, callSite, nameType, methodType, l1, l2);
// Relinking the site means later calls invoke the member directly and skip this resolution.
callSite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, methodType));
// This first call is completed by spreading the collected arguments back into the new handle.
return (java.lang.Object) mh.asSpreader(java.lang.Object[].class, methodHandle.length).invoke(methodHandle);
} catch (Throwable t) {throw rethrowUnchecked(t); } }

/**
 * The site's initial target is bootstrapInvoke with the lookup, the site, the name and the type
 * already bound, and the call arguments collected into an Object[].
 */
private static java.lang.invoke.CallSite bootstrap(final java.lang.invoke.MethodHandles.Lookup lk, final java.lang.String nameType,
final java.lang.invoke.MethodType methodType) {
java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(methodType);
try {java.lang.invoke.MethodHandle mh = java.lang.invoke.MethodHandles.insertArguments(
bootstrapInvokeHandle()
.asCollector(java.lang.Object[].class, methodType.parameterCount()), 0, lk, cs, nameType, methodType);
cs.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, methodType));
} catch (Exception e) {throw new RuntimeException(new java.lang.StringBuilder().append("")
.append("").append(nameType).append("").append(methodType.toString()).toString(), e);
}
return cs; }
/**
 * The unchecked cast to T lets any Throwable, checked or not, escape unchanged. The return type
 * lets callers write throw in front of the call.
 */
private static <T extends Throwable>RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T) t; }
/**
 * Links the site in cell 0 on first use; a LinkageError raised while linking is stored and
 * rethrown on every later call rather than retried.
 */
private static java.lang.String[] lookupStrings(final long l1, final long l2) {
CallSiteCache sc = CallSiteCache.cells.get(0);
if (sc == null) {
try { sc = CallSiteCache.store(0, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", lookupStringsType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(0, null, t); } }
try { return (java.lang.String[]) ((CallSite) sc.get()).getTarget().invokeExact(l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
/**
 * Cell 1 holds a handle to a static method of this class with the bootstrap signature; a
 * reflective failure is stored as the matching LinkageError.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
CallSiteCache sc = CallSiteCache.cells.get(1);
if (sc == null) {
try {sc = CallSiteCache.store(1,
java.lang.invoke.MethodHandles.lookup().findStatic(
LineSeriesRenderer.class, "", bootstrapType()), null);
} catch (java.lang.ReflectiveOperationException e) {
sc = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(e)); } catch (LinkageError t) { sc = CallSiteCache.store(1, null, t); } }
return (java.lang.invoke.MethodHandle) sc.get();
}
private static java.lang.invoke.MethodType bootstrapType() {
final java.lang.Class<?>[] cla = new java.lang.Class[] {
java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
java.lang.invoke.MethodType.class};
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, cla);
}
/**
 * Matches the (long, long) call made by lookupStrings.
 */
private static java.lang.invoke.MethodType lookupStringsType() {
final java.lang.Class<?>[] cla = new java.lang.Class[] {
java.lang.Long.TYPE, java.lang.Long.TYPE};
return java.lang.invoke.MethodType.methodType(java.lang.String[].class, cla);
}
/**
 * Each wrapError method owns its own cell and call site of type (RenderException, long, long)
 * returning RenderException. This one uses cell 2.
 */
private static RenderException wrapError2(RenderException r, long l1, long l2) {
CallSiteCache sc = CallSiteCache.cells.get(2);
if (sc == null) {
try { sc = CallSiteCache.store(2, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", wrapErrorType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(2, null, t); } }
try { return (RenderException) ((CallSite) sc.get()).getTarget().invokeExact(r, l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
private static java.lang.invoke.MethodType wrapErrorType() {
final java.lang.Class<?>[] cla = new java.lang.Class[] {
RenderException.class, java.lang.Long.TYPE, java.lang.Long.TYPE};
return java.lang.invoke.MethodType.methodType(RenderException.class, cla);
}
/**
 * Same pattern as wrapError2, using cell 3.
 */
private static RenderException wrapError3(RenderException r, long l1, long l2) {
CallSiteCache sc = CallSiteCache.cells.get(3);
if (sc == null) {
try { sc = CallSiteCache.store(3, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", wrapErrorType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(3, null, t); } }
try { return (RenderException) ((CallSite) sc.get()).getTarget().invokeExact(r, l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
/**
 * Same pattern, using cell 4.
 */
private static RenderException wrapError1(RenderException r, long l1, long l2) {
CallSiteCache sc = CallSiteCache.cells.get(4);
if (sc == null) {
try { sc = CallSiteCache.store(4, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", wrapErrorType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(4, null, t); } }
try { return (RenderException) ((CallSite) sc.get()).getTarget().invokeExact(r, l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
/**
 * Same pattern, using cell 5.
 */
private static RenderException wrapError4(RenderException r, long l1, long l2) {
CallSiteCache sc = CallSiteCache.cells.get(5);
if (sc == null) {
try { sc = CallSiteCache.store(5, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", wrapErrorType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(5, null, t); } }
try { return (RenderException) ((CallSite) sc.get()).getTarget().invokeExact(r, l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
/**
 * Same pattern, using cell 6.
 */
private static RenderException wrapError5(RenderException r, long l1, long l2) {
CallSiteCache sc = CallSiteCache.cells.get(6);
if (sc == null) {
try { sc = CallSiteCache.store(6, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", wrapErrorType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(6, null, t); } }
try { return (RenderException) ((CallSite) sc.get()).getTarget().invokeExact(r, l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
/**
 * Same pattern, using cell 7.
 */
private static RenderException wrapError6(RenderException r, long l1, long l2) {
CallSiteCache sc = CallSiteCache.cells.get(7);
if (sc == null) {
try { sc = CallSiteCache.store(7, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", wrapErrorType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(7, null, t); } }
try { return (RenderException) ((CallSite) sc.get()).getTarget().invokeExact(r, l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
/**
 * Same pattern, using cell 8.
 */
private static RenderException wrapError7(RenderException r, long l1, long l2) {
CallSiteCache sc = CallSiteCache.cells.get(8);
if (sc == null) {
try { sc = CallSiteCache.store(8, CallSiteCache.createCallSite(bootstrapHandle(),
java.lang.invoke.MethodHandles.lookup(), "", wrapErrorType()), null);
} catch (LinkageError t) { sc = CallSiteCache.store(8, null, t); } }
try { return (RenderException) ((CallSite) sc.get()).getTarget().invokeExact(r, l1, l2);
} catch (Throwable t) { throw CallSiteCache.<RuntimeException>rethrow(t); } }
/**
 * Cell 9 holds the handle that bootstrap binds as each site's initial target.
 */
private static java.lang.invoke.MethodHandle bootstrapInvokeHandle() {
CallSiteCache sc = CallSiteCache.cells.get(9);
if (sc == null) {
try {sc = CallSiteCache.store(9,
java.lang.invoke.MethodHandles.lookup().findStatic(
LineSeriesRenderer.class, "", bootstrapInvokeType()), null);
} catch (java.lang.ReflectiveOperationException e) {
sc = CallSiteCache.store(9, null, CallSiteCache.toLinkageError(e)); } catch (LinkageError t) { sc = CallSiteCache.store(9, null, t); } }
return (java.lang.invoke.MethodHandle) sc.get();
}
/**
 * Matches bootstrapInvoke's parameters, so the handle can be bound there.
 */
private static java.lang.invoke.MethodType bootstrapInvokeType() {
final java.lang.Class<?>[] cla = new java.lang.Class[] {
java.lang.invoke.MethodHandles.Lookup.class,
java.lang.invoke.MutableCallSite.class, java.lang.String.class,
java.lang.invoke.MethodType.class, java.lang.Object[].class};
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, cla);
}
/**
 * One result per slot, from 0 to 9, shared by every instance and thread. An entry holds either a
 * value or the LinkageError raised while producing it.
 */
private static final class CallSiteCache  {
static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);
final java.lang.Object value; final java.lang.LinkageError error;
CallSiteCache(java.lang.Object value, java.lang.LinkageError error) { this.value = value; this.error = error; }
/**
 * compareAndSet lets the first stored entry win when threads race. Every caller then returns that
 * winner, not its own result.
 */
static CallSiteCache store(int ix, java.lang.Object obj, java.lang.LinkageError t) { cells.compareAndSet(ix, null, new CallSiteCache(obj, t)); return cells.get(ix); }
/**
 * A stored error is thrown on every call.
 */
java.lang.Object get() { if (error == null) return value; else throw error; }
static java.lang.Object createCallSite(final java.lang.invoke.MethodHandle bootstrap,
java.lang.Object... bsmArgs) {
java.lang.Object callSite = null;
try { callSite = bootstrap.invokeWithArguments(bsmArgs);
if (!(callSite instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
// bsmArgs[2] is the expected MethodType, so a site whose target has another type is rejected.
// Errors pass through unchanged; any other Throwable becomes a BootstrapMethodError.
if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(bsmArgs[2]))
throw new java.lang.invoke.WrongMethodTypeException();
} catch (java.lang.Error t) { throw t;
} catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t);
} return callSite; }
static java.lang.Object createConstant(final java.lang.invoke.MethodHandle bootstrap,
java.lang.Object... bsmArgs) {
java.lang.Object constant = null;
try { if (bootstrap.type().parameterCount() < 2
|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
throw new java.lang.BootstrapMethodError();
// The bootstrap needs at least two parameters with a Lookup first. Its result is passed through an
// identity handle for the class in bsmArgs[2], which checks the result against that class.
constant = java.lang.invoke.MethodHandles.identity(
(java.lang.Class<?>) bsmArgs[2]).invoke(bootstrap.invokeWithArguments(bsmArgs));
} catch (java.lang.Error t) { throw t;
} catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t);
} return constant; }
/**
 * An existing LinkageError cause is returned as is. Otherwise the exception type picks the
 * matching error, defaulting to IncompatibleClassChangeError, and the new error's cause is the
 * original cause or the exception itself.
 */
static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException e) {
if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(e.getMessage());
if (e instanceof java.lang.IllegalAccessException) le = new java.lang.IllegalAccessError(e.getMessage());
if (e instanceof java.lang.NoSuchMethodException) le = new java.lang.NoSuchMethodError(e.getMessage());
if (e instanceof java.lang.NoSuchFieldException) le = new java.lang.NoSuchFieldError(e.getMessage());
le.initCause(e.getCause() != null ? e.getCause() : e); return le; }
static <T extends Throwable>RuntimeException rethrow(Throwable t) throws T { throw (T)t; } }}
