package render.text;

import app.charts.builders.settings.PathSegment;
import app.charts.builders.render.elements.Element;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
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

public class LegendPainter<ST extends PathSegment,S extends Element> extends LegendRenderer<ST,S>
{

	public LegendPainter(ChartContext<ST,S> ctx)
	{
		super(ctx);
	}

	@Override
	public double getSymbolWidth(int key, char mid, char low, Element element)
	{
		return 20;
	}

	@Override
	public void paint(long keyHigh, byte keyLow, Graphics2D graphics)
	{
		// keyHigh and keyLow together form the key from which the keys of the helper calls are derived
		long key = keyHigh << 8 | (long) keyLow << 56 >>> 56;
		long widthKeys = key ^ 0x426b6d25ab6cL;
		long widthKey = widthKeys >>> 8;
		int widthSalt = (int) (widthKeys << 56 >>> 56);
		long attrKeys = key ^ 0x7fe22dfde248L;
		int attrKey1 = (int) (attrKeys >>> 48);
		int attrKey2 = (int) (attrKeys << 16 >>> 32);
		int attrKey3 = (int) (attrKeys << 48 >>> 48);
		long heightKeys = key ^ 0x77b61c6c1745L;
		int heightKey1 = (int) (heightKeys >>> 32);
		int heightKey2 = (int) (heightKeys << 32 >>> 48);
		int heightKey3 = (int) (heightKeys << 48 >>> 48);
		long labelKeys = key ^ 0x32cc8bae3a3cL;
		int labelKey1 = (int) (labelKeys >>> 32);
		int labelKey2 = (int) (labelKeys << 32 >>> 48);
		int labelKey3 = (int) (labelKeys << 48 >>> 48);
		double x = originX + context.getSettings().getSpacing();
		String guard = callDecodeName(477227903197393392L, key);
		double y = originY + context.getSettings().getSpacing();
		Object previousHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (Element item : context.getSeries().values())
		{
			boolean shown;
			try
			{
				// a non-null guard aborts painting
				if (guard != null) return;
				shown = item.isVisible();
			}
			catch (RenderException e)
			{
				RenderException wrapped;
				try { throw callWrap1(e, 477277225528874705L, key); }
				catch (RenderException e1) { wrapped = e1; }
				try { throw callWrap2(wrapped, 477277225528874705L, key); }
				catch (RenderException e2) { wrapped = e2; }
				throw callWrap3(wrapped, 477277225528874705L, key);
			}
			if (keyHigh >= 0L)
			{
				if (!shown) continue;
				shown = item.isLegendVisible();
			}
			try
			{
				if (!shown) continue;
			}
			catch (RenderException e)
			{
				throw callWrap4(e, 477277225528874705L, key);
			}
			Map attr = buildAttributes((short) attrKey1, attrKey2, item, attrKey3);
			float fontHeight = measureHeight(heightKey1, heightKey2, attr, (char) heightKey3, 20);
			Rectangle2D.Double symbol = new Rectangle2D.Double(x, y, 20.0, 20.0);
			graphics.setColor(item.getColor());
			graphics.fill(symbol);
			double labelX = x + 20.0 + context.getSettings().getSpacing();
			boolean vertical;
			try
			{
				drawLabel(labelKey1, graphics, attr, 20, (char) labelKey2, labelKey3, labelX, y);
				// with a non-negative keyLow the position is not advanced
				if (keyLow >= 0) continue;
				vertical = context.getSettings().getLayout() == PathSegment.Layout.VERTICAL;
			}
			catch (RenderException e)
			{
				throw callWrap5(e, 477277225528874705L, key);
			}
			if (vertical)
				y += fontHeight + context.getSettings().getSpacing();
			else
			{
				int symbolWidth = 20;
				if (item.getSymbolType() == LegendSymbol.Type.SIZED) symbolWidth = context.getSettings().getSymbolSize();
				x += measureWidth(widthKey, (byte) widthSalt, attr, symbolWidth) + context.getSettings().getSpacing();
			}
		}
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
	}

	private static RenderException passThrough(RenderException e)
	{return e;}

	//Decryptor
	private static final String[] nameCache = new String[7];
	private static final Object[] linkCache = new Object[7];

	static
	{
		initCache();
	}

