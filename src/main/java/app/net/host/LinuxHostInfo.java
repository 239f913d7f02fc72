/*
 * Reports the local host's name, canonical name and a domain on Linux, using libc calls through
 * JNA and parsing lines of command output. Each public key-taking method packs its three key
 * arguments into one long and passes it, with a fixed constant, to a callSite helper; a non-null
 * array from that helper cuts the method's normal path short. Each callSite helper links once: it
 * builds a MutableCallSite through bootstrap, stores it in CallSiteLinkage.cells, and later calls
 * reuse it. On its first invocation the call site resolves a field or method from a slot of
 * resolvedCache, relinks itself to a handle for it and calls it. The static initializer must fill
 * s, logger and resolver before any method runs.
 */
package app.net.host;

import app.charts.builders.settings.PathSegment;

import app.platform.bindings.structures.HostInfo;
import platform.natives.unix.libc.bindings.CLib;
import app.util.CommandOutput;
import app.util.LineSplitter;
import app.host.base.HostNameBase;

import com.sun.jna.Native;
import com.sun.jna.platform.linux.LibC;
import com.sun.jna.ptr.PointerByReference;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static state is written once in the initializer, except resolvedCache and decodedStrings, which
 * decode and the resolve methods overwrite in place without locking; CallSiteLinkage.cells is the
 * only atomic store.
 */
@ThreadSafe
final class LinuxHostInfo extends HostNameBase {

	private static final Logger logger;

	private static final CLib resolver;

	/**
	 * Both are taken from entries of s at the end of the static initializer.
	 */
	private static final String domainSuffix;
	private static final String separator;

	/**
	 * Eight strings built by the static initializer; the methods read them by fixed index as log
	 * formats, command text and the first-column value a row must match.
	 */
	private static final String[] s;

	/**
	 * Seven slots that start as Strings from initCache and are replaced by a Class, Field or
	 * Method once resolved, so instanceof String marks a slot still unresolved.
	 */
	private static final Object[] resolvedCache = new Object[7];
	/**
	 * Plain text of the matching resolvedCache slot, filled at most once per slot by decode.
	 */
	private static final String[] decodedStrings = new String[7];

	/**
	 * @return canonical hostName via Linux call or "" if failure, not null
	 */
	@Override
	public String canonicalHostName(int keyHigh, short keyMid, char keyLow) {

		// keyHigh fills bits 32-63, the short keyMid is shifted up 48 then unsigned down 32 so it
		// lands in bits 16-31 without sign extension, and keyLow fills bits 0-15; keyHigh=1,
		// keyMid=2, keyLow=3 gives 0x0000000100020003.
		final long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;

		final HostInfo.AddrInfo hintsBuf = new HostInfo.AddrInfo();
		// Only the flags field of the hints structure is set before it is passed to getaddrinfo.
		hintsBuf.flags = 2;

		// A non-null result skips the success branch below and switches the logging test to
		// "result is nonzero".
		final PathSegment[] segments = callSite0(8608405284574290151L, key);

		final String readName;
		try {
			// The local host's name is the node name given to getaddrinfo; if it cannot be found
			// the method logs and returns "" before any native call.
			readName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.error(s[3], e.getMessage());
			return "";
		}

		final PointerByReference ptrRef = new PointerByReference();

		// Zero means success and leaves the list head in ptrRef; any other value is an error code
		// that gai_strerror turns into text.
		final int result = resolver.getaddrinfo(readName, null, hintsBuf, ptrRef);

		// a zero result leaves the answer in ptrRef, which is read and then released
		if (null == segments && result == 0) {
			final String answer = new HostInfo.AddrInfo(ptrRef.getValue()).canonicalName.trim();
			resolver.freeaddrinfo(ptrRef.getValue());
			return answer;
		} else if (null != segments ? 0 != result : logger.isErrorEnabled()) {
			logger.error(s[0], resolver.gai_strerror(result));
		}

		return "";
	}

	@Override
	public String getHostName() {

		// gethostname writes a NUL-terminated name into the 256-byte buffer, and Native.toString
		// reads it up to that NUL; a nonzero return falls back to the superclass.
		final byte[] bytes = new byte[256];

		if (0 != LibC.INSTANCE.gethostname(bytes, bytes.length)) {
			return super.getHostName();
		}
		return Native.toString(bytes);
	}

