/*
 * A JNA binding that loads the C library once into INSTANCE and adds getaddrinfo, freeaddrinfo and
 * gai_strerror to the calls LibC already declares.
 */
package platform.natives.unix.libc.bindings;

import app.platform.bindings.structures.HostInfo;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.linux.LibC;
import com.sun.jna.ptr.PointerByReference;

/**
 * libc with its host lookup functions.
 */
public interface CLib extends LibC {

	CLib INSTANCE = Native.load("c", CLib.class);

	int getaddrinfo(String node, String service, HostInfo.AddrInfo hints, PointerByReference res);

	void freeaddrinfo(Pointer res);

	String gai_strerror(int errcode);
}
