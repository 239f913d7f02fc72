package app.host;

import app.errors.RenderException;

import app.platform.bindings.structures.HostInfo;
import platform.natives.unix.libc.bindings.CLib;
import app.util.CommandOutput;
import app.util.LineSplitter;
import app.host.base.HostNameBase;

import com.sun.jna.Native;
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
 * Resolves the name of the local host.
 */
@ThreadSafe
final class HostNameResolver extends HostNameBase
{
	/**
	 * SLF4J logger instance for HostNameResolver class
	 */
	private static final Logger logger = LoggerFactory.getLogger(HostNameResolver.class);

	/** Native library */
	private static final CLib nativeLib = CLib.INSTANCE;

	/** {@inheritDoc} */
	@Override
	public String canonicalHostName(final int keyHigh, final short keyMid, final char keyLow)
	{
		// Combine the arguments into one key
		final long index = ((long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48);
		final String noName = "";
		final HostInfo.AddrInfo hints = new HostInfo.AddrInfo();
		final int[] keys = invokeSite0(8608608557685643157L, index);

		final int status;
		final PointerByReference resultRef = new PointerByReference();
		String localhost = "";

		/* Address family hint */
		hints.family = 2;

		try
		{
			localhost = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException eHost)
		{
			logger.error(strings[1], eHost.getMessage());
			return noName;
		}

		/* Resolve the local host name natively */
		status = nativeLib.getaddrinfo(localhost, null, hints, resultRef);

		if (keys == null)
		{
			if (status == 0)
				return noName;
			logger.error(strings[4], nativeLib.gai_strerror(status));
			return noName;
		}

		if (status == 0)
		{
			String ret = new HostInfo.AddrInfo(resultRef.getValue()).canonicalName;

			/* Release the native result */
			nativeLib.freeaddrinfo(resultRef.getValue());

			return ret.trim();
		}

		if (logger.isErrorEnabled())
			logger.error(strings[4], nativeLib.gai_strerror(status));

		return noName;
	}

	/** {@inheritDoc} */
	@Override
	public String getHostName()
	{
		final byte[] buffer = new byte[256];

		try
		{
			if (0 != nativeLib.gethostname(buffer, buffer.length))
				// on failure fall back to the base implementation
				return super.getHostName();
		}
		catch (RenderException e)
		{
			throw (RenderException)unwrap(e);
		}

		return Native.toString(buffer);
	}

	/** {@inheritDoc} */
	@Override
	public String getSearchDomain(int keyHigh, char keyMid, char keyLow)
	{
		// Construct index value from original arguments
		long index = ((long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48);
		// Scramble the index for the base lookup
		index = index ^ 0xbe6455a139cL;

		return domainFromLines(CommandOutput.lines(strings[6]), (int)(index >>> 32), (int)(index << 32 >>> 48), (short)(index << 48 >>> 48));
	}

	/** {@inheritDoc} */
	@Override
	public String getDomain(char keyHigh, int keyMid, int keyLow)
	{
		// Construct index value from original arguments
		final long index = ((long)keyHigh << 48 | ((long)keyMid << 32) >>> 16 | (long)keyLow << 48 >>> 48);
		final String noName = "";
		final int[] keys = invokeSite4(135561443539738883L, index);
		final List<String> lines;
		boolean isHost;

		// Read the source lines
		lines = CommandOutput.lines(strings[7]);

		isHost = false;

		for (String nextLine : lines)
		{
			String line = nextLine;
			if (keys == null)
				return line;

			if (isHost)
			{
				boolean matched = line.startsWith(strings[0]);
				if (keyLow <= 0)
					continue;
				if (matched)
				{
					final String[] parts = LineSplitter.FIELD_SEPARATOR.split(line);
					int count = parts.length;
					if (keyMid >= 0)
					{
						if (count <= 2)
							continue;
						String field = parts[2];
						if (keyMid <= 0)
							return field;
						count = field.contains("") ? 1 : 0;
					}
					if (count != 0)
						return parts[1].split("")[0];
					continue;
				}
			}
			if (line.startsWith(strings[2]))
				isHost = true;
		}

		return noName;
	}

	private static Exception unwrap(Exception e)
	{
		return e;
	}

	private static int decodeIndex(long index, long seed)
	{
		long key = index ^ (seed << 48 | seed);
		int idx = (int) (key >>> 46);
		if (decoded[idx] != null) return idx;
		Object value = cache[idx];
		if (!(value instanceof String)) return idx;
		int from = -1;
		switch ((int) ((key >>> 42) & 63))
		{
			case 0x00:
				from = 0x1A;
				break;
			case 0x01:
				from = 0x0E;
				break;
			case 0x02:
				from = 0x31;
				break;
			case 0x03:
				from = 0x3D;
				break;
			case 0x04:
				from = 0x01;
				break;
			case 0x05:
				from = 0x29;
				break;
			case 0x06:
				from = 0x02;
				break;
			case 0x07:
				from = 0x35;
				break;
			case 0x08:
				from = 0x10;
				break;
			case 0x09:
				from = 0x33;
				break;
			case 0x0A:
				from = 0x1D;
				break;
			case 0x0B:
				from = 0x0F;
				break;
			case 0x0C:
				from = 0x3F;
				break;
			case 0x0D:
				from = 0x08;
				break;
			case 0x0E:
				from = 0x3E;
				break;
			case 0x0F:
				from = 0x30;
				break;
			case 0x10:
				from = 0x2C;
				break;
			case 0x11:
				from = 0x3C;
				break;
			case 0x12:
				from = 0x09;
				break;
			case 0x13:
				from = 0x34;
				break;
			case 0x14:
				from = 0x13;
				break;
			case 0x15:
				from = 0x1B;
				break;
			case 0x16:
				from = 0x15;
				break;
			case 0x17:
				from = 0x28;
				break;
			case 0x18:
				from = 0x3A;
				break;
			case 0x19:
				from = 0x25;
				break;
			case 0x1A:
				from = 0x26;
				break;
			case 0x1B:
				from = 0x0D;
				break;
			case 0x1C:
				from = 0x1E;
				break;
			case 0x1D:
				from = 0x20;
				break;
			case 0x1E:
				from = 0x12;
				break;
			case 0x1F:
				from = 0x17;
				break;
			case 0x20:
				from = 0x37;
				break;
			case 0x21:
				from = 0x27;
				break;
			case 0x22:
				from = 0x36;
				break;
			case 0x23:
				from = 0x32;
				break;
			case 0x24:
				from = 0x3B;
				break;
			case 0x25:
				from = 0x04;
				break;
			case 0x26:
				from = 0x38;
				break;
			case 0x27:
				from = 0x1F;
				break;
			case 0x28:
				from = 0x05;
				break;
			case 0x29:
				from = 0x39;
				break;
			case 0x2A:
				from = 0x0A;
				break;
			case 0x2B:
				from = 0x06;
				break;
			case 0x2C:
				from = 0x2D;
				break;
			case 0x2D:
				from = 0x00;
				break;
			case 0x2E:
				from = 0x11;
				break;
			case 0x2F:
				from = 0x2E;
				break;
			case 0x30:
				from = 0x1C;
				break;
			case 0x31:
				from = 0x14;
				break;
			case 0x32:
				from = 0x0C;
				break;
			case 0x33:
				from = 0x22;
				break;
			case 0x34:
				from = 0x03;
				break;
			case 0x35:
				from = 0x24;
				break;
			case 0x36:
				from = 0x23;
				break;
			case 0x37:
				from = 0x21;
				break;
			case 0x38:
				from = 0x2B;
				break;
			case 0x39:
				from = 0x2A;
				break;
			case 0x3A:
				from = 0x2F;
				break;
			case 0x3B:
				from = 0x07;
				break;
			case 0x3C:
				from = 0x16;
				break;
			case 0x3D:
				from = 0x18;
				break;
			case 0x3E:
				from = 0x0B;
				break;
			default :
				from = 0x19;
				break;
		}
		int[] xor = new int[6];
		for (int i = 0; i < 6; ++i) {
			int val = (int) ((key >>> (7 * (5 - i))) & 127) - from;
			if (val < 0) val += 128;
			xor[i] = val;
		}
		final char[] data = ((String) value).toCharArray();
		for (int i = 0; i < data.length; ++i) {
			int val = xor[i % xor.length];
			if (val == 0) break;
			data[i] ^= val;
		}
		decoded[idx] = new String(data);
		return idx;
	}

	private static final Object[] cache = new Object[7];
	private static final String[] decoded = new String[7];
	private static final String[] strings;

	private static void initStrings()
	{
		cache[0] = "";
		cache[1] = "";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
		cache[5] = "";
		cache[6] = "";
	}

	private static final String separator;
	private static final String hostPrefix;

	// Decode the packed string table
	static
	{
		initStrings();
		final String[] table = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0007';
		int offset = -1;
		outer:
		while (true)
		{
			int key = 54;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true)
			{
				final char[] chars = chunk.toCharArray();
				int pos = 0;
				do
				{
					int mask;
					switch (pos % 7)
					{
						case 0:
							mask = 115;
							break;
						case 1:
							mask = 112;
							break;
						case 2:
							mask = 117;
							break;
						case 3:
							mask = 10;
							break;
						case 4:
							mask = 67;
							break;
						case 5:
							mask = 34;
							break;
						default:
							mask = 13;
							break;
					}
					chars[pos] = (char)(chars[pos] ^ (key ^ mask));
					pos++;
				}
				while (pos < chars.length);
				final String text = new String(chars).intern();
				switch (stage)
				{
					case 0:
						table[count++] = text;
						if ((offset += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(offset);
							break;
						}
						strings = table;
						hostPrefix = strings[5];
						separator = strings[3];
						break outer;
					default:
						table[count++] = text;
						if ((offset += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(offset);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u0014';
						offset = -1;
						break;
				}
				key = 53;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				stage = 0;
			}
		}
	}

	private static Class loadClass(long index, long seed)
	{
		int idx = decodeIndex(index, seed);
		Class result;
		Object cached = cache[idx];
		try
		{
			if (cached instanceof String)
			{
				result = Class.forName(decoded[idx]);
				cache[idx] = result;
				return result;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException((e.toString()));
		}
		result = (Class)cached;
		return result;
	}

	private static Field findField(Class clazz, String name, Class type)
	{
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i].getName().equals(name) && fields[i].getType() == type)
			{
				return fields[i];
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class clazz, String name, Class type)
	{
		Field field = findField(clazz, name, type);
		if (field != null)
		{
			return field;
		}
		else
		{
			Class[] ifaces = clazz.getInterfaces();
			if (ifaces != null)
			{
				for (int i = 0; i < ifaces.length; i++)
				{
					field = findFieldInHierarchy(ifaces[i], name, type);
					if (field != null)
					{
						return field;
					}
				}
			}
		}
		return null;
	}

	private static Field resolveField(long index, long seed)
	{
		int idx = decodeIndex(index, seed);
		Object ref = cache[idx];
		if (ref instanceof String)
		{
			String str = decoded[idx];
			int splt = str.indexOf('\b');
			Class clazz = loadClass(Long.parseLong(str.substring(0, splt), 36), 0);
			int splt2 = str.indexOf('\b', ++splt);
			String name = str.substring(splt, splt2);
			splt = splt2 + 1;
			Class type = loadClass(Long.parseLong(str.substring(splt), 36), 0);
			Class current = clazz;
			while (true)
			{
				Field field = findField(current, name, type);
				if (field != null)
				{
					cache[idx] = field;
					return field;
				}
				Class[] ifaces = current.getInterfaces();
				if (ifaces != null)
				{
					for (int i = 0; i < ifaces.length; i++)
					{
						field = findFieldInHierarchy(ifaces[i], name, type);
						if (field != null)
						{
							cache[idx] = field;
							return field;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
				{
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(clazz.getName());
					sb.append(' ').append(type.getName()).append(' ').append(name);
					throw new RuntimeException(sb.toString());
				}
				Class superclass = current.getSuperclass();
				if (superclass == null)
				{
					superclass = loadClass(348387577497023L, 0);
				}
				current = superclass;
			}
		}
		return (Field)ref;
	}

	private static Method findMethod(Class clazz, String name, Class rtype, int paramLen, Class[] args)
	{
		Method[] methods = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == rtype)
			{
				Class[] params = methods[i].getParameterTypes();
				if (params.length == paramLen)
				{
					int j;
					for (j = 0;j < paramLen; j++)
					{
						if (params[j] != args[j]) break;
					}
					if (j == paramLen)
					{
						return methods[i];
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class clazz, String name, Class rtype, int paramLen, Class[] args)
	{
		Method method = findMethod(clazz, name, rtype, paramLen, args);
		if (method != null)
			return method;
		else
		{
			Class[] ifaces = clazz.getInterfaces();
			if (ifaces != null)
			{
				for (int i = 0; i < ifaces.length; i++)
				{
					method = findMethodInHierarchy(ifaces[i], name, rtype, paramLen, args);
					if (method != null)
						return method;
				}
			}
		}
		return null;
	}

	private static Method resolveMethod(long index, long seed)
	{
		int idx = decodeIndex(index, seed);
		Object ref = cache[idx];
		if (ref instanceof String)
		{
			String str = decoded[idx];
			int splt = str.indexOf('\b');
			Class clazz = loadClass(Long.parseLong(str.substring(0, splt), 36), 0);
			int splt2 = str.indexOf('\b', ++splt);
			String name = str.substring(splt, splt2);
			int paramCnt = -1;
			int scan = splt2;
			do
			{
				paramCnt++;
				scan++;
			} while ((scan = str.indexOf('\b', scan)) > -1);
			int paramLen = paramCnt - 1;
			Class[] args = new Class[paramLen];
			Class rtype = null;
			splt = splt2 + 1;
			for (int i = 0; i < paramCnt; i++)
			{
				splt2 = str.indexOf('\b', splt);
				rtype = loadClass(Long.parseLong(str.substring(splt, splt2), 36), 0);
				if (i < paramLen) args[i] = rtype;
				splt = splt2 + 1;
			}
			Class current = clazz;
			while (true)
			{
				Method method = findMethod(current, name, rtype, paramLen, args);
				if (method != null)
				{
					cache[idx] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				Class superclass = current.getSuperclass();
				if (superclass == null)
				{
					loadClass(348387577497023L, 0);
					break;
				}
				current = superclass;
			}
			current = clazz;
			while (true)
			{
				Class[] ifaces = current.getInterfaces();
				if (ifaces != null)
				{
					for (int i = 0; i < ifaces.length; i++)
					{
						Method method = findMethodInHierarchy(ifaces[i], name, rtype, paramLen, args);
						if (method != null)
						{
							cache[idx] = method;
							return method;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				Class superclass = current.getSuperclass();
				if (superclass == null)
				{
					superclass = loadClass(348387577497023L, 0);
				}
				current = superclass;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(clazz.getName());
			sb.append(' ').append(rtype.getName()).append(' ').append(name).append('(');
			for (int i = 0; i < paramLen; i++)
			{
				sb.append(args[i].getName());
				if ((i + 1) < paramLen)
				{
					sb.append("");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)ref;
	}

	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite ms, String str, MethodType mt, long idx, long seed)
	{
		char type = str.charAt(0);
		Field f = null;
		Method m = null;
		try
		{
			MethodHandle mh;
			if (type == 'X' || type == 'y' || type == 0xE9 || type == 'U')
			{
				f = resolveField(idx, seed);
				Class ownr = f.getDeclaringClass();
				String name = f.getName();
				Class rtype = f.getType();
				if (type == 'X')
				{
					mh = lookup.findGetter(ownr, name, rtype);
				}
				else if (type == 'y')
				{
					mh = lookup.findSetter(ownr, name, rtype);
				}
				else if (type == 0xE9)
				{
					mh = lookup.findStaticGetter(ownr, name, rtype);
				}
				else
				{
					mh = lookup.findStaticSetter(ownr, name, rtype);
				}
			}
			else
			{
				m = resolveMethod(idx, seed);
				Class ownr = m.getDeclaringClass();
				String name = m.getName();
				MethodType type2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (type == 'B')
				{
					mh = lookup.findVirtual(ownr, name, type2);
				}
				else if (type == 0xFA)
				{
					mh = lookup.findStatic(ownr, name, type2);
				}
				else
				{
					mh = lookup.findSpecial(ownr, name, type2, ownr);
				}
			}
			mh = MethodHandles.dropArguments(mh, mt.parameterCount() - 2, long.class, long.class);
			return mh;
		}
		catch (Exception e)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append("");
			sb.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
			sb.append("").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite ms, String str, MethodType mt, Object[] args)
	{
		try
		{
			int i = args.length - 2;
			Long lindex = (Long)args[i];
			i++;
			Long lseed = (Long)args[i];

			long index = lindex.longValue();
			long seed = lseed.longValue();

			MethodHandle mh = createHandle(lookup, ms, str, mt, index, seed);

			ms.setTarget(MethodHandles.explicitCastArguments(mh, mt));
			Object ret = mh.asSpreader(Object[].class, args.length).invoke(args);
			return ret;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String str, MethodType mt)
	{
		MutableCallSite ms = new MutableCallSite(mt);
		try
		{
			MethodHandle mh = bootstrapHandle1()
					.asCollector(Object[].class, mt.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0, lookup, ms, str, mt);
			mh = MethodHandles.explicitCastArguments(mh, mt);
			ms.setTarget(mh);
			return ms;
		}
		catch (Exception e)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("").append("");
			sb.append(str).append("");
			sb.append(mt.toString());
			throw new RuntimeException(sb.toString(), e);
		}
	}

	private static <T extends Throwable>
	RuntimeException rethrow(Throwable e) throws T
	{
		throw (T) e;
	}

	private static int[] invokeSite0(long x0, long x1)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(0);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType1()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(0, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (int[]) target.invokeExact(x0, x1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle0()
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(1);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(1,
						MethodHandles.lookup().findStatic(
								HostNameResolver.class, "",
								bootstrapType2()),
						null);
			}
			catch (ReflectiveOperationException e)
			{
				ls = CallSiteLinkage.keep(1, null,
						CallSiteLinkage.failure(e));
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle)ls.get();
	}

	private static MethodType bootstrapType2()
	{
		Class<?>[] x0 =
				{ MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, x0);
	}

	private static MethodType bootstrapType1()
	{
		Class<?>[] x0 = { long.class, long.class };
		return MethodType.methodType(int[].class, x0);
	}

	private static Exception invokeSite1(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(2);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(2, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodType bootstrapType5()
	{
		Class<?>[] x0 =
				{ Exception.class, long.class, long.class };
		return MethodType.methodType(Exception.class, x0);
	}

	private static Exception invokeSite2(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(3);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(3,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(3, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite3(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(4);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(4,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(4, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static int[] invokeSite4(long x0, long x1)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(5);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(5,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType1()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(5, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (int[]) target.invokeExact(x0, x1);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite5(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(6);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(6,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(6, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite6(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(7);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(7,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(7, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite7(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(8);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(8,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(8, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite8(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(9);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(9,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(9, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite9(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(10);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(10,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(10, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite10(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(11);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(11,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(11, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite11(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(12);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(12,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(12, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite12(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(13);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(13,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(13, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static Exception invokeSite13(Exception x0, long x1, long x2)
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(14);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(14,
						CallSiteLinkage.site(bootstrapHandle0(),
								MethodHandles.lookup(), "", bootstrapType5()),
						null);
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(14, null, e);
			}
		}
		try
		{
			MethodHandle target = ((CallSite)ls.get()).getTarget();
			return (Exception) target.invokeExact(x0, x1, x2);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle1()
	{
		CallSiteLinkage ls = CallSiteLinkage.cells.get(15);
		if (ls == null)
		{
			try
			{
				ls = CallSiteLinkage.keep(15,
						MethodHandles.lookup().findStatic(
								HostNameResolver.class, "",
								bootstrapType4()),
						null);
			}
			catch (ReflectiveOperationException e)
			{
				ls = CallSiteLinkage.keep(15, null,
						CallSiteLinkage.failure(e));
			}
			catch (LinkageError e)
			{
				ls = CallSiteLinkage.keep(15, null, e);
			}
		}
		return (MethodHandle)ls.get();
	}

	private static MethodType bootstrapType4()
	{
		Class<?>[] x0 =
				{ MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, x0);
	}

	private static final class CallSiteLinkage
	{
		static final AtomicReferenceArray<CallSiteLinkage> cells =
				new AtomicReferenceArray<>(16);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int i, Object value, LinkageError error)
		{
			cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
			return cells.get(i);
		}

		Object get()
		{
			LinkageError error = this.error;
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bsm, Object... args)
		{
			try
			{
				Object x = bsm.invokeWithArguments(args);
				if (!(x instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)x).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return x;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bsm, Object... args)
		{
			try
			{
				if (bsm.type().parameterCount() < 2 ||
						bsm.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object x = bsm.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>)args[2]).invoke(x);
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
				return (LinkageError)e.getCause();
			LinkageError wrap = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				wrap = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				wrap = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				wrap = new NoSuchFieldError(e.getMessage());
			wrap.initCause(e.getCause() == null ? e : e.getCause());
			return wrap;
		}

		static <T extends Throwable>
		RuntimeException pass(Throwable t) throws T
		{
			throw (T)t;
		}
	}

}
