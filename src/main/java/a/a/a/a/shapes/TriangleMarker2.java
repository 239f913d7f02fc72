/*
 * Fills a triangle centred on a point and sends three more calls through call sites that are
 * linked the first time they run. draw packs its three int and byte arguments into one long and
 * passes it, with fixed constants, to those sites. Each site is built through a bootstrap handle
 * looked up with the same signature as fn. Its first call goes into a handle with fieldDynamic's
 * signature, which decodes a member description from the cached string tables, finds that field or
 * method by reflection, points the site at it and runs it. Linkage cells keep each linked site or
 * handle, or the error from linking it, for reuse.
 */
package a.a.a.a.shapes;

import app.charts.builders.settings.PathSegment;
import app.errors.RenderException;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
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

public class TriangleMarker2 extends Marker
{ 
	
	@Override
  	public void draw(int keyHigh, Graphics2D g, double x, double y, int size, int keyMid, byte keyLow)
  	{
  		// Packs the arguments into one long: keyHigh fills bits 32 to 63, the low 24 bits of
  		// keyMid go to bits 8 to 31 and the low 8 bits of keyLow to bits 0 to 7. The shift pairs
  		// drop sign extension, so keyHigh 1, keyMid 2, keyLow 3 gives 0x100000203.
  		long key = (long)keyHigh << 32 | (long)keyMid << 40 >>> 32 | (long)keyLow << 56 >>> 56;
  		g.setStroke(stroke);
  		// The fixed constant goes in the key slot and the packed value in the pepper slot; the
  		// result is only tested for null below.
  		PathSegment[] segments = resolveSegments(8714299401543046589L, key);
  		// Floating division keeps odd sizes centred: size 7 gives 3.5, not 3.
  		double halfSize = size / 2.0d;
	  	
	  	Path2D.Double tPath = new Path2D.Double();
	  	// With size 10 at (0, 0), halfSize is 5, so the base runs from (-5, 4) to (5, 4) and the
	  	// apex is at (0, -6): 10 wide, 10 tall, drawn one pixel above centre.
	  	tPath.moveTo(x - halfSize, y - halfSize + size - 1);  // Left corner
	  	tPath.lineTo(x - halfSize + size, y - halfSize + size - 1); // Right corner
	  	tPath.lineTo(x, y - halfSize - 1);    // Top corner
	  	try {
	  		tPath.closePath();
	  	    
	  		g.fill(tPath);
	  		// Only a null lookup result leads to a new empty four-slot array being passed to
	  		// storeSegments, with the same packed key.
	  		if(segments == null) {
	  			PathSegment[] pt = new PathSegment[4];
	  			storeSegments(pt, 8714437143598292396L, key);
	  		}
	  	} catch (RenderException e) {
	  		// rethrowSite returns the exception its linked target produces, and this throw ends
	  		// draw with it.
	  		throw rethrowSite(e, 8714373631923767402L, key);
	  	}
  	}

