package app.platform.bindings.structures;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * libc's host lookup types.
 */
public final class HostInfo {

	private HostInfo() {
	}

	/**
	 * libc's {@code struct addrinfo}: hints for getaddrinfo and each entry of its
	 * answer.
	 */
	@Structure.FieldOrder({ "flags", "family", "socktype", "protocol", "addrlen", "addr", "canonicalName", "next" })
	public static class AddrInfo extends Structure {
		public int flags;
		public int family;
		public int socktype;
		public int protocol;
		public int addrlen;
		public Pointer addr;
		public String canonicalName;
		public Pointer next;

		public AddrInfo() {
		}

		/** Reads the entry at {@code p}. */
		public AddrInfo(Pointer p) {
			super(p);
			read();
		}
	}
}
