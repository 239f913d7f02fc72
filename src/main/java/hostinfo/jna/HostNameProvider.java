/*
 * Looks up host naming data for the local machine through libc bindings loaded with JNA:
 * gethostname for the plain name, getaddrinfo for the canonical name, and text fetched from paths
 * in a decoded string table for the domain values. Next to this is a runtime linking layer that
 * builds mutable call sites through method handles and resolves classes, fields and methods from
 * encoded descriptors keyed by pairs of longs. The static arrays cache, names and strings, and the
 * atomic slots in LinkageCells, hold state shared by every instance and thread. canonicalHostName
 * asks one linked site whether to fail, and sends a ControlException through three other linked
 * handlers.
 */
package hostinfo.jna;

import app.builders.core.data.DataEntry;
import app.errors.ControlException;

import platform.natives.unix.libc.bindings.CLib;
import app.platform.bindings.structures.HostInfo;
import platform.util.TextSource;
import app.host.base.HostNameBase;

import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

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

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HostNameBase} implementation that provides
 * hostname information through native JNA calls.
 */
@ThreadSafe
final class HostNameProvider extends HostNameBase {

  /**
   * Seven slots indexed by decodeEntry; each slot holds a String until it is resolved, and a
   * Class, Field or Method after that, so the String type marks "not yet resolved".
   */
  private static final Object[] cache = new Object[7];
  /**
   * Decoded string table built once in the static block; the methods below read indexes 0 to 2
   * (log pattern and two fetch paths).
   */
  private static final String[] strings;
  /**
   * Decoded descriptor text for each cache slot, filled lazily by decodeEntry; a non-null entry
   * means that slot is already decoded.
   */
  private static final String[] names = new String[7];
  private static final Logger LOG;
  private static final CLib libc;

  static {
    // Must run first, because later lookups read cache and expect every slot to be filled.
    initCache();
    final String raw= "";
    final String[] table= new String[3];
    int arrayIndex= 0;
    int rawIndex= -1;
    // Holds the length of the first entry; the length of each later entry is read from the char
    // just before it in raw.
    char currentChar= (char)24;
    // each entry is prefixed by its length and XOR-masked
    while (true) {
      // Steps past the length prefix, so substring starts at the first masked char of the entry.
      rawIndex++;
      char[] chars= raw.substring(rawIndex, rawIndex+currentChar).toCharArray();
      int i= 0;
      do {
        // The mask for each char depends on its position modulo 7, so the key repeats every seven
        // chars inside an entry and starts again for each entry.
        chars[i]^= 79 ^ ((i % 7) != 0 ? (i % 7) != 1 ? (i % 7) != 2 ? (i % 7) != 3 ? (i % 7) != 4 ? (i % 7) != 5 ? 20 : 86 : 122 : 71 : 106 : 16 : 9);
      } while (++i < chars.length);
      // Interning makes every decoded entry the canonical instance for its text.
      table[arrayIndex++]= new String(chars).intern();
      // Moves rawIndex to the next length prefix and ends the loop once the data runs out.
      if ((rawIndex+= currentChar) >= raw.length()) break;
      currentChar= raw.charAt(rawIndex);
    }
    strings= table;
    LOG= LoggerFactory.getLogger(HostNameProvider.class);
    // The native library handle is taken last, after the logger exists.
    libc= CLib.INSTANCE;
  }