	/**
	 * Scans the command output from its third line on for rows with the expected
	 * first column and a 'G' in the fourth column.
	 * 
	 * @return second column of the matching row with the lowest value in the fifth
	 *         column, or "" if there is none
	 */
	@Override
	public String getSearchDomain(int keyHigh, char keyMid, char keyLow) {

		// Same packing as canonicalHostName; keyMid is an unsigned char here, so no sign bits
		// reach the upper half.
		final long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;

		final PathSegment[] segments = callSite4(4802947132878050615L, key);

		// The first two lines are skipped as headers, so output of two lines or fewer yields "".
		final List<String> lines = CommandOutput.lines(s[5]);

		if (lines.size() <= 2) {
			return "";
		}

		String domain = "";

		int minMetric = Integer.MAX_VALUE;

		int i = 2;
		while (i < lines.size()) {

			final String line = lines.get(i);
			final String[] tokens = LineSplitter.WHITESPACE.split(line);

			if (null != segments) {
				break;
			}

			// At least five tokens are needed because tokens[4] is read as the metric.
			if (tokens.length > 4) {
				final boolean rightNamed = tokens[0].equals(s[4]);
				if (rightNamed) {
					final boolean rightType = tokens[3].indexOf('G') != -1;

					// An unparsable metric becomes Integer.MAX_VALUE, which never passes metric <
					// minMetric, so such rows are chosen only through the keyHigh <= 0 branch.
					int metric = LineSplitter.parseIntOrDefault(tokens[4], Integer.MAX_VALUE);

					// key-dependent branch that goes over the same line again
					if (keyMid <= '\0') {
						continue;
					}

					if (rightType) {
						// With keyHigh <= 0 every matching row overwrites domain, so the last one
						// wins whatever its metric; otherwise the lowest metric wins and ties keep
						// the earlier row, e.g. metrics 100, 50, 50 choose the second row.
						if (keyHigh <= 0) {
							domain = tokens[1];
						} else if (metric < minMetric) {
							minMetric = metric;
							domain = tokens[1];
						}
					}
				}
			}
			i++;
		}

		return domain;
	}

	/**
	 * Scans the command output from its third line on for rows with the expected
	 * first column and a 'G' in the third column.
	 * 
	 * @return second column of the matching row with the lowest value in the fourth
	 *         column, or "" if there is none
	 */
	@Override
	public String getDomain(char keyHigh, int keyMid, int keyLow) {

		// keyHigh fills bits 48-63, all 32 bits of keyMid move to bits 16-47, and the low 16 bits
		// of keyLow fill bits 0-15; keyHigh=1, keyMid=2, keyLow=3 gives 0x0001000000020003.
		final long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;

		final PathSegment[] segments = callSite16(135465649705326193L, key);

		// Same header rule as getSearchDomain: two lines or fewer yield "".
		final List<String> lines = CommandOutput.lines(s[2]);

		if (lines.size() <= 2) {
			return "";
		}

		String domain = "";

		int minMetric = Integer.MAX_VALUE;

		int i = 2;
		while (i < lines.size()) {

			final String line = lines.get(i);
			final String[] tokens = LineSplitter.WHITESPACE.split(line);

			if (null != segments) {
				break;
			}

			// Four tokens are enough here because the metric is tokens[3].
			if (tokens.length > 3) {
				final boolean rightNamed = tokens[0].equals(s[7]);
				// keyLow <= 0 accepts every row with at least four tokens, ignoring name and type,
				// and the branch below then keeps the last such row.
				if (keyLow <= 0 || rightNamed) {
					final boolean rightType = keyLow <= 0 || tokens[2].indexOf('G') != -1;

					int metric = LineSplitter.parseIntOrDefault(tokens[3], Integer.MAX_VALUE);

					// key-dependent branch that goes over the same line again
					if (keyMid <= 0) {
						continue;
					}

					if (rightType) {
						if (keyLow <= 0) {
							domain = tokens[1];
						} else if (metric < minMetric) {
							minMetric = metric;
							domain = tokens[1];
						}
					}
				}
			}
			i++;
		}

		return domain;
	}