  /**
   * Links cell 0 on the first call by running the bootstrap handle with this class's lookup, an
   * empty name and the (long, long) to PathSegment[] type. A LinkageError is stored instead, so
   * later calls rethrow it from get without retrying. invokeExact needs the cast and argument
   * types to match that type exactly.
   */
  private static PathSegment[] resolveSegments(long key, long pepper) {
  	Linkage linked = Linkage.cells.get(0);
  	if (linked == null) {
  		try {
  			linked = Linkage.keep(0, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", segmentsType()), null);
  		} catch (LinkageError error) {
  			linked = Linkage.keep(0, null, error);
  		}
  	}
  	try {
  		return (PathSegment[])((CallSite)linked.get()).getTarget().invokeExact(key, pepper);
  	} catch (Throwable thrown) {
  		// pass rethrows any Throwable, checked or not, without wrapping it.
  		throw Linkage.pass(thrown);
  	}
  }
  /**
   * Cell 1 caches a handle to a static method of this class with the (Lookup, String, MethodType)
   * to CallSite signature, shared by cells 0, 2 and 3. failure turns a reflective error into the
   * matching LinkageError before it is stored.
   */
  private static MethodHandle bootstrapHandle0() {
  	Linkage linked = Linkage.cells.get(1);
  	if (linked == null) {
  		try {
  			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TriangleMarker2.class, "", bootstrapType()), null);
  		} catch (ReflectiveOperationException error) {
  			linked = Linkage.keep(1, null, Linkage.failure(error));
  		} catch (LinkageError error) {
  			linked = Linkage.keep(1, null, error);
  		}
  	}
  	return (MethodHandle)linked.get();
  }
  private static MethodType bootstrapType() {
  			return MethodType.methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class});
  }
  private static MethodType segmentsType() {
  			return MethodType.methodType(PathSegment[].class, new Class<?>[]{long.class, long.class});
    }
    
  /**
   * Same lazy linking as resolveSegments, but in cell 2 with a void (PathSegment[], long, long)
   * type.
   */
  private static void storeSegments(PathSegment[] tPath, long key, long pepper) {
  	Linkage linked = Linkage.cells.get(2);
  	if (linked == null) {
  		try {
  			linked = Linkage.keep(2, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", storeSegmentsType()), null);
  		} catch (LinkageError error) {
  			linked = Linkage.keep(2, null, error);
  		}
  	}
  	try {
  		((CallSite)linked.get()).getTarget().invokeExact(tPath, key, pepper);
  	} catch (Throwable thrown) {
  		throw Linkage.pass(thrown);
  	}
  }
  private static MethodType storeSegmentsType() {
  			return MethodType.methodType(void.class, new Class<?>[]{PathSegment[].class, long.class, long.class});
    }

  /**
   * Cell 3: the linked target maps the caught exception and the two longs to a RenderException,
   * which the caller then throws.
   */
  private static RenderException rethrowSite(RenderException e, long key, long pepper) {
  	Linkage linked = Linkage.cells.get(3);
  	if (linked == null) {
  		try {
  			linked = Linkage.keep(3, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", rethrowType()), null);
  		} catch (LinkageError error) {
  			linked = Linkage.keep(3, null, error);
  		}
  	}
  	try {
  		return (RenderException)((CallSite)linked.get()).getTarget().invokeExact(e, key, pepper);
  	} catch (Throwable thrown) {
  		throw Linkage.pass(thrown);
  	}
  }
  private static MethodType rethrowType() {
  			return MethodType.methodType(RenderException.class, new Class<?>[]{RenderException.class, long.class, long.class});
    }
  private static RenderException passThrough(RenderException e) { return e;  }
    /**
     * Parallel 13-entry tables. A cachedValues entry holds an encoded String until it is resolved,
     * then the Class, Field or Method found. cachedNames holds the decoded text of entries that
     * have been decoded.
     */
    private static final Object[] cachedValues = new Object[13];
    private static final String[] cachedNames = new String[13];
    static {
    	initCache();
    }
    // Derives a cache index from the key and decodes the cached name at that index once.
    private static int decodeIndex(long key, long pepper) {
    	// Copies the low 16 bits of pepper into bits 48 to 63 and ORs in pepper itself before the
    	// XOR; loadClass passes pepper 0, so there the key is used unchanged.
    	final long operand = pepper << 48 | pepper;
    	final long mixed = key ^ operand;
    	// The index is the top 18 bits of the mixed word.
    	int index = (int) (mixed >>> 46);
    	// Returns early when the name is already decoded or the entry is no longer a String, so
    	// each entry is decoded at most once.
    	if (cachedNames[index] != null) return index;
    	if(!(cachedValues[index] instanceof String)) return index;
    	int shift;
    	// Bits 42 to 47 pick one of 64 shift values; the default branch covers value 63.
    	switch ((int) (mixed >>> 42 & 0x3FL)) {
    	case 0:  shift=28; break;
    	case 1:  shift=12; break;
    	case 2:  shift=46; break;
    	case 3:  shift=31; break;
    	case 4:  shift=17; break;
    	case 5:  shift=35; break;
    	case 6:  shift=26; break;
    	case 7:  shift=19; break;
    	case 8:  shift=57; break;
    	case 9:  shift=62; break;
    	case 10: shift=27; break;
    	case 11: shift=29; break;
    	case 12: shift=6; break;
    	case 13: shift=60; break;
    	case 14: shift=51; break;
    	case 15: shift=8; break;
    	case 16: shift=1; break;
    	case 17: shift=61; break;
    	case 18: shift=9; break;
    	case 19: shift=59; break;
    	case 20: shift=15; break;
    	case 21: shift=36; break;
    	case 22: shift=22; break;
    	case 23: shift=11; break;
    	case 24: shift=3; break;
    	case 25: shift=21; break;
    	case 26: shift=40; break;
    	case 27: shift=2; break;
    	case 28: shift=14; break;
    	case 29: shift=33; break;
    	case 30: shift=0; break;
    	case 31: shift=44; break;
    	case 32: shift=41; break;
    	case 33: shift=50; break;
    	case 34: shift=49; break;
    	case 35: shift=42; break;
    	case 36: shift=45; break;
    	case 37: shift=55; break;
    	case 38: shift=48; break;
    	case 39: shift=25; break;
    	case 40: shift=38; break;
    	case 41: shift=63; break;
    	case 42: shift=52; break;
    	case 43: shift=10; break;
    	case 44: shift=34; break;
    	case 45: shift=5; break;
    	case 46: shift=20; break;
    	case 47: shift=7; break;
    	case 48: shift=58; break;
    	case 49: shift=47; break;
    	case 50: shift=13; break;
    	case 51: shift=4; break;
    	case 52: shift=56; break;
    	case 53: shift=37; break;
    	case 54: shift=43; break;
    	case 55: shift=32; break;
    	case 56: shift=16; break;
    	case 57: shift=18; break;
    	case 58: shift=23; break;
    	case 59: shift=30; break;
    	case 60: shift=53; break;
    	case 61: shift=54; break;
    	case 62: shift=24; break;
    	default: shift=39; break;
    	}
    	final int[] masks = new int[6];
    	for (int i = 0; i < 6; i++ ) {
    		// Takes six 7-bit groups from bits 0 to 41, highest first, and subtracts the shift
    		// modulo 128: a group of 5 with shift 12 gives 121.
    		int bits = (int) (mixed >>> (7*(5 - i)) & 0x7F);
    		int adjusted = bits - shift;
    		if (adjusted < 0) adjusted+=128;
    		masks[i]=adjusted;
    	}
    	char[] chars = ((String) cachedValues[index]).toCharArray();
    	// XORs each char with the masks in turn, repeating every six chars; the first zero mask
    	// stops decoding and leaves the remaining chars unchanged.
    	for (int i = 0; i < chars.length; i++ ) {
    		int mask = masks[i % masks.length];
    		if (mask == 0) break;
    		chars[i] ^= mask;
        }	
    	cachedNames[index] = new String(chars);
    	return index;
    }
    
    /**
     * Entry 6 is filled in advance with void.class and its name, so loadClass returns it without
     * calling forName.
     */
    private static void initCache() {
    cachedValues[0]="";
    cachedValues[1]="";
    cachedValues[2]="";
    cachedValues[3]="";
    cachedValues[4]="";
    cachedValues[5]="";
    cachedValues[6]=void.class;
    cachedNames[6]="java/lang/Void";
    cachedValues[7]="";
    cachedValues[8]="";
    cachedValues[9]="";
    cachedValues[10]="";
    cachedValues[11]="";
    cachedValues[12]="";
    }
    
    /**
     * A String entry is replaced by the Class that forName finds, so later calls return the stored
     * Class directly. Any exception becomes a RuntimeException that carries only the message text,
     * not the cause.
     */
    private static Class loadClass(long key, long pepper) {
    	int idx = decodeIndex(key, pepper);
    	Object cached = cachedValues[idx];
    	Class ret;
    	try {
    		if (cached instanceof String) {
    			ret = Class.forName(cachedNames[idx]);
    			cachedValues[idx] = ret;
    			return ret;
    		}
    	}catch(Exception ee){throw new RuntimeException(ee.toString());}
    	ret = (Class) cached;
    	return ret;
    }

    /**
     * Needs an exact name and the identical declared type; inherited fields are not searched.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
    	for (Field field : cls.getDeclaredFields()) {
    		if (field.getName().equals(name) && field.getType() == type) {
    			return field;
    		}
    	}
    	return null;
    }

    /**
     * Searches the class, then its superinterfaces depth-first, and returns the first match.
     */
    private static Field findInterfaceField(Class cls, String name, Class type) {
    	Field field = findDeclaredField(cls, name, type);
    	if (field != null) {
    		return field;
    	}
    	Class[] ifs = cls.getInterfaces();
    	if (ifs != null) {
    		for (int j = 0; j < ifs.length; j++) {
    			Field found = findInterfaceField(ifs[j], name, type);
    			if (found != null) {
    				return found;
    			}
    		}
    	}
    	return null;
    }

    /**
     * The decoded text has three parts split by char 8: a base-36 key for the owner class, the
     * field name, and a base-36 key for the field type, both keys resolved by loadClass with
     * pepper 0. The walk checks the owner, its interfaces, then each superclass, and stores the
     * Field found in place of the string.
     */
    private static Field resolveField(long key, long pepper) {
    	int i = decodeIndex(key, pepper);
    	Object f = cachedValues[i];
    	if(!(f instanceof String)) return (Field)f; 
    	String fn = cachedNames[i];
    	int k = fn.indexOf(8);
    	Class owner = loadClass(Long.parseLong(fn.substring(0, k), 36), 0L);
    	k++;
    	int x = fn.indexOf(8, k);
        String ims = fn.substring(k, x);
        x++;
        Class cls2 = loadClass(Long.parseLong(fn.substring(x), 36), 0L);
        Class cls = owner;
	    while (true) {
	    	Field found = findDeclaredField(cls, ims, cls2);
	    	if (found != null) {
	    		cachedValues[i] = found;
	    		return found;
	    	}
            Class[] ifs = cls.getInterfaces();
            if (ifs != null) {
	    		for (int j = 0; j < ifs.length; j++) {
					Field ret = findInterfaceField(ifs[j], ims, cls2);
					if (ret != null) {
						cachedValues[i] = ret;
						return ret;
					}
	    		}
            }
            // Reaching Object without a match ends the search with a RuntimeException naming the
            // owner, the type and the field.
            if (cls.getName().equals("java.lang.Object")) {
            	StringBuffer jec = new StringBuffer();
				jec.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(cls2.getName())
						.append(' ').append(ims);
				throw new RuntimeException(jec.toString());
            }
		    cls = cls.getSuperclass();
            // A null superclass, as for an interface, moves the walk to the class loaded from a
            // fixed key.
            if (cls == null)
              cls = loadClass(575922186779193L, 0L);
		}
    } 

  /**
   * Needs the same name, the identical return type and the same parameter count, then compares
   * parameters by identity and returns the first declared method that matches all of them.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class returnType, int count, Class[] params) {
  	for (Method method : cls.getDeclaredMethods()) {
  		if (method.getName().equals(name) && method.getReturnType() == returnType) {
  			Class[] args = method.getParameterTypes();
  			if (args.length == count) {
  				int n = 0;
  				while (true) {
  					if (n >= count) {
  						return method;
  					}
  					if (args[n] != params[n]) {
  						break;
  					}
  					n++;
  				}
  			}
  		}
  	}
  	return null;
  }

  private static Method findInterfaceMethod(Class cls, String name, Class returnType, int count, Class[] params) {
  	Method method = findDeclaredMethod(cls, name, returnType, count, params);
  	if (method != null) {
  		return method;
  	}
  	Class[] ifs = cls.getInterfaces();
  	if (ifs != null) {
  		for (int j = 0; j < ifs.length; j++) {
  			Method found = findInterfaceMethod(ifs[j], name, returnType, count, params);
  			if (found != null) {
  				return found;
  			}
  		}
  	}
  	return null;
  }

  /**
   * Decodes the owner, the name, then base-36 class keys that each end with char 8; the last key
   * is the return type and the others are parameters. With three trailing keys, count is 3,
   * paramCount is 2, arr holds the first two classes and returnType the third.
   */
  private static Method restoreStuff(long key, long pepper){
  	int i = decodeIndex(key, pepper);
  	Object d0 = cachedValues[i];
    if(!(d0 instanceof String)) return (Method)d0; 
  	String d3 = cachedNames[i];
  	int k = d3.indexOf(8);
  	Class owner = loadClass(Long.parseLong(d3.substring(0, k), 36), 0L);
  	k++;
  	int end = d3.indexOf(8, k);
	String name = d3.substring(k, end);
    int count = -1;
    int pos = end;
    // Ends with count equal to the number of separators after the name; it starts at -1 because
    // the first pass always increments.
    do {
    	count++;
    	pos++;
    } while((pos = d3.indexOf(8, pos)) > -1);
    int paramCount = count - 1;
    Class[] arr = new Class[paramCount];
    Class returnType = null;
    int start = end + 1;
    for(int n = 0; n < count; n++) {
		int next = d3.indexOf(8, start);
		// returnType takes each loaded class in turn, so after the loop it holds the last one.
		returnType = loadClass(Long.parseLong(d3.substring(start, next), 36), 0L);
		if(n < paramCount) arr[n] = returnType;
	    start = next + 1;
	}
	Class c0 = owner;
	// First pass: declared methods of the owner and of each superclass up to Object.
	while (true) {
		Method found = findDeclaredMethod(c0, name, returnType, paramCount, arr);
		if (found != null) {
			cachedValues[i] = found;
			return found;
		}
		if (c0.getName().equals("java.lang.Object")) {
			break;
		}
		// If the chain ends before Object, the fixed-key class is loaded and the first pass stops.
		if ((c0 = c0.getSuperclass()) == null) {
			loadClass(575922186779193L, 0L);
			break;
		}
	}
	// Second pass: interfaces of the owner and of each superclass, depth-first, before the failure
	// message is built.
	Class searched = owner;
	while (true) {
		Class[] ifs0 = searched.getInterfaces();
		if (ifs0 != null) {
			for (int j = 0; j < ifs0.length; j++) {
				Method found = findInterfaceMethod(ifs0[j], name, returnType, paramCount, arr);
				if (found != null) {
					cachedValues[i] = found;
					return found;
				}
			}
		}
		if (searched.getName().equals("java.lang.Object")) {
			break;
		}
		if ((searched = searched.getSuperclass()) == null) {
			searched = loadClass(575922186779193L, 0L);
		}
	}
	StringBuffer jec = new StringBuffer();
	jec.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
			.append(name).append('(');
	int n = 0;
	while (n < paramCount) {
		jec.append(arr[n].getName());
		if(++n < paramCount) jec.append("");
	}
	jec.append(')');
	throw new RuntimeException(jec.toString());
  }

    /**
     * The first char of the call site name picks the handle kind: four chars choose an instance or
     * static getter or setter for a resolved field, one chooses findVirtual, 't' chooses
     * findStatic, and any other char a special call with the owner as caller class. dropArguments
     * then adds two ignored long parameters so the handle accepts the trailing key and pepper.
     */
    private static MethodHandle what(Lookup caller, MutableCallSite site, String name, MethodType type, long signedWord, long pepper) {
        char encoding = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle dynamic;
            if (encoding == '\u00dd' ||  encoding == '\u00f0' ||  encoding == '\u00c8' || encoding == '\u00d0') {
                field = resolveField(signedWord,pepper);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class valueType = field.getType();
                if (encoding == '\u00dd')
                    dynamic = caller.findGetter(owner, fieldName, valueType);
                else if (encoding == '\u00f0')
                    dynamic = caller.findSetter(owner, fieldName, valueType);
                else if (encoding == '\u00c8')
                    dynamic = caller.findStaticGetter(owner, fieldName, valueType);
                else
                    dynamic = caller.findStaticSetter(owner, fieldName, valueType);
            } else {
                method = restoreStuff(signedWord,pepper);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (encoding == '\u00f8')
                    dynamic = caller.findVirtual(owner, methodName, methodType);
                else if (encoding == 't')
                    dynamic = caller.findStatic(owner, methodName, methodType);
                else
                    dynamic = caller.findSpecial(owner, methodName, methodType, owner);
            }
           	return MethodHandles.dropArguments(dynamic, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
				// A lookup failure becomes a RuntimeException holding the exception class, the
				// member if one was resolved, and the exception text.
				StringBuilder builder = new StringBuilder();
				builder.append(e.getClass().getName());
				builder.append("");
				builder.append((field != null) ? field.toString():((method != null) ? method.toString() : " null "));
				builder.append("");
				builder.append(e.toString());
				throw new RuntimeException(builder.toString());
        }
    }
    
    /**
     * Runs on the first call through a site. The last two collected arguments are the key and
     * pepper, the resolved handle replaces the site's target so later calls skip this method, and
     * the current call is completed by spreading args into that handle.
     */
    private static Object fieldDynamic(Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            int last = args.length - 2;
            long signedWord = (Long) args[last];
            long pepper = (Long) args[last+1];
            MethodHandle dynamic = what(caller, site, name, type, signedWord, pepper);
            site.setTarget(MethodHandles.explicitCastArguments(dynamic, type));
            return dynamic.asSpreader(Object[].class,args.length).invoke((Object[])args);
        } catch (Throwable ignored) {
           throw rethrow(ignored);
        }
    }
    private static CallSite fn(Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // Binds caller, site, name and type ahead of the collected arguments, which matches
            // fieldDynamic's parameter order.
            MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
            // explicitCastArguments gives the Object-returning handle the site's exact type, which
            // Linkage.site then checks.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return site;
        } catch (Exception e) {
        	throw new RuntimeException((("").concat("")).concat(name).concat("").concat(type.toString()), e);
        }
    }
       @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ignored) throws T {
            throw (T) ignored;
    }
   /**
    * Cell 4 caches a handle to a static method of this class with fieldDynamic's signature.
    */
   private static MethodHandle bootstrapHandle1() {
   	Linkage linked = Linkage.cells.get(4);
   	if (linked == null) {
   		try {
   			linked = Linkage.keep(4, MethodHandles.lookup().findStatic(TriangleMarker2.class, "", bootstrapHandle1Type()), null);
   		} catch (ReflectiveOperationException error) {
   			linked = Linkage.keep(4, null, Linkage.failure(error));
   		} catch (LinkageError error) {
   			linked = Linkage.keep(4, null, error);
   		}
   	}
   	return (MethodHandle)linked.get();
   	}
 	private static MethodType bootstrapHandle1Type() {
 				return MethodType.methodType(Object.class, new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
 }
 // Lazily linked call sites and handles, one cell per site; a link failure is kept and rethrown on use.
 private static final class Linkage {
 	/**
 	 * Five cells: 0, 2 and 3 hold the three call sites, and 1 and 4 hold the two bootstrap
 	 * handles.
 	 */
 	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
 	final Object value;
 	final LinkageError error;
 	Linkage(Object v, LinkageError e) {
 		value = v;
 		error = e;
 	}
 	/**
 	 * compareAndSet keeps the first value stored; a thread that loses a race gets the winner's
 	 * Linkage back and drops its own.
 	 */
 	static Linkage keep(int i, Object v, LinkageError e) {
 		Linkage k = new Linkage(v, e);
 		cells.compareAndSet(i, null, k);
 		return cells.get(i);
 	}
 	Object get() {
 		if(error != null) {
 			throw error;
 		}
 		return value;
 	}
 	/**
 	 * Runs a bootstrap handle and accepts only a CallSite whose target type equals args[2], the
 	 * requested type. Errors pass through unchanged, and any other failure becomes a
 	 * BootstrapMethodError.
 	 */
 	static Object site(MethodHandle mh, Object... args) {
 		try {
 			Object r = mh.invokeWithArguments(args);
 			if(!(r instanceof CallSite)) throw new ClassCastException();
 			if ((((CallSite)r).getTarget().type())
 				.equals(args[2])) return r;
 			throw new WrongMethodTypeException();
 		}catch(Error e) {
 			throw e;
 		}catch(Throwable e) {
 			throw new BootstrapMethodError(e);
 		} 
 	}
 	/**
 	 * Needs at least two parameters with Lookup first, then casts the handle's result to the Class
 	 * in args[2] through identity.
 	 */
 	static Object constant(MethodHandle mh, Object... args) {
 		try {
 			if (!(mh.type().parameterCount() >= 2 && mh.type().parameterType(0) == Lookup.class)) {
 				throw new BootstrapMethodError();
 			}
 			return MethodHandles.identity(
 				(Class<?>) args[2])
 				.invoke(mh.invokeWithArguments(args));
 		}catch(Error e) {
 			throw e;
 		}catch(Throwable e) {
 			throw new BootstrapMethodError(e); 
 		}
 	}
 	/**
 	 * Returns a LinkageError cause as it is. Otherwise it maps access, method and field failures
 	 * to their Error forms, defaulting to IncompatibleClassChangeError, and sets the original
 	 * cause, or the exception itself, as the cause.
 	 */
 	static LinkageError failure(ReflectiveOperationException e) {
 		if (e.getCause() instanceof LinkageError) {
 			return (LinkageError)e.getCause();
 		}
 		LinkageError er = new IncompatibleClassChangeError(e.getMessage());
 		if (e instanceof IllegalAccessException) {
 			er = new IllegalAccessError(e.getMessage());
 		}
 		if (e instanceof NoSuchMethodException) {
 			er = new NoSuchMethodError(e.getMessage());
 		}
 		if (e instanceof NoSuchFieldException) {
 			er = new NoSuchFieldError(e.getMessage());
 		}
 		er.initCause(e.getCause() == null ? e : e.getCause());
 		return er;
 	}
 	@SuppressWarnings("unchecked")
 	static <T extends Throwable> RuntimeException pass(Throwable e)throws T {
 		throw (T) e;
 	}
 }
}