  /**
   * Resolve the canonical name of the local host.
   */
  @Override public String canonicalHostName(final int high, final short mid, final char low) {
    // Packs the three parts into one long: high in bits 32 to 63, the 16 bits of mid in bits 16 to
    // 31, and low in bits 0 to 15. For example, high=1, mid=2, low=3 gives 0x0000000100020003.
    final long packed= ((long)high << 32) | ((long)mid << 48 >>> 32) | ((long)low << 48 >>> 48);
    final HostInfo.AddrInfo hints= new HostInfo.AddrInfo();
    // request the canonical name
    hints.flags= 2;
    // A non-null result from the linked site forces the failure path, whatever getaddrinfo
    // returns.
    final DataEntry[] guard= callDescriptorSite(8608405787152686373L, packed);
    final String localHost= getHostName();
    final PointerByReference pp= new PointerByReference();
    // On success getaddrinfo stores the head of a native result list in pp, and this method must
    // free that list.
    final int status= libc.getaddrinfo(localHost, null, hints, pp);
    boolean lookupFailed;
    boolean report;
    try {
      try {
        try {
          // The lookup counts as failed if the guard gave a result or getaddrinfo returned
          // non-zero; a report is first set only when both hold.
          lookupFailed= guard != null || status != 0;
          report= guard != null && status != 0;
        } catch (ControlException t1) {
          // Each nesting level sends a ControlException through a different linked handler with
          // the same key, and the outer levels see what the inner ones throw.
          throw wrapError(t1, 8608575718195142821L, packed);
        }
      } catch (ControlException t2) {
        throw wrapErrorAgain(t2, 8608575718195142821L, packed);
      }
      // Here the guard is null and the status is non-zero, so whether the error is reported
      // depends only on the logger's error level.
      if (guard == null && lookupFailed)
        report= LOG.isErrorEnabled();
    } catch (ControlException t3) {
      throw wrapErrorFinal(t3, 8608575718195142821L, packed);
    }
    if (!lookupFailed) {
      // Wraps the first native addrinfo record so its fields can be read.
      final HostInfo.AddrInfo info= new HostInfo.AddrInfo(pp.getValue());
      // The name is copied into a Java String and trimmed before freeaddrinfo releases the native
      // memory it came from.
      final String hostName= info.canonicalName.trim();
      libc.freeaddrinfo(pp.getValue());
      return hostName;
    }
    // gai_strerror turns the getaddrinfo status into readable text for the log line.
    if (report)
      LOG.warn(strings[0], libc.gai_strerror(status));
    return "";
  }

  /**
   * Retrieve the hostname of the local machine.
   *
   * @return the hostname of the local machine, or the superclass
   *         result if the native call fails.
   */
  @Override public String getHostName() {
    // A 256-byte buffer for the NUL-terminated name that gethostname writes.
    final byte[] hostNameBuf= new byte[256];
    try {
      // A non-zero return from gethostname means the call failed, so the superclass result is
      // used.
      if (0 != libc.gethostname(hostNameBuf, hostNameBuf.length))
        return super.getHostName();
    } catch (ControlException t1) {
      throw asError(t1);
    }
    // Native.toString decodes the bytes up to the first zero byte, so unused buffer space is left
    // out.
    return Native.toString(hostNameBuf);
  }

  @Override public String getSearchDomain(final int high, final char mid, final char low) {
    // The text fetched from this path is parsed by the inherited domainFromLines.
    final String path= strings[2];
    // Packs high into bits 32 to 63 and the two chars into bits 16 to 31 and 0 to 15, then XORs
    // with a fixed mask. The result is split again into an int, a 16-bit value and a short for
    // domainFromLines.
    final long key = ((long)high << 32 | (long)mid << 48 >>> 32 | (long)low << 48 >>> 48) ^ 0xbe6455a139cL;
    return domainFromLines(TextSource.fetch(path), (int)(key >>> 32), (int) (key << 32 >>> 48), (short)(key << 48 >>> 48));
  }

  @Override public String getDomain(final char high, final int mid, final int low) {
    final String path= strings[1];
    // Here high fills bits 48 to 63, mid's low 32 bits fill bits 16 to 47, and low fills bits 0 to
    // 15. For example, high=1, mid=2, low=3 gives 0x0001000000020003 before the mask.
    final long key= ((long)high << 48 | (long)mid << 32 >>> 16 | (long)low << 48 >>> 48) ^ 0x30544e8350daL;
    // The split takes bits 32 to 63, bits 16 to 31 as a non-negative int, and bits 0 to 15 as a
    // short, so part of mid ends up in the first value.
    return domainFromLines(TextSource.fetch(path), (int)(key >>> 32), (int)(key << 32 >>> 48), (short) (key << 48 >>> 48));
  }