	private static int decodeName(long a, long b)
	{
		final long bits = a^(b<<48|b);
		final int index = (int)(bits>>>46);
		if(nameCache[index]!=null) return index;
		
		final Object link = linkCache[index];
		if(!(link instanceof String)) return index;
		final int seed = (int)(bits>>>(48-6)&0x3F);

		int skip;
		switch(seed) {case 0:skip=18;break;case 1:skip=42;break;case 2:skip=38;break;case 3:skip=51;break;case 4:skip=45;break;case 5:skip=23;break;
		case 6:skip=50;break;case 7:skip=49;break;case 8:skip=9;break;case 9:skip=63;break;case 10:skip=53;break;case 11:skip=31;break;
		case 12:skip=29;break;case 13:skip=10;break;case 14:skip=37;break;case 15:skip=40;break;case 16:skip=19;break;case 17:skip=15;break;
		case 18:skip=7;break;case 19:skip=4;break;case 20:skip=24;break;case 21:skip=17;break;case 22:skip=56;break;case 23:skip=16;break;
		case 24:skip=1;break;case 25:skip=12;break;case 26:skip=25;break;case 27:skip=34;break;case 28:skip=55;break;case 29:skip=54;break;
		case 30:skip=52;break;case 31:skip=27;break;case 32:skip=43;break;case 33:skip=2;break;case 34:skip=35;break;case 35:skip=57;break;
		case 36:skip=3;break;case 37:skip=0;break;case 38:skip=46;break;case 39:skip=11;break;case 40:skip=22;break;case 41:skip=48;break;
		case 42:skip=39;break;case 43:skip=59;break;case 44:skip=62;break;case 45:skip=32;break;case 46:skip=47;break;case 47:skip=5;break;
		case 48:skip=41;break;case 49:skip=8;break;case 50:skip=21;break;case 51:skip=44;break;case 52:skip=61;break;case 53:skip=30;break;
		case 54:skip=58;break;case 55:skip=36;break;case 56:skip=20;break;case 57:skip=6;break;case 58:skip=14;break;case 59:skip=13;break;
		case 60:skip=28;break;case 61:skip=33;break;case 62:skip=26;break;default:skip=60;break;}

		char[] cs = new char[6];
		for(int col=0; col<cs.length; col++) {
			final int ch = (int)(bits>>>(7*(6-1-col))&0x7F) - skip;
			cs[col] = (char)(ch<0 ? ch+128 : ch);
		}

		char[] dest = ((String)link).toCharArray();
		for(int col=0; col<dest.length; col++) {
			final int key = cs[col%cs.length];
			if(key==0) break;
			dest[col] ^= key;
		}
		nameCache[index] = new String(dest);
		return index;
	}

	private static final void initCache()
	{
		linkCache[0] = "";
		linkCache[1] = "";
		linkCache[2] = "";
		linkCache[3] = "";
		linkCache[4] = "";
		linkCache[5] = "";
		linkCache[6] = "";
	}

	private static Class resolveClass(long a, long b)
	{
		final int id = decodeName(a,b);
		final Object link = linkCache[id];
		try {
			if(link instanceof String) {
				final Class nativeLink = Class.forName(nameCache[id]);
				linkCache[id] = nativeLink;
				return nativeLink;
			}
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class)link;
	}

	private static Field findDeclaredField(Class c, String name, Class type)
	{
		Field[] fields = c.getDeclaredFields();
		for(int i=0; i<fields.length; i++)
			if(fields[i].getName().equals(name) && fields[i].getType()==type)
				return fields[i];
		return null;
	}

	private static Field findField(Class c, String name, Class type)
	{
		Field f = findDeclaredField(c, name, type);
		if(f!=null) return f;
		final Class[] interfaceList = c.getInterfaces();
		if(interfaceList!=null)
			for(int i=0; i<interfaceList.length; i++)
			{
				f = findField(interfaceList[i], name, type);
				if(f!=null) return f;
			}
		return null;
	}