	static {
		// initCache runs first so every resolvedCache slot holds a String before decode or a
		// resolve method can read it.
		initCache();
		final String[] decoded = new String[8];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		// The first blob's first chunk is 24 chars long; each later chunk's length is the char
		// stored just before it.
		char chunkLength = 24;
		int position = -1;
		int key = 58;
		boolean lastBlob = false;
		while (true) {
			position++;
			// position++ steps over the length char, so a 24-char first chunk spans positions
			// 0-23, its successor's length is read at 24 and that chunk starts at 25.
			final char[] chars = blob.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			// each chunk is xored with the blob key and a seven-step mask
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 16;
					break;
				case 1:
					mask = 82;
					break;
				case 2:
					mask = 1;
					break;
				case 3:
					mask = 7;
					break;
				case 4:
					mask = 61;
					break;
				case 5:
					mask = 54;
					break;
				default:
					mask = 73;
					break;
				}
				chars[index] ^= key ^ mask;
				index++;
			} while (index < chars.length);
			// Chunks are stored in the order read, first blob then second, and that order fixes
			// the indices of s.
			decoded[count++] = new String(chars).intern();
			// If the advanced position is still inside the blob, the char there is the next chunk
			// length; otherwise the loop moves on to the second blob or stops.
			if ((position += chunkLength) < blobLength) {
				chunkLength = blob.charAt(position);
				continue;
			}
			if (lastBlob) {
				break;
			}
			// the second blob uses its own key and first chunk length
			lastBlob = true;
			blob = "";
			blobLength = "".length();
			chunkLength = 7;
			position = -1;
			key = 38;
		}
		// s is assigned before separator and domainSuffix read from it, and logger and resolver
		// are set last.
		s = decoded;

		separator = s[1];
		domainSuffix = s[6];
		logger = LoggerFactory.getLogger(LinuxHostInfo.class);
		resolver = CLib.INSTANCE;
	}

	// Decrypts the cached entry selected by the two keys and returns its index.
	private static int decode(long x, long y) {
		// y is copied into bits 0-15 and 48-63 before mixing, so loadClass's y of 0 leaves x
		// unchanged.
		long state = x ^ (y << 48 | y);
		// The top 18 bits pick the slot, so x must yield a value from 0 to 6 or the array index
		// fails.
		int roll = (int) (state >>> 46);
		// A slot that was already decoded, or already resolved to a non-String, is returned
		// without decoding again.
		if (decodedStrings[roll] != null)
			return roll;
		if (!(resolvedCache[roll] instanceof String))
			return roll;
		int shift = 0;
		// Bits 42-47 pick one of 64 shift values from the table below.
		switch ((int) (state >>> 42 & 63)) {
		case 0:
			shift = 61;
			break;
		case 1:
			shift = 17;
			break;
		case 2:
			shift = 12;
			break;
		case 3:
			shift = 23;
			break;
		case 4:
			shift = 58;
			break;
		case 5:
			shift = 20;
			break;
		case 6:
			shift = 36;
			break;
		case 7:
			shift = 51;
			break;
		case 8:
			shift = 59;
			break;
		case 9:
			shift = 50;
			break;
		case 10:
			shift = 56;
			break;
		case 11:
			shift = 11;
			break;
		case 12:
			shift = 22;
			break;
		case 13:
			shift = 48;
			break;
		case 14:
			shift = 43;
			break;
		case 15:
			shift = 21;
			break;
		case 16:
			shift = 13;
			break;
		case 17:
			shift = 1;
			break;
		case 18:
			shift = 27;
			break;
		case 19:
			shift = 7;
			break;
		case 20:
			shift = 49;
			break;
		case 21:
			shift = 60;
			break;
		case 22:
			shift = 40;
			break;
		case 23:
			shift = 9;
			break;
		case 24:
			shift = 5;
			break;
		case 25:
			shift = 25;
			break;
		case 26:
			shift = 33;
			break;
		case 27:
			shift = 14;
			break;
		case 28:
			shift = 10;
			break;
		case 29:
			shift = 8;
			break;
		case 30:
			shift = 31;
			break;
		case 31:
			shift = 37;
			break;
		case 32:
			shift = 35;
			break;
		case 33:
			shift = 30;
			break;
		case 34:
			shift = 39;
			break;
		case 35:
			shift = 4;
			break;
		case 36:
			shift = 44;
			break;
		case 37:
			shift = 41;
			break;
		case 38:
			shift = 24;
			break;
		case 39:
			shift = 3;
			break;
		case 40:
			shift = 2;
			break;
		case 41:
			shift = 28;
			break;
		case 42:
			shift = 62;
			break;
		case 43:
			shift = 63;
			break;
		case 44:
			shift = 0;
			break;
		case 45:
			shift = 46;
			break;
		case 46:
			shift = 19;
			break;
		case 47:
			shift = 47;
			break;
		case 48:
			shift = 32;
			break;
		case 49:
			shift = 38;
			break;
		case 50:
			shift = 55;
			break;
		case 51:
			shift = 52;
			break;
		case 52:
			shift = 45;
			break;
		case 53:
			shift = 18;
			break;
		case 54:
			shift = 54;
			break;
		case 55:
			shift = 57;
			break;
		case 56:
			shift = 16;
			break;
		case 57:
			shift = 6;
			break;
		case 58:
			shift = 26;
			break;
		case 59:
			shift = 42;
			break;
		case 60:
			shift = 34;
			break;
		case 61:
			shift = 15;
			break;
		case 62:
			shift = 29;
			break;
		default:
			shift = 53;
			break;
		}
		char[] chars = ((String) resolvedCache[roll]).toCharArray();
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			// Six 7-bit fields from bits 0-41 each have the shift subtracted and wrap into 0-127;
			// a field of 5 with shift 12 gives 5 - 12 + 128 = 121.
			int key = (((int) (state >>> (7 * (5 - i)) & 127)) - shift);
			if (key < 0)
				key += 128;
			keys[i] = key;
		}
		for (int i = 0; i < chars.length; i++) {
			int key = keys[i % keys.length];
			// A zero key stops the XOR pass, so the remaining chars keep their stored values.
			if (key == 0)
				break;
			chars[i] ^= key;
		}

		decodedStrings[roll] = new String(chars);

		return roll;
	}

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
	 * After the first successful call the slot holds the Class and is returned directly; any
	 * lookup failure becomes a RuntimeException carrying only the exception's text.
	 */
	private static Class loadClass(long x, long y) {
		int i = decode(x, y);
		Object o = resolvedCache[i];
		try {
			if (o instanceof String) {
				Class c = Class.forName(decodedStrings[i]);
				resolvedCache[i] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) o;
	}

	/**
	 * Matches by exact name and by identical Class object for the type, so a subtype does not
	 * match.
	 */
	private static Field findDeclaredField(Class c, String n, Class t) {
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(n) && f.getType() == t)
				return f;
		}
		return null;
	}

	/**
	 * Searches c's own fields, then each superinterface depth-first in declaration order,
	 * returning the first match.
	 */
	private static Field findField(Class c, String n, Class t) {
		Field f = findDeclaredField(c, n, t);
		if (f != null)
			return f;
		Class[] interfaces = c.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; index++) {
				f = findField(interfaces[index], n, t);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * The decoded slot reads owner, name and type separated by '\b', where owner and type are
	 * base-36 numbers passed to loadClass to find the classes.
	 */
	private static Field resolveField(long x, long y) {
		int i = decode(x, y);
		Object o = resolvedCache[i];
		if (o instanceof String) {
			String s = decodedStrings[i];
			int p1 = s.indexOf('\b');
			String zs = s.substring(0, p1);
			long zl = Long.parseLong(zs, 36);
			Class c1 = loadClass(zl, 0);
			int p2 = s.indexOf('\b', p1 + 1);
			String n = s.substring(p1 + 1, p2);
			String zt = s.substring(p2 + 1);
			long tl = Long.parseLong(zt, 36);
			Class t = loadClass(tl, 0);
			Class c = c1;
			// Each round tries the class's declared fields, then its interfaces, then moves to the
			// superclass; the loop ends by returning or by the class-name check.
			while (true) {
				Field f = findDeclaredField(c, n, t);
				if (f != null) {
					resolvedCache[i] = f;
					return f;
				}
				Class[] itfs = c.getInterfaces();
				if (itfs != null) {
					for (int index = 0; index < itfs.length; index++) {
						f = findField(itfs[index], n, t);
						if (f != null) {
							resolvedCache[i] = f;
							return f;
						}
					}
				}
				if (c.getName().equals(""))
					break;
				c = c.getSuperclass();
				if (c == null)
					c = loadClass(347065474001567L, 0);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("").append(c1.getName()).append(' ').append(t.getName())
					.append(' ').append(n);
			throw new RuntimeException(sb.toString());
		}
		return (Field) o;
	}

	/**
	 * A method matches only on exact name, identical return Class and identical parameter Classes
	 * in order, with p giving the count.
	 */
	private static Method findDeclaredMethod(Class c, String n, Class t, int p,
			Class[] args) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(n) && m.getReturnType() == t) {
				Class[] ps = m.getParameterTypes();
				if (ps.length == p) {
					boolean matches = true;
					for (int i = 0; i < p; i++) {
						if (ps[i] != args[i]) {
							matches = false;
							break;
						}
					}
					if (matches)
						return m;
				}
			}
		}
		return null;
	}

	private static Method findMethod(Class c, String n, Class t, int p,
			Class[] args) {
		Method m = findDeclaredMethod(c, n, t, p, args);
		if (m != null)
			return m;
		Class[] interfaces = c.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; index++) {
				m = findMethod(interfaces[index], n, t, p, args);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	/**
	 * The decoded slot reads owner\bname\b followed by type numbers each ended by '\b', where the
	 * last type is the return type and the rest are parameters.
	 */
	private static Method resolveMethod(long x, long y) {
		int i = decode(x, y);
		Object o = resolvedCache[i];
		if (o instanceof String) {
			String s = decodedStrings[i];
			int p1 = s.indexOf('\b');
			String zs = s.substring(0, p1);
			long zl = Long.parseLong(zs, 36);
			Class c1 = loadClass(zl, 0);
			int p2 = s.indexOf('\b', p1 + 1);
			String n = s.substring(p1 + 1, p2);
			int typeCount = -1;
			int p = p2;
			// Counts the '\b' marks after the name: for "a\bm\bx\by\b" p2 is 3, marks are found at
			// 5 and 7, so typeCount is 2, giving one parameter x and return type y.
			do {
				typeCount++;
				p++;
			} while ((p = s.indexOf('\b', p)) > -1);
			Class t = null;
			Class[] args = new Class[typeCount - 1];
			p = p2 + 1;
			for (int i2 = 0; i2 < typeCount; i2++) {
				p2 = s.indexOf('\b', p);
				String zt = s.substring(p, p2);
				long tl = Long.parseLong(zt, 36);
				t = loadClass(tl, 0);
				if (i2 < typeCount - 1)
					args[i2] = t;
				p = p2 + 1;
			}
			Class c = c1;
			// The first pass walks only declared methods up the superclass chain and stops without
			// searching the fixed class it loads at the chain's end.
			while (true) {
				Method m = findDeclaredMethod(c, n, t, typeCount - 1, args);
				if (m != null) {
					resolvedCache[i] = m;
					return m;
				}
				if (c.getName().equals(""))
					break;
				c = c.getSuperclass();
				if (c == null) {
					c = loadClass(347065474001567L, 0);
					break;
				}
			}
			c = c1;
			// The second pass searches the interfaces of each class in the chain, continuing from
			// the fixed class once the superclass is null.
			while (true) {
				Class[] itfs = c.getInterfaces();
				if (itfs != null) {
					for (int i2 = 0; i2 < itfs.length; i2++) {
						Method m = findMethod(itfs[i2], n, t, typeCount - 1, args);
						if (m != null) {
							resolvedCache[i] = m;
							return m;
						}
					}
				}
				if (c.getName().equals(""))
					break;
				c = c.getSuperclass();
				if (c == null) {
					c = loadClass(347065474001567L, 0);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("").append(c1.getName()).append(' ').append(t.getName())
					.append(' ').append(n).append('(');
			int index = 0;
			while (index < typeCount - 1) {
				sb.append(args[index].getName());
				if (++index < typeCount - 1)
					sb.append("");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) o;
	}

	private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite inCallSite, String format,
			MethodType mt, long x, long y) {
		// The first char of format picks the handle kind: 251, 'l', 'b' and 193 give instance
		// getter, instance setter, static getter and static setter; 244 and 'Q' give virtual and
		// static calls, and any other tag a special call.
		char tag = format.charAt(0);
		Method method = null;
		Field field = null;
		MethodHandle mh = null;
		try {
			if (tag == 251 || tag == 'l' || tag == 'b' || tag == 193) {
				field = resolveField(x, y);
				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class t = field.getType();
				if (tag == 251)
					mh = caller.findGetter(declaringClass, name, t);
				else if (tag == 'l')
					mh = caller.findSetter(declaringClass, name, t);
				else if (tag == 'b')
					mh = caller.findStaticGetter(declaringClass, name, t);
				else
					mh = caller.findStaticSetter(declaringClass, name, t);
			} else {
				method = resolveMethod(x, y);
				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType t = MethodType.methodType(method.getReturnType(),
						method.getParameterTypes());
				if (tag == 244)
					mh = caller.findVirtual(declaringClass, name, t);
				else if (tag == 'Q')
					mh = caller.findStatic(declaringClass, name, t);
				else
					mh = caller.findSpecial(declaringClass, name, t,
							declaringClass);
			}
			// Adds two ignored long parameters just before the end, so the handle also takes the
			// two key longs every call site passes; for the (long,long) type and a no-argument
			// static target they go at position 0.
			mh = MethodHandles.dropArguments(mh, mt.parameterCount() - 2,
					long.class, long.class);
			return mh;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
					.append("")
					.append(field != null ? field.toString()
							: method != null ? method.toString() : "")
					.append("").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The last two bootstrap arguments are the two longs that select the slot to resolve.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite inCallSite, String format,
			MethodType mt, Object bargs[]) {
		try {
			MethodHandle mh = createMethodHandle(caller, inCallSite, format,
					mt, (Long) bargs[bargs.length - 2],
					(Long) bargs[bargs.length - 1]);
			// Later calls go straight to the resolved handle, while this first call is spread from
			// the collected array and invoked here.
			inCallSite.setTarget(MethodHandles.explicitCastArguments(mh, mt));
			return mh.asSpreader(Object[].class, bargs.length).invoke(bargs);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The initial target collects every call argument into an Object[] and prefixes caller, the
	 * site itself, format and mt, so the first call runs a handle of invokeType's shape.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String format, MethodType mt) {
		MutableCallSite inCallSite = new MutableCallSite(mt);
		try {
			MethodHandle isp = bootstrapHandle1();
			isp = isp.asCollector(Object[].class, mt.parameterCount());
			isp = MethodHandles.insertArguments(isp, 0, caller, inCallSite,
					format, mt);
			isp = MethodHandles.explicitCastArguments(isp, mt);
			inCallSite.setTarget(isp);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append("").append(format).append("")
					.append(mt.toString());
			throw new RuntimeException(sb.toString(), e);
		}
		return inCallSite;
	}

	/**
	 * The unchecked cast lets any Throwable, checked ones included, leave a method that declares
	 * none.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable arg)
			throws T {
		throw (T) arg;
	}

	/**
	 * Cell 0 holds this site; a LinkageError during linking is stored in the cell and thrown again
	 * on every later call.
	 */
	private static PathSegment[] callSite0(long d0, long d1) {
		CallSiteLinkage linkage = null;
		linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				MethodType mt = pathsType();
				MethodHandle isp = bootstrapHandle0();
				Object isbj = CallSiteLinkage.site(isp, MethodHandles.lookup(),
						"", mt);
				linkage = CallSiteLinkage.keep(0, isbj, (LinkageError) null);
			} catch (LinkageError e1) {
				linkage = CallSiteLinkage.keep(0, null, e1);
			}
		}
		try {
			return (PathSegment[]) ((CallSite) linkage.get()).getTarget()
					.invokeExact(d0, d1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle or the error from finding it, so the lookup is tried
	 * once.
	 */
	private static MethodHandle bootstrapHandle0() {
		MethodHandle handle = null;
		CallSiteLinkage linkage;
		linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				handle = MethodHandles.lookup().findStatic(
						LinuxHostInfo.class, "", bootstrapType());
				linkage = CallSiteLinkage.keep(1, handle, (LinkageError) null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinkage.keep(1, null,
						CallSiteLinkage.failure(e));
			} catch (LinkageError e1) {
				linkage = CallSiteLinkage.keep(1, null, e1);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?> bootstrapParams[] = {
				MethodHandles.Lookup.class, String.class, MethodType.class
		};
		return MethodType.methodType(CallSite.class, bootstrapParams);
	}

	private static MethodType pathsType() {
		Class<?> pathsParams[] = {
				long.class, long.class
		};
		return MethodType.methodType(PathSegment[].class, pathsParams);
	}

	/**
	 * Same as callSite0, using cell 5.
	 */
	private static PathSegment[] callSite4(long d0, long d1) {
		CallSiteLinkage linkage = null;
		linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				MethodType mt = pathsType();
				MethodHandle isp = bootstrapHandle0();
				Object isbj = CallSiteLinkage.site(isp, MethodHandles.lookup(),
						"", mt);
				linkage = CallSiteLinkage.keep(5, isbj, (LinkageError) null);
			} catch (LinkageError e1) {
				linkage = CallSiteLinkage.keep(5, null, e1);
			}
		}
		try {
			return (PathSegment[]) ((CallSite) linkage.get()).getTarget()
					.invokeExact(d0, d1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	/**
	 * Same as callSite0, using cell 17.
	 */
	private static PathSegment[] callSite16(long d0, long d1) {
		CallSiteLinkage linkage = null;
		linkage = CallSiteLinkage.cells.get(17);
		if (linkage == null) {
			try {
				MethodType mt = pathsType();
				MethodHandle isp = bootstrapHandle0();
				Object isbj = CallSiteLinkage.site(isp, MethodHandles.lookup(),
						"", mt);
				linkage = CallSiteLinkage.keep(17, isbj, (LinkageError) null);
			} catch (LinkageError e1) {
				linkage = CallSiteLinkage.keep(17, null, e1);
			}
		}
		try {
			return (PathSegment[]) ((CallSite) linkage.get()).getTarget()
					.invokeExact(d0, d1);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	/**
	 * Cell 29 caches the handle of invokeType's shape used as each site's first target.
	 */
	private static MethodHandle bootstrapHandle1() {
		MethodHandle handle = null;
		CallSiteLinkage linkage;
		linkage = CallSiteLinkage.cells.get(29);
		if (linkage == null) {
			try {
				handle = MethodHandles.lookup().findStatic(
						LinuxHostInfo.class, "", invokeType());
				linkage = CallSiteLinkage.keep(29, handle, (LinkageError) null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinkage.keep(29, null,
						CallSiteLinkage.failure(e));
			} catch (LinkageError e1) {
				linkage = CallSiteLinkage.keep(29, null, e1);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType invokeType() {
		Class<?> invokeParams[] = {
				MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class
		};
		return MethodType.methodType(Object.class, invokeParams);
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it, one per cell index, so
	 * every caller sees the same outcome.
	 */
	private static final class CallSiteLinkage {

		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(30);

		final Object value;

		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first linkage stored for an index, and the stored one is
		 * returned so racing callers share it.
		 */
		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * bootstrapArgs[2] is the expected MethodType; the result must be a CallSite whose target
		 * has exactly that type, and non-Error failures become BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... bootstrapArgs) {
			try {
				Object result = handle.invokeWithArguments(bootstrapArgs);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(bootstrapArgs[2])) {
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
		 * Requires a handle whose first parameter is a Lookup and takes at least two parameters;
		 * bootstrapArgs[2] is the Class the result is cast to through identity.
		 */
		static Object constant(MethodHandle handle, Object... bootstrapArgs) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Class<?> type = (Class<?>) bootstrapArgs[2];
				MethodHandle identity = MethodHandles.identity(type);
				return identity.invoke(handle.invokeWithArguments(bootstrapArgs));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A cause that already is a LinkageError is returned as is; otherwise the later checks
		 * override the earlier ones, so e.g. NoSuchFieldException becomes NoSuchFieldError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() != null ? cause.getCause() : cause);
			return error;
		}

		/**
		 * Same unchecked rethrow as rethrow above, used by the callSite helpers.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