  private static ControlException asError(ControlException t) {
    return t;
  }

  /**
   * Maps a key pair to a cache slot and decodes that slot's text into names on first use; later
   * calls return the slot at once.
   */
  private static int decodeEntry(long first, long second) {
    // second fills both bits 0 to 15 and bits 48 to 63 before the XOR; when second is 0, ck is
    // just first.
    final long ck= first ^ (second << 48 | second);
    // The top 18 bits select the slot.
    int entry= (int) (ck >>> 46);
    if (names[entry] != null)
      return entry;
    Object x= cache[entry];
    // A slot already resolved to a Class, Field or Method has nothing left to decode.
    if (!(x instanceof String))
      return entry;
    int k;
    // Bits 42 to 47 pick a fixed offset from this 64-entry table.
    switch ((int) (ck >>> 42 & 63L)) {
      case 0: k= 25; break;
      case 1: k= 11; break;
      case 2: k= 22; break;
      case 3: k= 4; break;
      case 4: k= 34; break;
      case 5: k= 45; break;
      case 6: k= 61; break;
      case 7: k= 24; break;
      case 8: k= 46; break;
      case 9: k= 32; break;
      case 10: k= 27; break;
      case 11: k= 40; break;
      case 12: k= 31; break;
      case 13: k= 29; break;
      case 14: k= 56; break;
      case 15: k= 41; break;
      case 16: k= 52; break;
      case 17: k= 19; break;
      case 18: k= 57; break;
      case 19: k= 49; break;
      case 20: k= 0; break;
      case 21: k= 42; break;
      case 22: k= 30; break;
      case 23: k= 37; break;
      case 24: k= 26; break;
      case 25: k= 13; break;
      case 26: k= 47; break;
      case 27: k= 35; break;
      case 28: k= 20; break;
      case 29: k= 50; break;
      case 30: k= 7; break;
      case 31: k= 16; break;
      case 32: k= 8; break;
      case 33: k= 3; break;
      case 34: k= 39; break;
      case 35: k= 28; break;
      case 36: k= 58; break;
      case 37: k= 10; break;
      case 38: k= 38; break;
      case 39: k= 43; break;
      case 40: k= 59; break;
      case 41: k= 6; break;
      case 42: k= 23; break;
      case 43: k= 21; break;
      case 44: k= 36; break;
      case 45: k= 15; break;
      case 46: k= 48; break;
      case 47: k= 62; break;
      case 48: k= 54; break;
      case 49: k= 44; break;
      case 50: k= 63; break;
      case 51: k= 9; break;
      case 52: k= 18; break;
      case 53: k= 55; break;
      case 54: k= 17; break;
      case 55: k= 33; break;
      case 56: k= 53; break;
      case 57: k= 14; break;
      case 58: k= 2; break;
      case 59: k= 1; break;
      case 60: k= 51; break;
      case 61: k= 5; break;
      case 62: k= 60; break;
      default: k= 12; break;
    }
    final int e= k;
    // six 7-bit keys taken from the packed value
    int[] keys= new int[6];
    for (int i= 0; i < 6; i++) {
      // Each key is a 7-bit field of ck less the offset, wrapped into 0 to 127. For example, a
      // field of 5 with offset 25 gives -20, which becomes 108.
      int key= (int) (ck >>> 7 * (5 - i) & 0x7fL) - e;
      if (key < 0) key+= 128;
      keys[i]= key;
    }
    char[] chars= ((String)x).toCharArray();
    for (int i= 0; i < chars.length; i++) {
      final int key= keys[i % keys.length];
      // A zero key ends decoding, so the chars after it stay as stored.
      if (key == 0) break;
      chars[i]^= key;
    }
    names[entry]= new String(chars);
    return entry;
  }

  private static void initCache() {
    Object[] c= cache;
    c[0]= "";
    c[1]= "";
    c[2]= "";
    c[3]= "";
    c[4]= "";
    c[5]= "";
    c[6]= "";
  }