	private static Field resolveField(long a, long b)
	{
		final int id = decodeName(a,b);
		final Object link = linkCache[id];
		if(!(link instanceof String)) return (Field)link;

		final String linkName = nameCache[id];
		int i0=linkName.indexOf('\u0008');
		long i0l = Long.parseLong(linkName.substring(0,i0), 36);
		Class lowestClass = resolveClass(i0l,0L);
		int i1=linkName.indexOf('\u0008',++i0);
		String name = linkName.substring(i0,i1);
		i0l = Long.parseLong(linkName.substring(++i1), 36);
		Class type = resolveClass(i0l,0L);

		Class c = lowestClass;
		Field f;
		while((f = findDeclaredField(c, name, type))==null)
		{
			final Class[] interfaceList = c.getInterfaces();
			if(interfaceList!=null)
				for(int i=0; i<interfaceList.length; i++)
				{
					f = findField(interfaceList[i], name, type);
					if(f!=null) { linkCache[id] = f; return f; }
				}
			if(c.getName().equals("java.lang.Object")) break;
			if((c=c.getSuperclass())==null) c=resolveClass(347556453839755L,0L);
		}
		if(f!=null) { linkCache[id] = f; return f; }

		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(lowestClass.getName()).append(' ');
		sb.append(type.getName()).append(' ').append(name);
		throw new RuntimeException(sb.toString());
	}

	private static Method findDeclaredMethod(Class c, String name, Class type, int argc, Class[] argt)
	{
		Method[] methods = c.getDeclaredMethods();
		nextMethod:for(int i=0; i<methods.length; i++)
		{
			if(methods[i].getName().equals(name) && methods[i].getReturnType()==type)
			{
				final Class[] mat = methods[i].getParameterTypes();
				if(mat.length==argc)
				{
					for(int j=0; j<argc; j++) if(mat[j]!=argt[j]) continue nextMethod;
					return methods[i];
				}
			}
		}
		return null;
	}

	private static Method findMethod(Class c, String name, Class type, int argc, Class[] argt)
	{
		Method m = findDeclaredMethod(c, name, type, argc, argt);
		if(m!=null) return m;
		final Class[] interfaceList = c.getInterfaces();
		if(interfaceList!=null)
			for(int i=0; i<interfaceList.length; i++)
			{
				m = findMethod(interfaceList[i], name, type, argc, argt);
				if(m!=null) return m;
			}
		return null;
	}

	private static Method resolveMethod(long a, long b)
	{
		final int id = decodeName(a,b);
		final Object link = linkCache[id];
		if(!(link instanceof String)) return (Method)link;

		final String linkName = nameCache[id];
		int i0=linkName.indexOf('\u0008');
		long i0l = Long.parseLong(linkName.substring(0,i0), 36);
		Class lowestClass = resolveClass(i0l,0L);
		int i1=linkName.indexOf('\u0008',++i0);
		String name = linkName.substring(i0,i1);

		// count the type entries after the name; the last one is the return type
		int argc=-1;
		int scan=i1;
		do{argc++;}while((scan=linkName.indexOf('\u0008',++scan))>-1);
		Class[] argt = new Class[argc-1];

		Class type=null;
		Method m;
		for(int i=0, start=i1+1; i<argc; i++)
		{
			final int end = linkName.indexOf('\u0008',start);
			i0l = Long.parseLong(linkName.substring(start,end), 36);
			type = resolveClass(i0l,0L);
			if(i<argc-1) argt[i] = type;
			start = end+1;
		}

		Class c = lowestClass;
		while(true)
		{
			if((m = findDeclaredMethod(c, name, type, argc-1, argt))!=null)
			{ linkCache[id] = m; return m; }
			if(c.getName().equals("java.lang.Object")) break;
			if((c=c.getSuperclass())==null) { resolveClass(347556453839755L,0L); break; }
		}

		c = lowestClass;
		while(true)
		{
			final Class[] interfaceList = c.getInterfaces();
			if(interfaceList!=null)
				for(int i=0; i<interfaceList.length; i++)
				{
					if((m = findMethod(interfaceList[i], name, type, argc-1, argt))!=null)
					{ linkCache[id] = m; return m; }
				}
			if(c.getName().equals("java.lang.Object")) break;
			if((c=c.getSuperclass())==null) c=resolveClass(347556453839755L,0L);
		}

		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(lowestClass.getName()).append(' ');
		sb.append(type.getName()).append(' ').append(name).append('(');
		for(int i=0; i<argc-1; )
		{
			sb.append(argt[i].getName());
			if(++i<argc-1) sb.append("");
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static MethodHandle makeHandle(MethodHandles.Lookup caller, MutableCallSite selfSite, String nullObj, MethodType bootstrapHandle, long a, long b)
	{
		final char code = nullObj.charAt(0);
		MethodHandle invoker;
		Field f = null;
		Method m = null;
		try {
			if(code=='\u00db' || code=='g' || code=='z' || code=='\u00ee')
			{
				f = resolveField(a,b);
				Class declaringClass = f.getDeclaringClass();
				String name = f.getName();
				Class type = f.getType();
				if(code=='\u00db')
					invoker = caller.findGetter(declaringClass, name, type);
				else if(code=='g')
					invoker = caller.findSetter(declaringClass, name, type);
				else if(code=='z')
					invoker = caller.findStaticGetter(declaringClass, name, type);
				else
					invoker = caller.findStaticSetter(declaringClass, name, type);
			}else{
				m = resolveMethod(a,b);
				Class declaringClass = m.getDeclaringClass();
				String name = m.getName();
				MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if(code=='\u00d5')
					invoker = caller.findVirtual(declaringClass, name, type);
				else if(code=='\u00ca')
					invoker = caller.findStatic(declaringClass, name, type);
				else
					invoker = caller.findSpecial(declaringClass, name, type, declaringClass);
			}
			return MethodHandles.dropArguments(invoker, bootstrapHandle.parameterCount()-2, long.class, long.class);
		} catch(Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append("");
			sb.append(f!=null ? f.toString() : m!=null ? m.toString() : " null ");
			sb.append("").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}
	private static Object bootstrapCall(MethodHandles.Lookup caller, MutableCallSite selfSite, String nullObj, MethodType bootstrapHandle, Object[] arglist)
	{try{
		long a,b;
		MethodHandle invoker = makeHandle(caller, selfSite, nullObj, bootstrapHandle, a=(long)arglist[arglist.length-2], b=(long)arglist[arglist.length-1]);
		selfSite.setTarget(MethodHandles.explicitCastArguments(invoker, bootstrapHandle));
		return invoker.asSpreader(Object[].class, arglist.length).invoke(arglist);
	}catch(Throwable t){throw rethrow(t);}}
	private static CallSite bootstrap(MethodHandles.Lookup caller, String nullObj, MethodType bootstrapHandle)
	{
		final MutableCallSite site = new MutableCallSite(bootstrapHandle);
		try {
			final MethodHandle handle = bootstrapCallHandle().asCollector(Object[].class, bootstrapHandle.parameterCount());
			MethodHandle bootstrapCaller = MethodHandles.insertArguments(handle, 0, caller, site, nullObj, bootstrapHandle);
			site.setTarget(MethodHandles.explicitCastArguments(bootstrapCaller, bootstrapHandle));
		}catch(Exception e){throw new RuntimeException(new StringBuilder().append("").append("").append(nullObj).append("").append(bootstrapHandle.toString()).toString(), e);}
		return site;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

private static final class CallSiteLinkage
{
static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<CallSiteLinkage>(8);

static CallSiteLinkage keep(int slot,Object source,LinkageError failure)
{
cells.compareAndSet(slot,null,new CallSiteLinkage(source,failure));
return cells.get(slot);
}

final Object value;
final LinkageError error;

CallSiteLinkage(Object value,LinkageError error)
{
this.value=value;
this.error=error;
}

Object get()
{
if(error!=null)throw error;
return value;
}

static Object linkSite(MethodHandle bootstrap,Object... arguments)
{
try
{
Object linked=bootstrap.invokeWithArguments(arguments);
if(!(linked instanceof CallSite))throw new ClassCastException();
if(!((CallSite)linked).getTarget().type().equals(arguments[2]))throw new WrongMethodTypeException();
return linked;
}
catch(Error e)
{
throw e;
}
catch(Throwable t)
{
throw new BootstrapMethodError(t);
}
}

static Object constant(MethodHandle bootstrap,Object... arguments)
{
try
{
if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();
return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
}
catch(Error e)
{
throw e;
}
catch(Throwable t)
{
throw new BootstrapMethodError(t);
}
}

static LinkageError failure(ReflectiveOperationException e)
{
if(e.getCause() instanceof LinkageError)return (LinkageError)e.getCause();
LinkageError failure=new IncompatibleClassChangeError(e.getMessage());
if(e instanceof IllegalAccessException)failure=new IllegalAccessError(e.getMessage());
if(e instanceof NoSuchMethodException)failure=new NoSuchMethodError(e.getMessage());
if(e instanceof NoSuchFieldException)failure=new NoSuchFieldError(e.getMessage());
failure.initCause(e.getCause()==null?e:e.getCause());
return failure;
}

static<T extends Throwable>RuntimeException pass(Throwable t)throws T
{
throw(T)t;
}
}
private static String callDecodeName(long a, long b){CallSiteLinkage local=CallSiteLinkage.cells.get(0);if(local==null){try{local=CallSiteLinkage.keep(0,CallSiteLinkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",decodeNameType()),null);}catch(LinkageError linkError){local=CallSiteLinkage.keep(0,null,linkError);}}try{return (String)((CallSite)local.get()).getTarget().invokeExact(a,b);}catch(Throwable __){throw CallSiteLinkage.pass(__);}}
private static MethodHandle bootstrapHandle(){CallSiteLinkage local=CallSiteLinkage.cells.get(1);if(local==null){try{local=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(LegendPainter.class,"",bootstrapType()),null);}catch(ReflectiveOperationException __){local=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(__));}catch(LinkageError linkError){local=CallSiteLinkage.keep(1,null,linkError);}}return (MethodHandle)local.get();}
private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});}
private static MethodType decodeNameType(){return MethodType.methodType(String.class,new Class<?>[]{long.class,long.class});}
private static RenderException callWrap1(RenderException a, long b, long c){CallSiteLinkage local=CallSiteLinkage.cells.get(2);if(local==null){try{local=CallSiteLinkage.keep(2,CallSiteLinkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",wrapType()),null);}catch(LinkageError linkError){local=CallSiteLinkage.keep(2,null,linkError);}}try{return (RenderException)((CallSite)local.get()).getTarget().invokeExact(a,b,c);}catch(Throwable __){throw CallSiteLinkage.pass(__);}}
private static MethodType wrapType(){return MethodType.methodType(RenderException.class,new Class<?>[]{RenderException.class,long.class,long.class});}
private static RenderException callWrap2(RenderException a, long b, long c){CallSiteLinkage local=CallSiteLinkage.cells.get(3);if(local==null){try{local=CallSiteLinkage.keep(3,CallSiteLinkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",wrapType()),null);}catch(LinkageError linkError){local=CallSiteLinkage.keep(3,null,linkError);}}try{return (RenderException)((CallSite)local.get()).getTarget().invokeExact(a,b,c);}catch(Throwable __){throw CallSiteLinkage.pass(__);}}
private static RenderException callWrap3(RenderException a, long b, long c){CallSiteLinkage local=CallSiteLinkage.cells.get(4);if(local==null){try{local=CallSiteLinkage.keep(4,CallSiteLinkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",wrapType()),null);}catch(LinkageError linkError){local=CallSiteLinkage.keep(4,null,linkError);}}try{return (RenderException)((CallSite)local.get()).getTarget().invokeExact(a,b,c);}catch(Throwable __){throw CallSiteLinkage.pass(__);}}
private static RenderException callWrap4(RenderException a, long b, long c){CallSiteLinkage local=CallSiteLinkage.cells.get(5);if(local==null){try{local=CallSiteLinkage.keep(5,CallSiteLinkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",wrapType()),null);}catch(LinkageError linkError){local=CallSiteLinkage.keep(5,null,linkError);}}try{return (RenderException)((CallSite)local.get()).getTarget().invokeExact(a,b,c);}catch(Throwable __){throw CallSiteLinkage.pass(__);}}
private static RenderException callWrap5(RenderException a, long b, long c){CallSiteLinkage local=CallSiteLinkage.cells.get(6);if(local==null){try{local=CallSiteLinkage.keep(6,CallSiteLinkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",wrapType()),null);}catch(LinkageError linkError){local=CallSiteLinkage.keep(6,null,linkError);}}try{return (RenderException)((CallSite)local.get()).getTarget().invokeExact(a,b,c);}catch(Throwable __){throw CallSiteLinkage.pass(__);}}
private static MethodHandle bootstrapCallHandle(){CallSiteLinkage local=CallSiteLinkage.cells.get(7);if(local==null){try{local=CallSiteLinkage.keep(7,MethodHandles.lookup().findStatic(LegendPainter.class,"",bootstrapCallType()),null);}catch(ReflectiveOperationException __){local=CallSiteLinkage.keep(7,null,CallSiteLinkage.failure(__));}catch(LinkageError linkError){local=CallSiteLinkage.keep(7,null,linkError);}}return (MethodHandle)local.get();}
private static MethodType bootstrapCallType(){return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class});}
}