  /**
   * Turns a slot's decoded text into a Class with Class.forName and replaces the String in cache,
   * so each slot is loaded only once.
   */
  private static Class resolveClass(long first, long second) {
    final int e= decodeEntry(first, second);
    Object cached= cache[e];
    try {
      if (cached instanceof String) {
        Class loaded=Class.forName(names[e]);
        cached=loaded;
        cache[e]=loaded;
      }
    } catch (Exception ex1) {
      // Only the original exception's text is kept; its stack trace and type are not passed on.
      throw new RuntimeException(ex1.toString());
    }
    return (Class)cached;
  }

  /**
   * Matches a declared field by name and by exact field type (the third argument is compared with
   * getType), without looking at inherited fields.
   */
  private static Field findDeclaredField(Class annotatedType, String name, Class declaringClass) {
    Field[] fields= annotatedType.getDeclaredFields();
    Field f;
    for (Field field : fields) {
      f= field;
      if (f.getName().equals(name) && f.getType()==declaringClass)
        return f;
    }
    return null;
  }

  /**
   * Searches the class itself and then its interfaces depth-first. It does not climb superclasses,
   * so the caller walks that chain.
   */
  private static Field findFieldInHierarchy(final Class cls, final String name, final Class declaringClass) {
    final Field declaredField= findDeclaredField(cls, name, declaringClass);
    if (declaredField != null)
      return declaredField;

    final Class[] interfaces= cls.getInterfaces();
    if (interfaces != null) {
      for (int interfaceIndex=0; interfaceIndex < interfaces.length; interfaceIndex++) {
        final Field fieldInInterface= findFieldInHierarchy(interfaces[interfaceIndex], name, declaringClass);
        if (fieldInInterface != null)
          return fieldInInterface;
      }
    }
    return null;
  }

  /**
   * The descriptor holds a base-36 class key, the field name and a base-36 type key, separated by
   * char 8. The search walks from the named class up the superclass chain, checking declared
   * fields and then interfaces at each level, and caches the Field found.
   */
  private static Field resolveField(long first, long second) {
    final int e= decodeEntry(first, second);
    Object cached= cache[e];
    if (cached instanceof String) {
      final String name= names[e];
      int tab1= name.indexOf(8);
      final Class annotatedType= resolveClass((Long.parseLong(name.substring(0, tab1), 36)), 0);
      int tab2= name.indexOf(8,tab1+1);
      final String fieldName= name.substring(tab1+1,tab2);
      final Class declaringClass= resolveClass(Long.parseLong(name.substring(tab2+1),36),0);
      Class current= annotatedType;
      Field field= null;
      while (true) {
        field= findDeclaredField(current, fieldName, declaringClass);
        if (field != null) {
          cache[e]= field;
          return field;
        }
        final Class[] interfaces= current.getInterfaces();
        if (interfaces != null) {
          for (int i=0; i < interfaces.length; i++) {
            field= findFieldInHierarchy(interfaces[i], fieldName, declaringClass);
            if (field != null) {
              cache[e]= field;
              return field;
            }
          }
        }

        // Reaching java.lang.Object without a match ends the search with a RuntimeException naming
        // the class, the type and the field.
        if (current.getName().equals("java.lang.Object")) {
          final StringBuffer buf= new StringBuffer();
          buf.append("NoSuchFieldException in ").append(annotatedType.getName()).append(' ').append(declaringClass.getName()).append(' ').append(fieldName);
          throw new RuntimeException(buf.toString());
        }
        Class parent= current.getSuperclass();
        // A null superclass, as for an interface, moves the search to a fixed class slot.
        if (parent != null)
          current= parent;
        else
          current= (Class) resolveClass(300982190035087L,0);
      }
    }

    return (Field)cached;
  }

  /**
   * Needs the same name, the identical return type, and the parameter types in order compared by
   * identity; overloads that differ only in parameters are told apart here.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class returnType, int numParams, Class[] paramTypes) {
    Method[] methods= cls.getDeclaredMethods();
    Method method;
    for (Method m : methods) {
      method= m;
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] methParamTypes= method.getParameterTypes();
        if (methParamTypes.length == numParams) {
          boolean sameParams= true;
          for (int p=0; p < numParams; p++) {
            if (methParamTypes[p] != paramTypes[p]) {
              sameParams= false; //early break
              break;
            }
          }
          if (sameParams) return method;
        }
      }
    }
    return null;
  }

  /**
   * Checks the class and then its interfaces, recursing depth-first; the first match found wins.
   */
  private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int numParams, Class[] paramTypes) {
    Method method= findDeclaredMethod(cls, name, returnType, numParams, paramTypes);
    if (method != null)
      return method;

    Class[] interfaces= cls.getInterfaces();
    if (interfaces != null) {
      for (int i=0; i < interfaces.length; i++) {
        method= findMethodInHierarchy(interfaces[i], name, returnType, numParams, paramTypes);
        if (method != null)
          return method;
      }
    }
    return null;
  }

  /**
   * The descriptor holds a class key, the method name, then base-36 type keys, each followed by
   * char 8, with the return type last. For example, "K\bm\bA\bB\b" gives nTypes 2, one parameter A
   * and return type B.
   */
  private static Method resolveMethod(long first, long second) {
    final int e= decodeEntry(first, second);
    Object cached= cache[e];
    if (cached instanceof String) {
      String name= names[e];
      int tab= name.indexOf(8);
      final Class annotatedType= resolveClass((Long.parseLong(name.substring(0,tab),36)),0);
      int tab3, p2, nTypes= -1, pPos;
      pPos= tab + 1;
      p2= name.indexOf(8, pPos);
      final String methName= name.substring(pPos,p2);
      final int nameEnd= p2;
      // Counts the separators after the name, which equals the number of types including the
      // return type.
      do {
        nTypes++;
        pPos= p2+1;
        p2=name.indexOf(8,pPos);
      } while (p2>-1);
      Class[] methParams= new Class[nTypes -1];
      Class retType= null;
      // the last type in the descriptor is the return type
      pPos= nameEnd + 1;
      // Every resolved type passes through retType, so after the loop it holds the last one, the
      // return type.
      for (int p=0; p < nTypes; p++) {
        tab3= name.indexOf(8, pPos);
        retType= resolveClass(Long.parseLong(name.substring(pPos,tab3),36),0);
        if (p < nTypes -1)
          methParams[p]= retType;
        pPos= tab3+1;
      }

      // First pass: declared methods along the superclass chain only.
      Class current= annotatedType;
      Method meth= null;
      while (true) {
        meth= findDeclaredMethod(current, methName, retType, nTypes -1, methParams);
        if (meth != null) {
          cache[e] = meth;
          return meth;
        } else if (current.getName().equals("java.lang.Object")) {
          break;
        } else {
          Class parent= current.getSuperclass();
          if (parent == null) {
            // This resolves the slot but drops the result and ends the first pass.
            resolveClass(300982190035087L,0);
            break;
          } else
            current= parent;
        }
      }

      // Second pass: restarts at the named class and checks each level's interfaces.
      current= annotatedType;
      findMethod:while (true) {
        final Class[] interfaces= current.getInterfaces();
        int i;
        if (interfaces != null) {
          for (i=0; i < interfaces.length; i++) {
            meth= findMethodInHierarchy(interfaces[i], methName, retType, nTypes-1, methParams);
            if (meth != null) {
              cache[e]= meth;
              return meth;
            }
          }
        }

        if (current.getName().equals("java.lang.Object")) {
          break findMethod;
        } else {
          Class parent= current.getSuperclass();
          if (parent == null) {
            current= (Class) resolveClass(300982190035087L,0);
          } else {
            current= parent;
          }
        }
      }

      // Neither pass matched, so the exception text lists the class, return type, name and
      // parameter types.
      StringBuffer buf= new StringBuffer();
      buf.append("NoSuchMethodException in ").append(annotatedType.getName()).append(' ').append(retType.getName()).append(' ').append(methName).append('(');
      int i= 0;
      while (i < nTypes-1) {
        buf.append(methParams[i].getName());
        if (++i < nTypes-1) buf.append("");
      }
      buf.append(')');
      throw new RuntimeException(buf.toString());
    }
    return (Method)cached;
  }

  private static MethodHandle createHandle(final Lookup lookup, final MutableCallSite site, final String descriptor, final MethodType type, final long first, final long second) {
    char op= descriptor.charAt(0);
    Field field= null;
    Method method= null;
    try {
      MethodHandle handle= null;
      if (op=='p' || op=='f' || op=='\u00ff' || op=='d') {
        field= resolveField(first,second);
        Class declaringClass= field.getDeclaringClass();
        String name= field.getName();
        Class annotatedType= field.getType();
        if (op=='p')
          handle= lookup.findGetter(declaringClass, name, annotatedType);
        else if (op=='f')
          handle= lookup.findSetter(declaringClass, name, annotatedType);
        else if (op=='\u00ff')
          handle= lookup.findStaticGetter(declaringClass, name, annotatedType);
        else
          handle= lookup.findStaticSetter(declaringClass, name, annotatedType);

      } else {
        method= resolveMethod(first, second);
        Class declaringClass= method.getDeclaringClass();
        String name= method.getName();
        MethodType methodType= MethodType.methodType(method.getReturnType(),method.getParameterTypes());
        if (op=='M')
          handle= lookup.findVirtual(declaringClass, name, methodType);
        else if (op=='t')
          handle= lookup.findStatic(declaringClass, name, methodType);
        else
          handle= lookup.findSpecial(declaringClass, name, methodType, declaringClass);
      }

      // Adds two ignored long parameters at the end, so the handle takes the same trailing key
      // pair that every call site passes.
      MethodHandle result= MethodHandles.dropArguments(handle, type.parameterCount()-2, long.class, long.class);
      return result;
    } catch (Exception ex1) {
      StringBuilder builder= new StringBuilder();
      // The message holds the exception class, the member being linked (if any) and the exception
      // text.
      builder.append(ex1.getClass().getName()).append("").append(field!=null? field.toString(): method!=null? method.toString(): " null ").append("").append(ex1.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /**
   * Target used for the first call through a site: it builds the real handle from the trailing key
   * pair, installs it into the site so later calls go to it directly, then runs this first call
   * itself.
   */
  private static Object bootstrapInvoke(final Lookup lookup, final MutableCallSite site, final String descriptor, final MethodType type, final Object[] args) {
    try {
      int index= args.length -2;
      long first= (Long) args[index];
      int next= index+1;
      long second= ((Long) args[next]).longValue();
      MethodHandle handle= createHandle(lookup, site, descriptor, type, first, second);
      // explicitCastArguments adapts the handle to the site's exact type, as the site requires.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // Spreads the collected argument array back into separate arguments for this one call.
      handle= handle.asSpreader(Object[].class, args.length);
      return handle.invoke(args);
    } catch (Throwable t1) {
      throw rethrow(t1);
    }
  }

  /**
   * Creates a site whose first target binds lookup, site, descriptor and type in front of
   * bootstrapInvoke and collects the call's own arguments into an Object[].
   */
  private static CallSite bootstrap(final Lookup lookup, final String descriptor, final MethodType type) {
    final MutableCallSite site= new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class,type.parameterCount()),0,lookup,site,descriptor,type),type));
    } catch (Exception ex) {
      StringBuilder msg= new StringBuilder();
      msg.append("").append("").append(descriptor).append("").append(type.toString());
      throw new RuntimeException(msg.toString(), ex);
    }
    return site;
  }

  /**
   * Casts to a generic Throwable type so checked exceptions pass through without being declared;
   * the return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Slot 0 holds the linked site or the LinkageError from linking it, and later calls reuse that
   * result. invokeExact needs the exact (long,long)DataEntry[] shape, which the cast supplies.
   */
  private static DataEntry[] callDescriptorSite(long first, long second) {
    DataEntry[] result= null;
    LinkageCells cell= LinkageCells.cells.get(0);
    if (cell == null) {
      try {
        Object value= LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(),"",siteType());
        cell= LinkageCells.keep(0, value, null);
      } catch (LinkageError linkage) {
        cell= LinkageCells.keep(0, null, linkage);
      }
    }

    try {
      result= (DataEntry[]) ((CallSite)cell.get()).getTarget().invokeExact(first,second);
    } catch (Throwable t2) {
      throw LinkageCells.pass(t2);
    }

    return result;
  }

  /**
   * Slot 1 caches the handle to this class's bootstrap method; a ReflectiveOperationException is
   * stored as a matching LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCells cell=LinkageCells.cells.get(1);
    if (cell==null) {
      try {
        Object value= MethodHandles.lookup().findStatic(HostNameProvider.class, "",bootstrapType());
        cell= LinkageCells.keep(1, value, null);
      } catch (ReflectiveOperationException reflective) {
        cell= LinkageCells.keep(1, null, LinkageCells.failure(reflective));
      } catch (LinkageError linkage) {
        cell= LinkageCells.keep(1, null, linkage);
      }
    }

    return (MethodHandle)cell.get();
  }

  /**
   * Matches the bootstrap method's parameters: Lookup, String and MethodType, returning CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] pTypes= new Class<?>[]{Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class, pTypes);
  }

  /**
   * Type of the site that callDescriptorSite calls: two longs in, a DataEntry[] out.
   */
  private static MethodType siteType() {
    Class<?>[] pTypes= new Class<?>[]{long.class,long.class};
    return MethodType.methodType(DataEntry[].class, pTypes);
  }

  /**
   * Slot 2 has its own site, so this handler is linked apart from the two below it even though all
   * three share one type.
   */
  private static ControlException wrapError(ControlException error, long first, long second) {
    LinkageCells cell=LinkageCells.cells.get(2);
    if (cell==null) {
      try {
        cell= LinkageCells.keep(2, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(),"",errorSiteType()), null);
      } catch (LinkageError linkage) {
        cell= LinkageCells.keep(2, null, linkage);
      }
    }

    ControlException result=null;
    try {
      result= (ControlException) ((CallSite)cell.get()).getTarget().invokeExact(error,first,second);
    } catch (Throwable t2) {
      throw LinkageCells.pass(t2);
    }

    return result;
  }

  /**
   * One ControlException and the key pair in, one ControlException out.
   */
  private static MethodType errorSiteType() {
    Class[] pTypes=new Class[]{ControlException.class,long.class,long.class};
    return MethodType.methodType(ControlException.class, pTypes);
  }

  /**
   * Same as wrapError, but cached in slot 3.
   */
  private static ControlException wrapErrorAgain(ControlException error, long first, long second) {
    LinkageCells cell=LinkageCells.cells.get(3);
    if (cell==null) {
      try {
        cell= LinkageCells.keep(3, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(),"",errorSiteType()), null);
      } catch (LinkageError linkage) {
        cell= LinkageCells.keep(3, null, linkage);
      }
    }

    ControlException result=null;
    try {
      result= (ControlException) ((CallSite)cell.get()).getTarget().invokeExact(error,first,second);
    } catch (Throwable t2) {
      throw LinkageCells.pass(t2);
    }

    return result;
  }

  /**
   * Same as wrapError, but cached in slot 4.
   */
  private static ControlException wrapErrorFinal(ControlException error, long first, long second) {
    LinkageCells cell=LinkageCells.cells.get(4);
    if (cell==null) {
      try {
        cell= LinkageCells.keep(4, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(),"",errorSiteType()), null);
      } catch (LinkageError linkage) {
        cell= LinkageCells.keep(4, null, linkage);
      }
    }

    ControlException result=null;
    try {
      result= (ControlException) ((CallSite)cell.get()).getTarget().invokeExact(error,first,second);
    } catch (Throwable t2) {
      throw LinkageCells.pass(t2);
    }

    return result;
  }

  /**
   * Slot 5 caches the handle to bootstrapInvoke, which bootstrap binds as each new site's first
   * target.
   */
  private static MethodHandle bootstrapInvokeHandle() {
    LinkageCells cell=LinkageCells.cells.get(5);
    if (cell==null) {
      try {
        Object value= MethodHandles.lookup().findStatic(HostNameProvider.class, "",invokeSiteType());
        cell= LinkageCells.keep(5, value, null);
      } catch (ReflectiveOperationException reflective) {
        cell= LinkageCells.keep(5, null, LinkageCells.failure(reflective));
      } catch (LinkageError linkage) {
        cell= LinkageCells.keep(5, null, linkage);
      }
    }

    return (MethodHandle)cell.get();
  }

  /**
   * Matches bootstrapInvoke's parameters: Lookup, MutableCallSite, String, MethodType and
   * Object[], returning Object.
   */
  private static MethodType invokeSiteType() {
    Class[] pTypes= new Class[]{Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
    return MethodType.methodType(Object.class, pTypes);
  }

  /**
   * A write-once record per slot that holds either a linked value or the LinkageError from trying
   * to link it.
   */
  private static final class LinkageCells {

    /**
     * Six slots, 0 to 5, one for each lazily linked item above.
     */
    static final AtomicReferenceArray<LinkageCells> cells=new AtomicReferenceArray<LinkageCells>(6);
    final Object value;
    final LinkageError error;

    LinkageCells(Object value, LinkageError error) {
      this.value=value;
      this.error=error;
    }

    static LinkageCells keep(int slot, Object value, LinkageError err) {
      // compareAndSet lets only the first writer store a record; a thread that loses the race gets
      // the stored record from get, and its own is dropped.
      cells.compareAndSet(slot,null,new LinkageCells(value,err));
      return cells.get(slot);
    }

    Object get() {
      // A stored error is thrown again on every access, so a failed link fails the same way each
      // time.
      if (error!=null)
        throw error;
      return value;
    }

    /**
     * Runs the bootstrap and checks that it returned a CallSite whose target type equals the
     * MethodType in arguments[2]. Errors pass unchanged; any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object raw= bootstrap.invokeWithArguments(arguments);
        if (!(raw instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site= (CallSite)raw;
        if (!site.getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error anyError) {
        throw anyError;
      } catch (Throwable failed) {
        throw new BootstrapMethodError(failed);
      }
    }

    /**
     * Needs a bootstrap whose first parameter is Lookup and that takes at least two parameters. It
     * converts the result to the Class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object raw= bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity(((Class<?>)arguments[2])).invoke(raw);
      } catch (Error anyError) {
        throw anyError;
      } catch (Throwable failed) {
        throw new BootstrapMethodError(failed);
      }
    }

    /**
     * Maps a reflective failure to its LinkageError form: a LinkageError cause is reused;
     * otherwise access, missing method and missing field map to their errors, and anything else
     * becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException reflective) {
      if (reflective.getCause() instanceof LinkageError)
        return (LinkageError)reflective.getCause();
      LinkageError copied= new IncompatibleClassChangeError(reflective.getMessage());
      if (reflective instanceof IllegalAccessException)
        copied= new IllegalAccessError(reflective.getMessage());
      if (reflective instanceof NoSuchMethodException)
        copied= new NoSuchMethodError(reflective.getMessage());
      if (reflective instanceof NoSuchFieldException)
        copied= new NoSuchFieldError(reflective.getMessage());
      // The original cause, or the exception itself if it has none, is kept as the cause.
      copied.initCause(reflective.getCause()==null? reflective: reflective.getCause());
      return copied;
    }

    /**
     * Sends any throwable on unchecked, the same way rethrow does.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T)failure;
    }
  }
}
